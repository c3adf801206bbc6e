/*
 * Robolectric tests that drive the app through its entry points: the launcher intent, the
 * RzQuickActivity shortcut, broadcasts to RzActionReceiver, and runs of RzActionJob. They then
 * check the shared preferences, notifications, alarms, toasts and the pending job. Network cases
 * start the Backend stub on port B, with mirror A either left closed or made to answer 503, so the
 * A-then-B order of MainActivity.SERVERS is exercised. Tests that start no server check the
 * offline path. Results are polled with await, because RzActionJob finishes on a thread of its
 * own.
 */
package com.renmetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.capacitorjs.plugins.localnotifications.TimedNotificationPublisher;
import com.getcapacitor.JSObject;
import com.renmetor.backend.Backend;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowToast;

/** The jobs of SCOPE.md; rz.servers (pom.xml) names two loopback mirrors, A then B. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * These ports have to be the ones rz.servers lists, with A first.
     */
    static final int A = 18571, B = 18572;
    final Application ctx = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = ctx.getSharedPreferences(RzActionReceiver.PREFS, Context.MODE_PRIVATE);
    final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    final AlarmManager alarms = ctx.getSystemService(AlarmManager.class);
    /**
     * Ten minutes ahead, in epoch seconds, so the Backend accepts the action. water(1) instead
     * gives an expiry long past, which the Backend answers with 410.
     */
    final long exp = System.currentTimeMillis() / 1000 + 600;
    HttpServer mirrorA, mirrorB;

    /**
     * stop(0) frees the port at once, so the next test can bind the same port again.
     */
    @After public void stopMirrors() {
        if (mirrorA != null) mirrorA.stop(0);
        if (mirrorB != null) mirrorB.stop(0);
    }

    MainActivity start(Intent intent) {
        // setup runs create, start and resume, so onCreate has registered RzActionsPlugin and
        // stored the intent's "go" before the test calls in.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    boolean jobPending() {
        return ctx.getSystemService(JobScheduler.class).getPendingJob(RzActionJob.JOB_ID) != null;
    }

    /** Runs RzActionJob; true when it asks to be rescheduled. */
    boolean runJob() throws Exception {
        RzActionJob job = Robolectric.buildService(RzActionJob.class).create().get();
        // The params only reach jobFinished, and the shadow records that call, so null is enough
        // here.
        job.onStartJob(null);
        ShadowJobService shadow = shadowOf(job);
        await(shadow::getIsJobFinished);
        // jobFinished is given !run(ctx), so this is true while either queue still holds entries.
        return shadow.getIsRescheduleNeeded();
    }

    void tap(String key, int id, String extra) {
        // The action is ACT_PREFIX plus the key, and the extra is wrapped as {"extra": ...}.
        ctx.sendBroadcast(new Intent(ctx, RzActionReceiver.class).setAction(RzActionReceiver.ACT_PREFIX + key)
            .putExtra("LocalNotificationId", id).putExtra("LocalNotficationObject", "{\"extra\":" + extra + "}"));
        // Runs the queued broadcast on the main looper before the test reads any result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String water(long exp) {
        // Payload for user u1: later lists reminder id 77, and acts holds only "water", with its
        // callback, expiry and signature.
        return "{\"u\":\"u1\",\"later\":[77],\"acts\":{\"water\":{\"cb\":\"water\",\"exp\":" + exp + ",\"sig\":\"s1\"}}}";
    }

    String text(int id) {
        Notification n = shadowOf(nm).getNotification(id);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    /** The text of notification id once the "⏳" placeholder is replaced. */
    String result(int id) throws Exception {
        // A notification that is still missing or still starting with "⏳" keeps the wait going.
        await(() -> text(id) != null && !text(id).startsWith("⏳"));
        return text(id);
    }

    static void await(BooleanSupplier done) throws Exception {
        // Up to 200 polls of 50 ms, about 10 s. The final assert makes a timeout fail the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    @Test public void launcherStartsMainActivityAndTheWebLayerReachesRzActions() throws Exception {
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        MainActivity app = start(launch.putExtra("go", "water"));
        assertFalse(app.isFinishing());
        // drain reports the done count, the queued count and the fresh "go" from the launch
        // intent.
        assertEquals("{\"done\":0,\"queued\":0,\"go\":\"water\"}",
            app.call("RzActions", "drain", new JSObject()).getResult().toString());
        app.onNewIntent(new Intent().putExtra("go", "habits"));
        assertEquals("habits", prefs.getString("go", null));
    }

    @Test public void drainReportsOnceKeepsTheQueueAndDropsAStaleGo() throws Exception {
        RzActionReceiver.enqueue(ctx, new JSONObject().put("u", "u1"));
        // The "go" is stamped 121 s in the past and is missing from the first answer. The second
        // answer shows done reset to 0 while the queued action stays.
        prefs.edit().putInt("done", 2).putString("go", "habits").putLong("go_t", System.currentTimeMillis() - 121_000).apply();
        MainActivity app = start(null);
        assertEquals("{\"done\":2,\"queued\":1}", app.call("RzActions", "drain", new JSObject()).getResult().toString());
        assertTrue(jobPending());
        assertEquals("{\"done\":0,\"queued\":1}", app.call("RzActions", "drain", new JSObject()).getResult().toString());
    }

    @Test public void quickWaterQueuesOneCupOnlyOnceConfigured() throws Exception {
        Intent shortcut = new Intent(ctx, RzQuickActivity.class);
        // With no token saved, the shortcut activity finishes, shows a toast and queues nothing.
        assertTrue(Robolectric.buildActivity(RzQuickActivity.class, shortcut).create().get().isFinishing());
        assertEquals("برای فعال‌کردن ثبت سریع، یک‌بار روتینک را باز کن.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("water"));

        JSObject args = new JSObject().put("token", "t1").put("cup", 300);
        // Saves token t1 and a 300 ml cup through the plugin, which enables quick entry.
        assertNotNull(start(null).call("RzActions", "configure", args).getResult());
        Robolectric.buildActivity(RzQuickActivity.class, shortcut).create();
        assertEquals("💧 یک لیوان در صف ثبت شد؛ خودکار همگام می‌شود", ShadowToast.getTextOfLatestToast());
        assertTrue(jobPending());
        // Neither a restored instance (a saved Bundle) nor a launch from recents queues another
        // cup, so exactly one is left.
        Robolectric.buildActivity(RzQuickActivity.class, shortcut).create(new Bundle());
        Robolectric.buildActivity(RzQuickActivity.class,
            new Intent(shortcut).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).create();
        assertEquals(1, RzQuickWater.cups(prefs).length());
    }

    @Test public void quickWaterSyncStaysOfflineAndReachesTheServer() throws Exception {
        RzQuickWater.configure(ctx, "t1", "Asia/Tehran", 300);
        RzQuickWater.enqueue(ctx);
        // No mirror is listening, so post fails on both. The job asks to be rescheduled and the
        // cup stays queued.
        assertTrue(runJob());
        assertEquals(1, RzQuickWater.cups(prefs).length());

        // Only B is started. A refuses the connection, and post moves on to B.
        mirrorB = Backend.start(B, 8);
        assertFalse(runJob());
        assertEquals(0, RzQuickWater.cups(prefs).length());
        // A cup of 0 ml, sent by hand, reads the day's total for t1 on the server.
        HttpURLConnection h = (HttpURLConnection) new URL("http://127.0.0.1:" + B + "/api/water/quick").openConnection();
        h.setDoOutput(true);
        h.setRequestProperty("authorization", "Bearer t1");
        h.getOutputStream().write(("{\"ml\":0,\"at\":" + System.currentTimeMillis() + ",\"zone\":\"Asia/Tehran\"}").getBytes());
        // The total is 300: the one queued 300 ml cup, on the same day in Asia/Tehran.
        assertEquals(300, new JSONObject(new String(h.getInputStream().readAllBytes())).getInt("total"));
    }

    @Test public void onlineActionShowsTheAnswerCountsItAndCancelsLaterAtTheGoal() throws Exception {
        // A goal of 1 makes the first recorded water action reach the goal.
        mirrorB = Backend.start(B, 1);
        // A reminder with id 77, together with its alarm and its stored entry. The payload lists
        // 77 in later, and reaching the goal is expected to remove both.
        PendingIntent reminder = PendingIntent.getBroadcast(ctx, 77,
            new Intent(ctx, TimedNotificationPublisher.class), PendingIntent.FLAG_MUTABLE);
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60_000, reminder);
        SharedPreferences store = ctx.getSharedPreferences("NOTIFICATION_STORE", Context.MODE_PRIVATE);
        store.edit().putString("77", "{}").apply();

        tap("water", 9, water(exp));
        assertEquals("recorded: water 1/1", result(9));
        // The answer notification is shown with a 6 s timeout.
        assertEquals(6000, shadowOf(nm).getNotification(9).getTimeoutAfter());
        assertEquals(1, prefs.getInt("done", 0));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertFalse(store.contains("77"));
    }

    @Test public void aFailingMirrorIsPassedOverAndA4xxMessageShown() throws Exception {
        // Mirror A answers 503 on every path, so the action has to reach B.
        mirrorA = HttpServer.create(new InetSocketAddress("127.0.0.1", A), 0);
        mirrorA.createContext("/", ex -> { ex.sendResponseHeaders(503, -1); ex.close(); });
        mirrorA.start();
        mirrorB = Backend.start(B, 8);
        // The expiry of 1 makes B answer 410. Its message is what the notification shows.
        tap("water", 9, water(1));
        assertEquals("this action has expired: water", result(9));
    }

    @Test public void aButtonWithNoActionSaysSo() {
        // "habit" is not a key of the payload's acts map, which holds only "water".
        tap("habit", 9, water(exp));
        assertEquals("این دکمه دیگه کار نمی‌کنه؛ اپ رو باز کن 🌱", text(9));
    }

    @Test public void offlineActionsAreQueuedAndRetriedWithARepeatShownPlain() throws Exception {
        // The two taps queue identical entries. In retry, the sent list removes one copy per
        // successful send, so both entries go.
        tap("water", 9, water(exp));
        await(() -> RzActionReceiver.queue(prefs).length() == 1);
        tap("water", 9, water(exp));
        await(() -> RzActionReceiver.queue(prefs).length() == 2);
        assertEquals("📶 اینترنت نیست؛ با وصل شدن خودش ثبت می‌شه ✅", result(9));
        assertTrue(jobPending());

        mirrorB = Backend.start(B, 8);
        assertFalse(runJob());
        // After the job has sent the queue, notification 9 shows this text instead of the offline
        // message.
        assertEquals("✅ ثبت شد", text(9));
        assertEquals(0, RzActionReceiver.queue(prefs).length());
    }

    @Test public void theQueueStopsAt200() throws Exception {
        // 201 enqueues leave 200 entries.
        for (int i = 0; i < 201; i++) RzActionReceiver.enqueue(ctx, new JSONObject().put("sig", i));
        assertEquals(200, RzActionReceiver.queue(prefs).length());
    }

    @Test public void snoozeBringsTheNotificationBackIn10Minutes() throws Exception {
        nm.notify(5, new Notification.Builder(ctx, "reminders").setSmallIcon(R.drawable.ic_stat_notify)
            .setContentText("Drink").build());
        tap("bg_snooze", 5, "{}");
        assertEquals("⏰ باشه، ۱۰ دقیقه دیگه دوباره یادت می‌ندازم", text(5));
        // The lower bound of 590 s leaves slack for the time spent between scheduling and this
        // check.
        long in = shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue(in > 590_000 && in <= 600_000);

        tap("bg_snooze", 6, "{}");
        // No notification with id 6 was posted, so snoozing it only shows this message.
        assertEquals("این اعلان دیگه نیست؛ اپ رو باز کن 🌱", text(6));

        // Firing the snooze alarm brings the original notification back with its own text.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Drink", text(5));
    }

    @Test public void aRepostWithoutIdIsIgnored() {
        Notification n = new Notification.Builder(ctx, "reminders").setContentText("Drink").build();
        // A REPOST with a notification but no id extra posts nothing.
        ctx.sendBroadcast(new Intent(ctx, RzActionReceiver.class).setAction(RzActionReceiver.REPOST).putExtra("n", n));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).size());
    }
}
