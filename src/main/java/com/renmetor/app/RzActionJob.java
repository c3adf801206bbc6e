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

import org.json.JSONArray;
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
        JSONArray queue;
        synchronized (RzActionReceiver.LOCK) { queue = RzActionReceiver.queue(p); }
        JSONArray sent = new JSONArray();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject data = queue.optJSONObject(i);
            if (data == null || RzActionReceiver.send(ctx, data, 10_000, 15_000, true)) sent.put(queue.opt(i));
        }
        boolean actionsLeft;
        synchronized (RzActionReceiver.LOCK) {
            // Read again, so entries queued meanwhile stay.
            JSONArray left = without(RzActionReceiver.queue(p), sent);
            p.edit().putString("queue", left.toString()).apply();
            actionsLeft = left.length() > 0;
        }
        return RzQuickWater.sync(ctx) && !actionsLeft;
    }

    /** The entries of queue less one of each in sent, compared as text. */
    static JSONArray without(JSONArray queue, JSONArray sent) {
        List<String> gone = new ArrayList<>();
        for (int i = 0; i < sent.length(); i++) gone.add(String.valueOf(sent.opt(i)));
        JSONArray left = new JSONArray();
        for (int i = 0; i < queue.length(); i++) {
            if (!gone.remove(String.valueOf(queue.opt(i)))) left.put(queue.opt(i));
        }
        return left;
    }
}
