/*
 * Runs a periodic background poll. It fetches new party events and party chat messages from the
 * paired server, and also bell messages once a bell cursor exists, then shows each one as a system
 * notification. onStartJob moves the work to a thread that calls poll. poll reads the server,
 * token and cursors from NotifyPoller's preferences, advances the cursors from the response, and
 * hands every item to show. show creates channels on demand and builds the tap intent. The token
 * is checked again after the request, so a pairing saved or removed meanwhile is never
 * overwritten.
 */
package ru.galrarex.boarddog;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Periodic JobScheduler job: polls GET /me/notify and posts party, party chat
 * and bell notifications. All state (server, token, cursors) lives in
 * SharedPreferences, since the process may be killed between two runs.
 */
public class NotifyJobService extends JobService {
    private static final String TAG = "PokPartyNotify";
    private static final String CHANNEL_EVENTS = "parties";
    private static final String CHANNEL_CHAT = "party_chat";
    private static final String CHANNEL_BELL = "bell";
    /**
     * These id ranges do not overlap for non-negative server ids: chat uses 5000 to 9095, events
     * 10000 to 1009999, and bells 2000000 to 2999999, so one kind never replaces another.
     */
    private static final int ID_BELL_BASE = 2_000_000;
    private static final int ID_EVENT_BASE = 10_000;
    private static final int ID_CHAT_BASE = 5_000;
    /**
     * Applied separately to connecting and to reading, so one poll can wait up to about 40 seconds
     * before failing.
     */
    private static final int TIMEOUT_MS = 20_000;

