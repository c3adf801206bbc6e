/*
 * Handles taps on notification action buttons and the delayed re-post that snooze schedules. A
 * snooze tap parcels the active notification into an alarm that fires back here as REPOST ten
 * minutes later. Any other action is looked up under the notification's extra, shown as a progress
 * message, and posted on a background thread to each server in MainActivity.SERVERS in turn until
 * one gives a final answer. When no server answers, the payload goes into a SharedPreferences
 * queue and RzActionJob.schedule is called. Successes increment a "done" counter, and LOCK guards
 * both values, which RzActionsPlugin.drain reads and resets.
 */
package com.renmetor.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.capacitorjs.plugins.localnotifications.NotificationStorage;
import com.capacitorjs.plugins.localnotifications.TimedNotificationPublisher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The notification action never dies quietly and opens no screen. */
public class RzActionReceiver extends BroadcastReceiver {
    /**
     * PREFS names the file holding the retry queue and the done counter.
     */
    static final String CHANNEL = "reminders", PREFS = "rz_actions";
    static final String ACT_PREFIX = "com.renmetor.app.ACT.";
    static final String REPOST = "com.renmetor.app.REPOST";
    /**
     * 10 × 60,000 = 600,000 ms, ten minutes.
     */
    static final long SNOOZE_MS = 10L * 60_000;
    /**
     * Guards every read-modify-write of the PREFS file, here and in RzActionsPlugin.drain, so
     * concurrent threads don't lose queue entries or increments.
     */
    static final Object LOCK = new Object();

