// Stand-in for the local-notifications plugin's NotificationStorage: the scheduled reminders,
// kept in SharedPreferences under their id.
package com.capacitorjs.plugins.localnotifications;

import android.content.Context;
import android.content.SharedPreferences;

public class NotificationStorage {
    static final String STORE = "NOTIFICATION_STORE";
    private final Context context;

    public NotificationStorage(Context context) {
        this.context = context;
    }

    public void deleteNotification(String id) {
        SharedPreferences store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        store.edit().remove(id).apply();
    }
}
