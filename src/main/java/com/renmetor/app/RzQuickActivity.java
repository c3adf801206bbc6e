/*
 * Launching this activity queues one cup of water through RzQuickWater.enqueue, toasts whether
 * that worked, and finishes without showing a screen.
 */
package com.renmetor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/** Queues one cup of water, shows a toast and closes at once. */
public class RzQuickActivity extends Activity {
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Recreation from saved state or relaunch from recents skips the enqueue, so only a
        // genuine tap adds a cup.
        boolean fresh = state == null
            && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0;
        if (fresh) {
            boolean added = RzQuickWater.enqueue(getApplicationContext());
            Toast.makeText(this, added
                ? "💧 یک لیوان در صف ثبت شد؛ خودکار همگام می‌شود"
                : "برای فعال‌کردن ثبت سریع، یک‌بار روتینک را باز کن.",
                Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