    @Override public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        // REPOST comes from the alarm set by snooze, not from a button, so it is handled before
        // the prefix check.
        if (REPOST.equals(action)) { repost(ctx, intent); return; }
        if (action == null || !action.startsWith(ACT_PREFIX)) return;
        // The rest of the action names the key looked up under extra.acts; for example,
        // "com.renmetor.app.ACT.bg_snooze" gives "bg_snooze".
        String key = action.substring(ACT_PREFIX.length());
        // Defaults to 0 when absent; the id is reused as the status notification id, so each
        // message replaces the tapped notification.
        int notifId = intent.getIntExtra("LocalNotificationId", 0);
        // extraOf never returns null, so extra can be used without a check.
        JSONObject extra = extraOf(intent.getStringExtra("LocalNotficationObject"));
        // Snooze needs no server, so it is handled before acts is consulted.
        if ("bg_snooze".equals(key)) { snooze(ctx, notifId); return; }
        JSONObject act = extra.optJSONObject("acts") != null
            ? extra.optJSONObject("acts").optJSONObject(key) : null;
        String u = extra.optString("u", "");
        // No online action available: a READABLE sentence, not a tap that
        // does nothing.
        if (act == null || u.isEmpty()) {
            show(ctx, notifId, "این دکمه دیگه کار نمی‌کنه؛ اپ رو باز کن 🌱", false);
            return;
        }
        JSONObject data = new JSONObject();
        try {
            // Besides the four request fields, data keeps id for status messages and later for
            // cancelling reminders; send rebuilds the body from only u, cb, exp and sig.
            data.put("u", u).put("cb", act.optString("cb"))
                .put("exp", act.optLong("exp")).put("sig", act.optString("sig"))
                .put("id", notifId);
            JSONArray later = extra.optJSONArray("later");
            if (later != null) data.put("later", later);
        } catch (JSONException e) { return; }
        // Immediate feedback before any network work; later show calls with the same id overwrite
        // it.
        show(ctx, notifId, "⏳ دارم ثبتش می‌کنم…", false);
        // goAsync keeps the broadcast alive after onReceive returns; finish sits in finally so it
        // runs even if send throws an unchecked exception.
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                // Per server the connect timeout is 3.5 s and the read timeout 4.5 s. dupSilent is
                // false, so the server's own text is shown even for duplicates.
                if (!send(ctx, data, 3500, 4500, false)) {
                    enqueue(ctx, data);
                    show(ctx, notifId, "📶 اینترنت نیست؛ با وصل شدن خودش ثبت می‌شه ✅", false);
                    RzActionJob.schedule(ctx);
                }
            } finally { pending.finish(); }
        }).start();
    }

    static JSONObject extraOf(String obj) {
        try {
            // Null input parses as an empty object, and malformed JSON yields an empty object as
            // well.
            JSONObject notification = new JSONObject(obj != null ? obj : "{}");
            JSONObject extra = notification.optJSONObject("extra");
            return extra != null ? extra : new JSONObject();
        } catch (JSONException e) { return new JSONObject(); }
    }

    /** Returns true when a server gave a final answer (or the body cannot be built). */
    static boolean send(Context ctx, JSONObject data, int connectMs, int readMs, boolean dupSilent) {
        int notifId = data.optInt("id");
        JSONObject body = new JSONObject();
        try {
            body.put("u", data.optString("u")).put("cb", data.optString("cb"))
                .put("exp", data.optLong("exp")).put("sig", data.optString("sig"));
        } catch (JSONException e) { return true; }
        // Servers are tried in array order, and the first final answer ends the loop.
        for (String base : MainActivity.SERVERS) {
            HttpURLConnection h = null;
            try {
                h = (HttpURLConnection) new URL(base + "/api/push/act").openConnection();
                h.setConnectTimeout(connectMs); h.setReadTimeout(readMs); h.setRequestMethod("POST");
                h.setDoOutput(true);
                h.setRequestProperty("content-type", "application/json");
                byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = h.getOutputStream()) { os.write(out); }
                int code = h.getResponseCode();
                // continue still runs the finally block, so the connection is disconnected before
                // the next mirror.
                if (code >= 500 || code == 429) continue; // OUR infra: next mirror
                // For 4xx the body comes from getErrorStream, because getInputStream throws for
                // those codes.
                JSONObject res = readJson(code >= 400 ? h.getErrorStream() : h.getInputStream());
                if (code == 200) {
                    // With dupSilent set, a duplicate shows the generic confirmation instead of
                    // the server's text.
                    boolean dup = res.optBoolean("dup");
                    show(ctx, notifId, dup && dupSilent ? "✅ ثبت شد"
                        : res.optString("text", "✅ ثبت شد"), true);
                    // Reaching a goal makes the queued reminders listed in later pointless, so
                    // they are cancelled.
                    if (res.optBoolean("waterGoal") || res.optBoolean("habitGoal")) {
                        cancelLater(ctx, data.optJSONArray("later"));
                    }
                    bump(ctx);
                } else {
                    // Any other answer is final: show the server's message.
                    show(ctx, notifId, res.optString("message",
                        "ثبت نشد؛ اپ رو باز کن و همون‌جا ثبتش کن."), false);
                }
                // Reached for 200 and for every other code below 500 except 429; a 403, for
                // example, shows its message and is never retried.
                return true;
            } catch (IOException e) {
                // No answer from this mirror: try the next one.
            } finally {
                if (h != null) h.disconnect();
            }
        }
        // Only reached when every mirror threw IOException or answered 5xx/429; an empty SERVERS
        // list also gives false.
        return false;
    }

    static JSONObject readJson(InputStream stream) {
        // Callers then fall back to their optString/optBoolean defaults.
        if (stream == null) return new JSONObject();
        try (stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // The cap is checked before each write, so the total can reach 65,535 + 4,096 = 69,631
            // bytes. Truncated JSON fails to parse and yields an empty object.
            while ((read = stream.read(buffer)) > 0 && out.size() < 64 * 1024) {
                out.write(buffer, 0, read);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException ignored) {
            return new JSONObject();
        }
    }

    static void cancelLater(Context ctx, JSONArray ids) {
        if (ids == null) return;
        AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        NotificationStorage storage = new NotificationStorage(ctx);
        // FLAG_NO_CREATE only looks up an existing PendingIntent and returns null when there is
        // none, so ids without an alarm create nothing.
        int flags = PendingIntent.FLAG_NO_CREATE |
            (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        for (int i = 0; i < ids.length(); i++) {
            int id = ids.optInt(i);
            // 0 is optInt's fallback for missing or non-numeric entries.
            if (id == 0) continue;
            PendingIntent pending = PendingIntent.getBroadcast(ctx, id,
                new Intent(ctx, TimedNotificationPublisher.class), flags);
            if (pending != null) {
                if (alarms != null) alarms.cancel(pending);
                pending.cancel();
            }
            // The stored copy is deleted even when no alarm was found.
            storage.deleteNotification(Integer.toString(id));
        }
    }

    static void show(Context ctx, int id, String text, boolean expires) {
        // May be null, in which case the status notification has no tap action.
        Intent open = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        PendingIntent tap = open == null ? null : PendingIntent.getActivity(ctx, id,
            open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_notify).setColor(0xFF4E7D55)
            .setContentTitle("Renmetor").setContentText(text)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setSilent(true).setOnlyAlertOnce(true).setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_LOW);
        if (tap != null) b.setContentIntent(tap);
        // Confirmations disappear after 6 s, while failure messages stay until dismissed.
        if (expires) b.setTimeoutAfter(6000);
        // Without notification permission the message is simply dropped.
        try { NotificationManagerCompat.from(ctx).notify(id, b.build()); }
        catch (SecurityException ignored) { /* permission revoked */ }
    }

    // ── snooze ───────────────────────────────────────────────────────────
    // Re-posts the same notification after SNOOZE_MS and confirms visibly.
    // The Notification travels as a Parcelable extra, so nothing has to be
    // rebuilt or read from storage.
    static void snooze(Context ctx, int id) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = null;
        if (nm != null) {
            // Matches on id alone, ignoring tags.
            for (StatusBarNotification active : nm.getActiveNotifications()) {
                if (active.getId() == id) { n = active.getNotification(); break; }
            }
        }
        // A notification already dismissed cannot be re-posted.
        if (n == null) {
            show(ctx, id, "این اعلان دیگه نیست؛ اپ رو باز کن 🌱", true);
            return;
        }
        // The request code is id, so a second snooze of the same notification yields an equal
        // PendingIntent and replaces the earlier alarm.
        PendingIntent at = PendingIntent.getBroadcast(ctx, id,
            new Intent(ctx, RzActionReceiver.class).setAction(REPOST)
                .putExtra("id", id).putExtra("n", n),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        long when = System.currentTimeMillis() + SNOOZE_MS;
        if (alarms != null) {
            // On API 31+, without exact-alarm permission, the exact call would throw
            // SecurityException. The inexact alarm may fire later than ten minutes.
            if (Build.VERSION.SDK_INT >= 31 && !alarms.canScheduleExactAlarms()) {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, at);
            } else {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, at);
            }
        }
        // The confirmation takes the original's id, so it replaces the notification until the
        // alarm re-posts it.
        show(ctx, id, "⏰ باشه، ۱۰ دقیقه دیگه دوباره یادت می‌ندازم", true);
    }

    static void repost(Context ctx, Intent intent) {
        int id = intent.getIntExtra("id", 0);
        Notification n = Build.VERSION.SDK_INT >= 33
            ? intent.getParcelableExtra("n", Notification.class)
            : intent.getParcelableExtra("n");
        // An id of 0 means the extra was missing.
        if (n == null || id == 0) return;
        n.when = System.currentTimeMillis(); // Shown as now, not "10 min ago".
        try { NotificationManagerCompat.from(ctx).notify(id, n); }
        catch (SecurityException ignored) { /* permission revoked */ }
    }

    // ── durable retry queue ──────────────────────────────────────────────
    static void enqueue(Context ctx, JSONObject data) {
        synchronized (LOCK) {
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray q = queue(p);
            // At 200 entries new payloads are dropped without notice.
            if (q.length() >= 200) return; // absurd backlog: stop growing.
            q.put(data);
            // apply writes to disk asynchronously, but the in-memory value changes at once, so the
            // next read under LOCK sees it.
            p.edit().putString("queue", q.toString()).apply();
        }
    }

    static JSONArray queue(SharedPreferences p) {
        return RzActionJob.array(p, "queue");
    }

    static void bump(Context ctx) {
        synchronized (LOCK) {
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            p.edit().putInt("done", p.getInt("done", 0) + 1).apply();
        }
    }
}
