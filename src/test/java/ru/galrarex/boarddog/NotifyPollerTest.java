/*
 * Covers pairing and the setup calls outside the job. enable stores user, token and cursors and
 * schedules a periodic job, while disable wipes them and revokes the token on the server. The
 * permission and battery helpers either report state or start the matching system screen. Tests
 * that need an Activity build their own, since each shadow records requests for its own activity.
 */
package ru.galrarex.boarddog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotifyPollerTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final JobScheduler jobs = ctx.getSystemService(JobScheduler.class);

    @Test
    public void enableStoresPairingAndSchedulesPeriodicJob() {
        // A user left without a token is not a pairing
        NotifyPoller.prefs(ctx).edit().putString(NotifyPoller.KEY_USER, "anna").commit();
        // user() is expected to stay empty while only the user is stored.
        assertEquals("", NotifyPoller.user(ctx));

        // Nothing runs the job in this test, so the address is only stored.
        NotifyPoller.enable(ctx, "http://127.0.0.1:1", "tok", "anna", 11, 22, 33);

        assertEquals("anna", NotifyPoller.user(ctx));
        assertEquals(22, NotifyPoller.prefs(ctx).getLong(NotifyPoller.KEY_LAST_CHAT_ID, 0));
        assertEquals(33, NotifyPoller.prefs(ctx).getLong(NotifyPoller.KEY_LAST_BELL_ID, 0));
        // 7401 is JOB_ID; 15 minutes is the shortest period JobScheduler accepts, persisted keeps
        // the job across reboots, and any network must be up for it to run.
        JobInfo job = jobs.getPendingJob(7401);
        assertTrue(job.isPeriodic());
        assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        assertEquals(NotifyJobService.class.getName(), job.getService().getClassName());
    }

    @Test
    public void disableClearsPairingCancelsJobAndRevokesToken() throws Exception {
        BlockingQueue<String> requests = new ArrayBlockingQueue<>(4);
        // The server answers 204 with no body and records method, path and token header.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                    + ex.getRequestHeaders().getFirst("X-Notify-Token"));
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
        try {
            NotifyPoller.enable(ctx, "http://127.0.0.1:" + server.getAddress().getPort(),
                    "tok", "anna", 1, 2, 3);
            // The prefs are empty right after disable, yet the request carries the old token, so
            // the token is taken before clearing; it arrives from another thread, hence the
            // ten-second poll.
            NotifyPoller.disable(ctx);

            assertEquals("", NotifyPoller.user(ctx));
            assertTrue(NotifyPoller.prefs(ctx).getAll().isEmpty());
            assertNull(jobs.getPendingJob(7401));
            assertEquals("DELETE /me/notify-token tok", requests.poll(10, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void notificationPermissionAndSettings() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // systemAllowed follows NotificationManager's enabled flag.
        shadowOf(nm).setNotificationsEnabled(false);
        assertFalse(NotifyPoller.systemAllowed(ctx));
        shadowOf(nm).setNotificationsEnabled(true);
        assertTrue(NotifyPoller.systemAllowed(ctx));

        // Denied, the helper is expected to ask for POST_NOTIFICATIONS under request code 7402;
        // once granted, a fresh activity shows that no request was made.
        shadowOf(ctx).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotifyPoller.requestPermission(a);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(7402, shadowOf(a).getLastRequestedPermission().requestCode);
        Activity granted = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotifyPoller.requestPermission(granted);
        assertNull(shadowOf(granted).getLastRequestedPermission());

        NotifyPoller.openSettings(a);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("ru.galrarex.boarddog", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void batteryExemptionAndItsFallback() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        PowerManager pm = ctx.getSystemService(PowerManager.class);
        // batteryUnrestricted follows PowerManager's exemption state for this package.
        shadowOf(pm).setIgnoringBatteryOptimizations(ctx.getPackageName(), false);
        assertFalse(NotifyPoller.batteryUnrestricted(ctx));
        shadowOf(pm).setIgnoringBatteryOptimizations(ctx.getPackageName(), true);
        assertTrue(NotifyPoller.batteryUnrestricted(ctx));

        NotifyPoller.requestBatteryUnrestricted(a);
        // The first choice is the direct exemption request with a package: URI for this app.
        Intent request = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:ru.galrarex.boarddog", request.getDataString());

        // A device where nothing handles the request gets the general settings page
        shadowOf(ctx).checkActivities(true);
        // With checkActivities on, startActivity fails for an intent that nothing resolves, so
        // only the general settings intent can start, through the component registered here.
        Intent general = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = shadowOf(ctx.getPackageManager())
                .addActivityIfNotPresent(new ComponentName("settings", "Battery"));
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(general, info);
        NotifyPoller.requestBatteryUnrestricted(a);
        assertEquals(general.getAction(), shadowOf(a).getNextStartedActivity().getAction());
    }
}
