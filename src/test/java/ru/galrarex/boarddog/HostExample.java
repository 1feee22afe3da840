/*
 * Runs the whole client flow once on a Robolectric device and prints each result instead of
 * asserting it. The flow covers the keystore helpers, pairing, one run of the polling job against
 * a live server, the alert, the permission and battery requests, and finally disable. Server,
 * token, secret, user and alert pattern come from system properties with local defaults. Every
 * step shares the application context, its preferences and the job scheduler, so each printout
 * shows the state the step before left behind.
 */
package ru.galrarex.boarddog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.VibratorManager;
import android.service.notification.StatusBarNotification;

import java.util.Arrays;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToneGenerator;

import ru.galrarex.boarddog.secure.KeyStoreHelper;

/**
 * The start: calls the helpers in the order the Qt side does, with Robolectric as the device, and
 * prints what happens. Surefire's default includes skip it; run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        // Each default applies only when the matching -D property is absent; the one secret feeds
        // both keystore slots and the ledger signature.
        String server = System.getProperty("server", "http://127.0.0.1:8765");
        String token = System.getProperty("token", "anna-token");
        String secret = System.getProperty("secret", "секрет");
        JobScheduler jobs = ctx.getSystemService(JobScheduler.class);

        // The device's keystore
        AndroidKeyStoreProvider.install();
        // The provider is JVM-wide, so the finally block removes it even when a helper throws.
        try {
            System.out.println("saveToken: " + KeyStoreHelper.saveToken(secret, ctx)
                    + ", savePassword: " + KeyStoreHelper.savePassword(secret, ctx));
            System.out.println("loadToken: " + KeyStoreHelper.loadToken(ctx)
                    + ", loadPassword: " + KeyStoreHelper.loadPassword(ctx));
            System.out.println("signLedger: " + KeyStoreHelper.signLedger(secret));
        } finally {
            AndroidKeyStoreProvider.uninstall();
        }

        // Zero for all three cursors makes the first poll ask from the start; the pending-job
        // check right after shows whether scheduling took effect.
        NotifyPoller.enable(ctx, server, token, System.getProperty("user", "anna"), 0, 0, 0);
        System.out.println("enable: user() = " + NotifyPoller.user(ctx)
                + ", job 7401 pending: " + (jobs.getPendingJob(NotifyPoller.JOB_ID) != null));

        // Android's part: the job runs once
        NotifyJobServiceTest.runJob();
        // Prints channel, id, title, text and tap intent of every posted notification, so routing
        // can be read off the output.
        for (StatusBarNotification s : shadowOf(ctx.getSystemService(NotificationManager.class))
                .getActiveNotifications()) {
            Notification n = s.getNotification();
            System.out.println("  [" + n.getChannelId() + " #" + s.getId() + "] "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " -> "
                    + shadowOf(n.contentIntent).getSavedIntent().toUri(0));
        }
        // Dumps every stored preference to show which cursors the poll advanced.
        System.out.println("after the poll: " + NotifyPoller.prefs(ctx).getAll()
                + ", job 7401 pending: " + (jobs.getPendingJob(NotifyPoller.JOB_ID) != null));

        MiniAppAlert.alert(ctx, System.getProperty("pattern", "ring"), true, true);
        System.out.println("alert: tones " + ShadowToneGenerator.getPlayedTones() + ", vibration "
                + Arrays.toString(shadowOf(ctx.getSystemService(VibratorManager.class)
                        .getDefaultVibrator()).getPattern()));

        System.out.println("systemAllowed: " + NotifyPoller.systemAllowed(ctx)
                + ", batteryUnrestricted: " + NotifyPoller.batteryUnrestricted(ctx));
        // The permission and settings calls need an Activity that has gone through setup; its
        // shadow records the requested permissions and the started activities.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(a);
        NotifyPoller.requestPermission(a);
        System.out.println("requestPermission asked: "
                + Arrays.toString(shadow.getLastRequestedPermission().requestedPermissions));
        NotifyPoller.requestBatteryUnrestricted(a);
        NotifyPoller.openSettings(a);
        // Drains the started-activity queue in start order: the battery request or its fallback,
        // then the settings page.
        for (Intent i; (i = shadow.getNextStartedActivity()) != null; )
            System.out.println("  started " + i.toUri(0));

        NotifyPoller.disable(ctx);
        // The quotes make an empty user name visible in the output.
        System.out.println("disable: user() = \"" + NotifyPoller.user(ctx)
                + "\", job 7401 pending: " + (jobs.getPendingJob(NotifyPoller.JOB_ID) != null));
        // The app would stay open; here the revoke request gets a moment to reach the server
        Thread.sleep(1000);
    }
}
