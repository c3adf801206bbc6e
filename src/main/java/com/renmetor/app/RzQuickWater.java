/*
 * Keeps the quick-water settings (token, time zone, cup size) in the same shared preferences that
 * RzActionReceiver and RzActionJob use, and appends one JSON cup per request to the "water" array
 * there. enqueue writes under RzActionReceiver.LOCK and then schedules RzActionJob. The job reads
 * the same array through RzActionJob.array and calls post for each cup with the saved token,
 * dropping every cup for which post returns true. configure has to have stored a non-empty token
 * first, or enqueue refuses.
 */
package com.renmetor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Quick water entry: cups queued on the device and sent to the server by RzActionJob. */
final class RzQuickWater {
    /**
     * Not locked. Storing an empty token turns quick entry off again, because enqueue tests the
     * token with isEmpty.
     */
    static void configure(Context ctx, String token, String zone, int cup) {
        prefs(ctx).edit().putString("token", token).putString("zone", zone).putInt("cup", cup).apply();
    }

    /** Queues one cup; false while no token is saved. */
    static boolean enqueue(Context ctx) {
        // Takes the same lock that RzActionJob.retry takes when it reads the array again and
        // rewrites it, so a cup appended while the job is sending is kept.
        synchronized (RzActionReceiver.LOCK) {
            SharedPreferences p = prefs(ctx);
            if (p.getString("token", "").isEmpty()) return false;
            JSONArray cups = cups(p);
            try {
                // The defaults of 250 ml and Asia/Tehran apply only when a token is present
                // without a cup or a zone, because configure writes all three together. "at" is
                // epoch milliseconds.
                cups.put(new JSONObject().put("ml", p.getInt("cup", 250))
                    .put("at", System.currentTimeMillis()).put("zone", p.getString("zone", "Asia/Tehran")));
            } catch (JSONException e) { return false; }
            p.edit().putString("water", cups.toString()).apply();
        }
        // Called outside the lock. JOB_ID is fixed, so scheduling again replaces the pending job
        // instead of adding a second one.
        RzActionJob.schedule(ctx);
        return true;
    }

    /**
     * Takes no lock itself. enqueue calls it while holding RzActionReceiver.LOCK.
     */
    static JSONArray cups(SharedPreferences p) {
        return RzActionJob.array(p, "water");
    }

    /** POSTs one cup to each mirror in turn; true when one gave a final answer. */
    static boolean post(JSONObject cup, String token) {
        // Encoded once and then written unchanged to each mirror that is tried.
        byte[] out = cup.toString().getBytes(StandardCharsets.UTF_8);
        for (String base : MainActivity.SERVERS) {
            HttpURLConnection h = null;
            try {
                h = (HttpURLConnection) new URL(base + "/api/water/quick").openConnection();
                h.setConnectTimeout(10_000); h.setReadTimeout(15_000); h.setRequestMethod("POST");
                h.setDoOutput(true);
                h.setRequestProperty("content-type", "application/json");
                h.setRequestProperty("authorization", "Bearer " + token);
                try (OutputStream os = h.getOutputStream()) { os.write(out); }
                int code = h.getResponseCode();
                // Only a 5xx code or 429 moves on to the next mirror. Any other code, including
                // 4xx, counts as final. For example, a 401 for a bad token returns true, and
                // RzActionJob then drops the cup instead of retrying it.
                if (code >= 500 || code == 429) continue;
                return true;
            } catch (IOException e) {
                // No answer from this mirror: try the next one.
            } finally {
                if (h != null) h.disconnect();
            }
        }
        // Reached when every mirror threw an IOException or answered 5xx or 429. The cup then
        // stays queued, and RzActionJob.run reports that something is left.
        return false;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(RzActionReceiver.PREFS, Context.MODE_PRIVATE);
    }
}
