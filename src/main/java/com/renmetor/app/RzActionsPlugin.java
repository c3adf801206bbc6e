package com.renmetor.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Reports what the native actions did — counters, the pending retry queue
 * and the foreground-intent flag — to the web layer.
 */
@CapacitorPlugin(name = "RzActions")
public class RzActionsPlugin extends Plugin {
    @PluginMethod
    public void configure(PluginCall call) {
        try {
            RzQuickWater.configure(
                getContext(),
                call.getString("token", ""),
                call.getString("zone", "Asia/Tehran"),
                call.getInt("cup", 250)
            );
            call.resolve();
        } catch (Exception error) {
            call.reject("Quick entry could not be configured");
        }
    }

    @PluginMethod
    public void drain(PluginCall call) {
        int done, queued;
        String go;
        // The same LOCK as the receiver, so a bump between reading and resetting "done" is not
        // lost.
        synchronized (RzActionReceiver.LOCK) {
            SharedPreferences p = getContext().getSharedPreferences(RzActionReceiver.PREFS, Context.MODE_PRIVATE);
            done = p.getInt("done", 0);
            queued = RzActionReceiver.queue(p).length();
            go = p.getString("go", null);
            // A foreground intent older than two minutes is stale: drop it.
            if (go != null && System.currentTimeMillis() - p.getLong("go_t", 0) > 120_000) {
                go = null;
            }
            // done is reset so each completion is reported once; the queue itself is left
            // untouched.
            p.edit().putInt("done", 0).remove("go").remove("go_t").apply();
        }
        // Entries are still queued: make sure the retry job is scheduled.
        if (queued > 0) RzActionJob.schedule(getContext());
        JSObject out = new JSObject();
        out.put("done", done);
        out.put("queued", queued);
        if (go != null) out.put("go", go);
        call.resolve(out);
    }
}
