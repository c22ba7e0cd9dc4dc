/*
 * Every post uses the same id, so a new count replaces the shown notification instead of adding a
 * second one.
 */
package com.teltevia.android.web2rk.NetworkCall;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.teltevia.android.web2rk.R;

/**
 * The steps notification: the step services post today's synced count, disableSteps() takes it down.
 */
public class Notifications {
    public static final int STEPS_NOTIFICATION_ID = 7;
    static final String STEPS_CHANNEL = "steps";
    Context context;
    NotificationManager notificationManager;

    public Notifications(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void showSteps(int steps) {
        // Channels exist only from Android 8.0 onward. Creating a channel id that already exists
        // leaves it in place, so doing this on every post does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(STEPS_CHANNEL, "Steps", NotificationManager.IMPORTANCE_LOW));
        }
        // The count fills the format argument of steps_synced. Because the notification is
        // ongoing, the user cannot swipe it away, and it stays until a new post replaces it or
        // disableSteps cancels it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, STEPS_CHANNEL)
                .setSmallIcon(R.drawable.ic_alert)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.steps_synced, steps))
                .setOngoing(true);
        notificationManager.notify(STEPS_NOTIFICATION_ID, builder.build());
    }

    public void disableSteps() {
        notificationManager.cancel(STEPS_NOTIFICATION_ID);
    }
}
