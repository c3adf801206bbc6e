// Stand-in for the local-notifications plugin's TimedNotificationPublisher: the receiver a
// reminder's alarm reaches; it posts the notification the alarm carries.
package com.capacitorjs.plugins.localnotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimedNotificationPublisher extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        Notification notification = intent.getParcelableExtra("notification");
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notification != null && manager != null) {
            manager.notify(intent.getIntExtra("id", 0), notification);
        }
    }
}
