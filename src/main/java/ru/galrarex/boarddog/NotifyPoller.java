/*
 * Keeps the pairing in one private preferences file shared with NotifyJobService and drives the
 * periodic job from it. enable writes the credentials and cursors, then calls reschedule. disable
 * clears everything, calls reschedule and revokes the token on the server. reschedule chooses
 * between cancelling and scheduling by whether a token is stored. The job service reads the same
 * keys on every run and calls reschedule itself after a 401. The remaining methods check or
 * request the notification permission, the battery optimization exemption and the notification
 * settings page for an Activity.
 */
package ru.galrarex.boarddog;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Party notifications while the app is closed: stores the pairing (server,
 * token, user, cursors) in SharedPreferences and schedules NotifyJobService
 * as a periodic job. Also helpers for notification permission, battery
 * optimization and notification settings.
 */
public final class NotifyPoller {
    /**
     * A single file holds the pairing and all cursors, so one clear() removes them together.
     */
    static final String PREFS = "party_notify";
    static final String KEY_TOKEN = "token";
    static final String KEY_USER = "user";
    static final String KEY_LAST_ID = "last_id";
    static final String KEY_LAST_CHAT_ID = "last_chat_id";
    // Its absence means no bell cursor is known yet: bells aren't requested then (see poll())
    static final String KEY_LAST_BELL_ID = "last_bell_id";
    static final String KEY_SERVER = "server";

    // Fixed id, so rescheduling never adds a second job
    static final int JOB_ID = 7401;
    /**
     * 15 minutes, the shortest period JobScheduler accepts for a periodic job.
     */
    static final long PERIOD_MS = 15 * 60 * 1000L;
    /**
     * Comes back to the Activity's permission result callback to identify this request.
     */
    static final int PERMISSION_REQUEST_CODE = 7402;

    private NotifyPoller() {}

    static SharedPreferences prefs(Context ctx) {
        // The application context means the same file is reached whether the caller is an Activity
        // or the job.
        return ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Stores the pairing and all cursors at once, with commit() so they are on
    // disk before the job is scheduled
    public static void enable(Context ctx, String server, String token, String user,
                              long lastId, long lastChatId, long lastBellId) {
        prefs(ctx).edit()
                .putString(KEY_SERVER, server)
                .putString(KEY_TOKEN, token)
                .putString(KEY_USER, user)
                .putLong(KEY_LAST_ID, lastId)
                .putLong(KEY_LAST_CHAT_ID, lastChatId)
                .putLong(KEY_LAST_BELL_ID, lastBellId)
                .commit();
        // An already pending job is kept as is; it picks up the new token and cursors from
        // preferences on its next run.
        reschedule(ctx);
    }

    // Clears the local pairing, cancels the job and revokes the token on the
    // server in the background
    public static void disable(final Context ctx) {
        // Server and token are read before the clear, so the revoke request can still use them.
        SharedPreferences p = prefs(ctx);
        final String server = p.getString(KEY_SERVER, "");
        final String token = p.getString(KEY_TOKEN, "");
        p.edit().clear().commit();
        // Runs after the clear, so it sees no token and cancels the job.
        reschedule(ctx);

        if (server.isEmpty() || token.isEmpty()) return;
        // Fire and forget: the answer isn't waited for
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection)
                            new URL(server + "/me/notify-token").openConnection();
                    conn.setRequestMethod("DELETE");
                    conn.setConnectTimeout(10_000);
                    conn.setReadTimeout(10_000);
                    conn.setRequestProperty("X-Notify-Token", token);
                    // Reading the response code is what actually sends the request; the body is
                    // never read.
                    conn.getResponseCode();
                    conn.disconnect();
                } catch (Exception e) {
                    // the pairing is already removed locally
                }
            }
        }).start();
    }

    // The paired user, or "" when there is no token
    public static String user(Context ctx) {
        SharedPreferences p = prefs(ctx);
        // A leftover user name without a token still counts as unpaired.
        return p.getString(KEY_TOKEN, "").isEmpty() ? "" : p.getString(KEY_USER, "");
    }

    public static boolean systemAllowed(Context ctx) {
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager counts as not allowed.
        return nm != null && nm.areNotificationsEnabled();
    }

    public static void requestPermission(Activity a) {
        // The runtime notification permission exists only from API 33; earlier versions have
        // nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    PERMISSION_REQUEST_CODE);
        }
    }

    public static boolean batteryUnrestricted(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is treated as unrestricted, so callers would not prompt.
        return pm == null
                || pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    public static void requestBatteryUnrestricted(Activity a) {
        try {
            // Asks about this package only; the catch covers devices where no activity handles
            // this request.
            a.startActivity(new Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + a.getPackageName())));
        } catch (Exception e) {
            // fall back to the general battery optimization settings
            a.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
    }

    public static void openSettings(Activity a) {
        // Opens this app's notification settings page, where the user can switch notifications or
        // channels back on.
        a.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName()));
    }

    // Cancels the job when there is no token, otherwise schedules it if not pending
    static void reschedule(Context ctx) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        // Without a token there is nothing to poll, so any scheduled job is removed.
        if (prefs(ctx).getString(KEY_TOKEN, "").isEmpty()) {
            js.cancel(JOB_ID);
            return;
        }
        // Returns early while a job with this id is pending, so repeated calls do not reset its
        // period or start time.
        if (js.getPendingJob(JOB_ID) != null) return;

        // Persisted so the schedule survives a reboot; NETWORK_TYPE_ANY holds each run until some
        // network is connected.
        js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(ctx, NotifyJobService.class))
                .setPeriodic(PERIOD_MS)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build());
    }
}