    @Override
    public boolean onStartJob(final JobParameters params) {
        // JobService callbacks arrive on the main thread, where the blocking network request
        // cannot run.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    poll(getApplicationContext());
                } catch (Exception e) {
                    // Any failure, including a malformed response, is only logged; the job still
                    // finishes normally.
                    Log.w(TAG, "опрос не удался: " + e);
                }
                // the periodic job itself takes care of the next run
                jobFinished(params, false);
            }
        }).start();
        // true keeps the job counted as running until jobFinished is called from the worker
        // thread.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false means a stopped run is not retried early; the worker thread is not interrupted,
        // and the next periodic run follows as usual.
        return false;
    }

    /**
     * Does one request and returns silently when no pairing is stored; network and JSON errors are
     * thrown to the caller, which logs them.
     */
    static void poll(Context ctx) throws Exception {
        SharedPreferences prefs = NotifyPoller.prefs(ctx);
        final String server = prefs.getString(NotifyPoller.KEY_SERVER, "");
        final String token = prefs.getString(NotifyPoller.KEY_TOKEN, "");
        if (server.isEmpty() || token.isEmpty()) return;
        long lastId = prefs.getLong(NotifyPoller.KEY_LAST_ID, 0);
        long lastChatId = prefs.getLong(NotifyPoller.KEY_LAST_CHAT_ID, 0);

        // Example: cursors 42 and 7 with a stored bell cursor 3 give server +
        // "/me/notify?after_id=42&chat_after=7&bell_after=3".
        String url = server + "/me/notify?after_id=" + lastId + "&chat_after=" + lastChatId;
        // bells are only requested (and read) once a bell cursor has been stored
        boolean hasBellCursor = prefs.contains(NotifyPoller.KEY_LAST_BELL_ID);
        if (hasBellCursor)
            url += "&bell_after=" + prefs.getLong(NotifyPoller.KEY_LAST_BELL_ID, 0);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setRequestProperty("X-Notify-Token", token);
        try {
            // Sends the request and blocks until the status arrives or a timeout fires.
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Only wipe the credentials if they weren't replaced by a new
                // pairing while the request was in flight
                if (token.equals(prefs.getString(NotifyPoller.KEY_TOKEN, ""))) {
                    // commit() so the cleared state is on disk right away
                    prefs.edit().clear().commit();
                    // With the token cleared, reschedule cancels the periodic job, so polling
                    // stops until a new pairing is enabled.
                    NotifyPoller.reschedule(ctx);
                }
                return;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "сервер ответил " + code);
                return;
            }
            JSONObject resp = new JSONObject(readAll(conn.getInputStream()));
            // Another pairing was saved meanwhile: don't overwrite its cursors
            if (!token.equals(prefs.getString(NotifyPoller.KEY_TOKEN, ""))) return;

            // Cursors are saved before any notification is shown, so items in this batch are not
            // requested again even if showing them fails midway. apply() writes to disk
            // asynchronously, but the next poll already sees the new values in memory.
            SharedPreferences.Editor editor = prefs.edit()
                    .putLong(NotifyPoller.KEY_LAST_ID, resp.getLong("last_id"))
                    .putLong(NotifyPoller.KEY_LAST_CHAT_ID, resp.getLong("last_chat_id"));
            // the bell cursor is only written when the server sends one
            if (resp.has("last_bell_id"))
                editor.putLong(NotifyPoller.KEY_LAST_BELL_ID, resp.getLong("last_bell_id"));
            editor.apply();

            // getJSONArray throws when "items" or "chat" is missing; this ends the run after the
            // cursors have already moved.
            JSONArray items = resp.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // Example: event id 1234567 becomes 10000 + 234567 = 244567; ids that differ by a
                // multiple of 1000000 share one notification.
                show(ctx, CHANNEL_EVENTS,
                        ID_EVENT_BASE + (int) (item.getLong("id") % 1_000_000L),
                        item.optString("game_title", "Партия"),
                        item.optString("text", ""),
                        item.optString("code", ""));
            }
            JSONArray chat = resp.getJSONArray("chat");
            for (int i = 0; i < chat.length(); i++) {
                JSONObject m = chat.getJSONObject(i);
                String chatCode = m.optString("code", "");
                // Stable positive 12-bit id per party: messages of one party
                // share a notification, different parties don't overwrite each other
                show(ctx, CHANNEL_CHAT,
                        ID_CHAT_BASE + (chatCode.hashCode() & 0xFFF),
                        "Чат партии", m.optString("text", ""), chatCode);
            }
            // Bells in the response are ignored whenever no bell cursor was sent with this
            // request.
            JSONArray bell = hasBellCursor ? resp.optJSONArray("bell") : null;
            if (bell != null) {
                for (int i = 0; i < bell.length(); i++) {
                    JSONObject b = bell.getJSONObject(i);
                    show(ctx, CHANNEL_BELL,
                            ID_BELL_BASE + (int) (b.getLong("id") % 1_000_000L),
                            b.optString("title", "Пок"), b.optString("text", ""), "");
                }
            }
        } finally {
            // Runs on every exit path, including the early returns for 401 and other status codes.
            conn.disconnect();
        }
    }

    /**
     * Posts the notification, or replaces an earlier one with the same id. The id also serves as
     * the PendingIntent request code, so each notification keeps its own tap target.
     */
    private static void show(Context ctx, String channel, int id, String title, String text, String code) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        ensureChannels(nm);
        // With a party code, open that party's link; otherwise just launch the app
        Intent view = code.isEmpty()
                ? ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse("https://boardgames.example/p/" + code))
                        .setPackage(ctx.getPackageName());
        // The launch intent can be null when the package has no launcher activity, and then the
        // notification has no tap action. FLAG_UPDATE_CURRENT refreshes the stored intent whenever
        // an id is reused.
        PendingIntent pi = view == null ? null : PendingIntent.getActivity(
                ctx, id, view,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = new Notification.Builder(ctx, channel)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true);
        if (pi != null) b.setContentIntent(pi);
        nm.notify(id, b.build());
    }

    /**
     * Creates missing channels only. Events and chat are created together, so the presence of the
     * chat channel stands for both.
     */
    private static void ensureChannels(NotificationManager nm) {
        // The bell channel is checked on its own, the party channels together
        if (nm.getNotificationChannel(CHANNEL_BELL) == null)
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL_BELL, "Ответы в общем чате и подарки",
                    NotificationManager.IMPORTANCE_DEFAULT));
        if (nm.getNotificationChannel(CHANNEL_CHAT) != null) return;
        nm.createNotificationChannel(new NotificationChannel(
                CHANNEL_EVENTS, "Партии: заявки, перенос, напоминания",
                NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(new NotificationChannel(
                CHANNEL_CHAT, "Чаты партий", NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * Collects every byte before decoding as UTF-8, so a multibyte character split across two
     * reads decodes intact; the stream is closed in every case.
     */
    private static String readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
