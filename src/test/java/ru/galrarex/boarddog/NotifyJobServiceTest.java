/*
 * Runs the notification job against a local HTTP server whose answer each test sets, then checks
 * the request, the posted notifications with their tap intents, and how the stored cursors and
 * pairing changed. Each test pairs through enable, sets status and body, and calls runJob. It then
 * reads the recorded request without waiting, since the handler records it before answering and
 * runJob returns only after the job has finished. runJob is static so other classes can drive the
 * same job.
 */
package ru.galrarex.boarddog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class NotifyJobServiceTest {
    private static final String QT_ACTIVITY = "org.qtproject.qt.android.bindings.QtActivity";
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    private final SharedPreferences prefs = NotifyPoller.prefs(ctx);
    // The party server of each case: the answer it gives and the requests it got
    private final BlockingQueue<String> requests = new ArrayBlockingQueue<>(8);
    /**
     * The test thread writes status, body and hook while the server's handler thread reads them,
     * hence volatile; the defaults answer 200 with no body.
     */
    private volatile int status = 200;
    private volatile String body = "";
    private volatile Runnable onRequest = () -> { };
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Records path with query and the token header; add fails once eight entries sit
            // unread, far above the one request a run makes.
            requests.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Notify-Token"));
            onRequest.run();
            byte[] raw = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows; otherwise the exact UTF-8 byte
            // count is declared before writing.
            ex.sendResponseHeaders(status, raw.length == 0 ? -1 : raw.length);
            ex.getResponseBody().write(raw);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Plays Android's part: starts job 7401 on the service and waits until it is finished. */
    static void runJob() throws InterruptedException {
        NotifyJobService service = Robolectric.buildService(NotifyJobService.class).create().get();
        // JobParameters has no public constructor, so it is built reflectively; the argument list
        // must match the constructor of the Android level Robolectric runs, or the call fails.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, NotifyPoller.JOB_ID),
                ClassParameter.from(PersistableBundle.class, new PersistableBundle()),
                ClassParameter.from(Bundle.class, new Bundle()),
                ClassParameter.from(ClipData.class, null), ClassParameter.from(int.class, 0),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(Uri[].class, null),
                ClassParameter.from(String[].class, null), ClassParameter.from(Network.class, null));
        // True means the work goes on after onStartJob returns, and the service reports the end
        // itself through jobFinished.
        assertTrue(service.onStartJob(params));
        // Polls every 25 ms up to 400 times, about ten seconds, until the shadow sees jobFinished.
        for (int i = 0; i < 400 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(25);
        assertTrue("job not finished", shadowOf(service).getIsJobFinished());
    }

    /** Checks the notification posted under id and gives its tap intent. */
    private Intent shown(int id, String channel, String title, String text) {
        Notification n = shadowOf(nm).getNotification(id);
        assertEquals(channel, n.getChannelId());
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_notify, n.getSmallIcon().getResId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The tap intent must resolve through the package manager to QT_ACTIVITY, whatever action
        // or data it carries.
        assertEquals(QT_ACTIVITY, ctx.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        return tap;
    }

    @Test
    public void pollPostsEventsChatAndBellsAndAdvancesCursors() throws Exception {
        NotifyPoller.enable(ctx, url, "tok", "anna", 0, 0, 0);
        body = "{\"last_id\":1234567,\"items\":["
                + "{\"id\":1234567,\"game_title\":\"Каркассон\",\"text\":\"Новая заявка\",\"code\":\"K7Q2\"},"
                + "{\"id\":5,\"code\":\"M3X9\"}],"
                + "\"last_chat_id\":9,\"chat\":[{\"id\":9,\"code\":\"K7Q2\",\"text\":\"Привет\"}],"
                + "\"last_bell_id\":6,\"bell\":[{\"id\":4,\"title\":\"Подарок\",\"text\":\"От Бориса\"},"
                + "{\"id\":6}]}";
        runJob();

        assertEquals("/me/notify?after_id=0&chat_after=0&bell_after=0 tok", requests.poll());
        // The event with id 1234567 is expected under id 10000 + 234567, and the event with id 5
        // under 10005.
        Intent event = shown(10000 + 234567, "parties", "Каркассон", "Новая заявка");
        assertEquals(Intent.ACTION_VIEW, event.getAction());
        assertEquals("https://boardgames.example/p/K7Q2", event.getDataString());
        assertEquals("ru.galrarex.boarddog", event.getPackage());
        // That event has only an id and a code, so it is expected with a default title and empty
        // text, its link still built from the code.
        assertEquals("https://boardgames.example/p/M3X9",
                shown(10005, "parties", "Партия", "").getDataString());
        // Chat is keyed by party code, not message id: 5000 plus the code's hashCode masked with
        // 0xFFF, a range of 5000 to 9095, so messages of one party share an id.
        assertEquals("https://boardgames.example/p/K7Q2",
                shown(5000 + ("K7Q2".hashCode() & 0xFFF), "party_chat", "Чат партии", "Привет")
                        .getDataString());
        // Bell ids are 2000000 plus the bell id, and their taps carry the launcher category
        // instead of a party link.
        assertTrue(shown(2000004, "bell", "Подарок", "От Бориса").hasCategory(Intent.CATEGORY_LAUNCHER));
        shown(2000006, "bell", "Пок", "");
        assertEquals(5, shadowOf(nm).size());
        // Each cursor is expected to equal the answer's last_* field.
        assertEquals(1234567, prefs.getLong(NotifyPoller.KEY_LAST_ID, 0));
        assertEquals(9, prefs.getLong(NotifyPoller.KEY_LAST_CHAT_ID, 0));
        assertEquals(6, prefs.getLong(NotifyPoller.KEY_LAST_BELL_ID, 0));
    }

    @Test
    public void withoutBellCursorBellsAreNotAskedButTheCursorIsStored() throws Exception {
        // The bell cursor is removed after enable, so the query is expected to omit bell_after and
        // the bell to stay silent, while last_bell_id is still stored.
        NotifyPoller.enable(ctx, url, "tok", "anna", 3, 4, 0);
        prefs.edit().remove(NotifyPoller.KEY_LAST_BELL_ID).commit();
        body = "{\"last_id\":3,\"items\":[],\"last_chat_id\":4,\"chat\":[],"
                + "\"last_bell_id\":7,\"bell\":[{\"id\":7,\"title\":\"Подарок\"}]}";
        runJob();

        assertEquals("/me/notify?after_id=3&chat_after=4 tok", requests.poll());
        assertEquals(0, shadowOf(nm).size());
        assertEquals(7, prefs.getLong(NotifyPoller.KEY_LAST_BELL_ID, 0));
    }

    @Test
    public void unauthorizedClearsOnlyThePairingThatWasAsked() throws Exception {
        JobScheduler jobs = ctx.getSystemService(JobScheduler.class);
        // A 401 is expected to wipe all prefs and cancel the job while the stored token is still
        // the one sent.
        status = 401;
        NotifyPoller.enable(ctx, url, "tok", "anna", 1, 2, 3);
        runJob();
        assertTrue(prefs.getAll().isEmpty());
        assertNull(jobs.getPendingJob(NotifyPoller.JOB_ID));

        // Another pairing is saved while the request is in flight
        NotifyPoller.enable(ctx, url, "tok", "anna", 1, 2, 3);
        // The hook runs in the handler before the 401 goes out, so the job then finds a different
        // token and is expected to keep the new pairing and its job.
        onRequest = () -> prefs.edit().putString(NotifyPoller.KEY_TOKEN, "new").commit();
        runJob();
        assertEquals("new", prefs.getString(NotifyPoller.KEY_TOKEN, ""));
        assertNotNull(jobs.getPendingJob(NotifyPoller.JOB_ID));
    }

    @Test
    public void otherAnswersAndNoPairingChangeNothing() throws Exception {
        status = 500;
        // The body carries newer cursors, yet after the 500 the test expects cursors and user
        // unchanged.
        body = "{\"last_id\":9,\"items\":[],\"last_chat_id\":9,\"chat\":[],\"last_bell_id\":9}";
        NotifyPoller.enable(ctx, url, "tok", "anna", 1, 2, 3);
        runJob();
        assertEquals(1, requests.size());
        assertEquals("anna", NotifyPoller.user(ctx));
        assertEquals(1, prefs.getLong(NotifyPoller.KEY_LAST_ID, 0));
        assertEquals(3, prefs.getLong(NotifyPoller.KEY_LAST_BELL_ID, 0));

        // With no pairing stored the job is expected to end without a request, so the count stays
        // at one.
        prefs.edit().clear().commit();
        runJob();
        assertEquals(1, requests.size());
    }
}
