/*
 * Maps an alert pattern name to a vibration waveform plus a tone and its length in milliseconds,
 * then plays either or both. Sound and vibration are each tried on their own, so a failure in one
 * never stops the other.
 */
package ru.galrarex.boarddog;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

/**
 * Plays a short tone and/or vibration pattern for mini-app alerts
 * ("tick", "over", anything else rings).
 */
public class MiniAppAlert {
    /**
     * Shared across calls and created on the first sound only; set back to null after a failure so
     * the next call builds a fresh generator.
     */
    private static ToneGenerator tones;

    public static void alert(Context ctx, String pattern, boolean playSound, boolean vibrate) {
        long[] timings;
        int tone;
        int len;
        // A null pattern and any unknown name both end in the ring case.
        switch (pattern == null ? "ring" : pattern) {
            case "tick":
                timings = new long[]{0, 35};
                tone = ToneGenerator.TONE_PROP_BEEP;
                len = 80;
                break;
            case "over":
                timings = new long[]{0, 450, 150, 450};
                tone = ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD;
                len = 700;
                break;
            case "ring":
            default:
                // Entries alternate off and on in milliseconds, starting with a 0 ms delay: buzz
                // 250, pause 120, buzz 250.
                timings = new long[]{0, 250, 120, 250};
                tone = ToneGenerator.TONE_PROP_BEEP2;
                len = 400;
                break;
        }
        if (playSound) {
            try {
                // Volume 90 on the 0 to 100 scale of ToneGenerator, played on the music stream.
                if (tones == null) tones = new ToneGenerator(AudioManager.STREAM_MUSIC, 90);
                tones.startTone(tone, len);
            } catch (RuntimeException ignored) {
                tones = null;
            }
        }
        if (vibrate) {
            try {
                Vibrator v;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    v = ((VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
                else
                    v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                // The -1 repeat index plays the waveform once.
                if (v != null && v.hasVibrator())
                    v.vibrate(VibrationEffect.createWaveform(timings, -1));
            } catch (RuntimeException ignored) {
            }
        }
    }
}
