/*
 * Keeps one status-bar notification under a fixed ID and rebuilds it from a single shared builder
 * on every change. Settings from earlier calls, such as title, text, content info or tap action,
 * stay until a later call replaces them. showNotification gives it the ongoing look,
 * updateProgress and updateNotification patch the bar and text, and hideNotification removes it. A
 * progress of -1 always hides the bar.
 */
package com.zennovia.mediaserver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.zennovia.camera.R;

/**
 * Takes care of showing / updating / hiding the notfication
 */

public class NotificationHandler {
    private NotificationManager mNotifyManager;
    private Notification.Builder mBuilder;
    public static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "media_server";
    private final Context mContext;
    private String mTitle;
    private String mMessage;

    public NotificationHandler(Context context) {

        mContext = context;
        mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 a notification shows only on a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, so the notification appears without sound.
            mNotifyManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string.media_server_channel), NotificationManager.IMPORTANCE_LOW));
            mBuilder = new Notification.Builder(mContext, CHANNEL_ID);
        } else {
            mBuilder = new Notification.Builder(mContext);
        }

    }

    public void showNotification(String title, String message) {
        mTitle = title;
        mMessage = message;
        mBuilder.setContentTitle(mTitle).setContentText(mMessage)
                .setColor(mContext.getResources().getColor(R.color.colorAccent))
                .setSmallIcon(R.drawable.ic_album_white_24dp)
                .setOngoing(true).setProgress(0, 0, false);
        // Reusing NOTIFICATION_ID replaces the shown notification instead of adding another.
        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());

    }

    public void updateProgress(int progress) {

        if (mBuilder != null) {
            if (progress != -1) {
                // A progress of 45 shows the bar at 45 of 100 and the text "45%".
                mBuilder.setProgress(100, progress, false);
                mBuilder.setContentInfo(String.valueOf(progress) + "%");

            } else {
                // A zero maximum with indeterminate off shows no bar; the earlier percentage text
                // stays.
                mBuilder.setProgress(0, 0, false);
            }
            mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }


    public void updateNotification(String title, String message, int progress, PendingIntent pIntent) {

        if (mBuilder != null) {
            // A null title or message keeps the previous text.
            if (title != null) {
                mBuilder.setContentTitle(title);
            }

            if (message != null) {
                mBuilder.setContentText(message);
            }

            if (progress != -1) {
                mBuilder.setProgress(100, progress, false);
            } else {
                mBuilder.setProgress(0, 0, false);
            }

            if (pIntent != null) {
                // With a tap action the notification stops being ongoing and closes when tapped;
                // only showNotification makes it ongoing again.
                mBuilder.setContentIntent(pIntent)
                        .setOngoing(false)
                        .setAutoCancel(true);
            }

            mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }

    public void hideNotification() {
        if (mNotifyManager != null) {
            mNotifyManager.cancel(NOTIFICATION_ID);
        }
    }
}
