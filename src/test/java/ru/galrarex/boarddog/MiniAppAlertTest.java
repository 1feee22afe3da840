/*
 * Checks that each alert pattern maps to one tone with a fixed duration and one vibration
 * waveform, and that the sound and vibration flags each switch their half on or off. Unknown and
 * null patterns are expected to fall back to the ring alert.
 */
package ru.galrarex.boarddog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.ToneGenerator;
import android.os.VibratorManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class MiniAppAlertTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ShadowVibrator vibrator = shadowOf(
            ctx.getSystemService(VibratorManager.class).getDefaultVibrator());

    /**
     * Counts the tones played before the call and reads the tone at that index, so earlier alerts
     * in the same test can't be mistaken for this one; a repeat of -1 means the waveform plays
     * once.
     */
    private void assertAlert(String pattern, int tone, long ms, long[] waveform) {
        int played = ShadowToneGenerator.getPlayedTones().size();
        MiniAppAlert.alert(ctx, pattern, true, true);
        ShadowToneGenerator.Tone last = ShadowToneGenerator.getPlayedTones().get(played);
        assertEquals(tone, last.type());
        assertEquals(Duration.ofMillis(ms), last.duration());
        assertArrayEquals(waveform, vibrator.getPattern());
        assertEquals(-1, vibrator.getRepeat());
    }

    @Test
    public void eachPatternHasItsToneAndWaveform() {
        // Each case follows one with another waveform, so a stale pattern can't pass
        long[] ring = {0, 250, 120, 250};
        long[] tick = {0, 35};
        assertAlert("tick", ToneGenerator.TONE_PROP_BEEP, 80, tick);
        assertAlert("ring", ToneGenerator.TONE_PROP_BEEP2, 400, ring);
        assertAlert("over", ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 700, new long[]{0, 450, 150, 450});
        assertAlert("bogus", ToneGenerator.TONE_PROP_BEEP2, 400, ring);
        assertAlert("tick", ToneGenerator.TONE_PROP_BEEP, 80, tick);
        assertAlert(null, ToneGenerator.TONE_PROP_BEEP2, 400, ring);
    }

    @Test
    public void soundAndVibrationOnlyWhenAsked() {
        // Relies on the played-tone list starting empty in each test, so a count of one proves
        // this call made the sound while the vibrator got no pattern.
        MiniAppAlert.alert(ctx, "over", true, false);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertTrue(vibrator.getPattern() == null || vibrator.getPattern().length == 0);

        // With sound off the count stays at one and only the vibrator gets the waveform.
        MiniAppAlert.alert(ctx, "over", false, true);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertArrayEquals(new long[]{0, 450, 150, 450}, vibrator.getPattern());
    }
}
