package com.renmetor.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The launcher activity: hosts the web layer and its RzActions plugin. */
public class MainActivity extends BridgeActivity {
    /** The mirrors' base URLs, in the order tried; the system property rz.servers replaces them. */
    static final String[] SERVERS = System.getProperty("rz.servers",
        "https://api.renmetor.app,https://api2.renmetor.app").split(",");

    @Override protected void onCreate(Bundle state) {
        registerPlugin(RzActionsPlugin.class);
        super.onCreate(state);
        keepGo(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        keepGo(intent);
    }

    /** Keeps the intent's "go" with its time for RzActionsPlugin.drain. */
    private void keepGo(Intent intent) {
        String go = intent == null ? null : intent.getStringExtra("go");
        if (go == null) return;
        getSharedPreferences(RzActionReceiver.PREFS, Context.MODE_PRIVATE).edit()
            .putString("go", go).putLong("go_t", System.currentTimeMillis()).apply();
    }
}
