package com.renmetor.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Retries the queued actions and sends the queued cups once a network is connected. */
public class RzActionJob extends JobService {
    static final int JOB_ID = 4210;

    static void schedule(Context ctx) {
        JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(ctx, RzActionJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    }

    @Override public boolean onStartJob(JobParameters params) {
        Context ctx = getApplicationContext();
        new Thread(() -> jobFinished(params, !run(ctx))).start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        return true;
    }

    /** One pass over both queues; true when nothing is left. */
    static boolean run(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(RzActionReceiver.PREFS, Context.MODE_PRIVATE);
        String token = p.getString("token", "");
        // A single &, so both queues are tried.
        return retry(p, "queue", data -> RzActionReceiver.send(ctx, data, 10_000, 15_000, true))
            & retry(p, "water", cup -> RzQuickWater.post(cup, token));
    }

    /** Sends each entry queued under key and drops those that got a final answer; true when none is left. */
    static boolean retry(SharedPreferences p, String key, Predicate<JSONObject> send) {
        JSONArray queue;
        synchronized (RzActionReceiver.LOCK) { queue = array(p, key); }
        List<String> sent = new ArrayList<>();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject entry = queue.optJSONObject(i);
            if (entry == null || send.test(entry)) sent.add(String.valueOf(queue.opt(i)));
        }
        synchronized (RzActionReceiver.LOCK) {
            // Read again, so entries queued meanwhile stay.
            JSONArray current = array(p, key), left = new JSONArray();
            for (int i = 0; i < current.length(); i++) {
                if (!sent.remove(String.valueOf(current.opt(i)))) left.put(current.opt(i));
            }
            p.edit().putString(key, left.toString()).apply();
            return left.length() == 0;
        }
    }

    static JSONArray array(SharedPreferences p, String key) {
        try { return new JSONArray(p.getString(key, "[]")); }
        catch (JSONException e) { return new JSONArray(); }
    }
}
