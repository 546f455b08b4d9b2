/*
 * Shows one progress notification and updates it in place. The constructor picks the builder for
 * the Android version, and showNotification sets title, text, colour and icon and posts it. The
 * update methods edit the same builder and repost under the same id, which replaces the shown
 * notification, and hideNotification removes it. Because the builder is reused, every setting
 * stays until overwritten; for example, the percent text set by updateProgress is still shown
 * after updateNotification.
 */
package com.zennovia.fjrender;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.zennovia.camera.R;

public class NotificationHandler {
    private final Context mContext;
    private NotificationManager mNotifyManager;
    private Notification.Builder mBuilder;
    // Apart from the media server's notification (id 1), so neither replaces the other.
    private static final int NOTIFICATION_ID = 2;
    private static final String CHANNEL_ID = "movie_maker";
    private String mTitle;
    private String mMessage;

    public NotificationHandler(Context context) {
        mContext = context;
        mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 a notification shows only on a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance lets the notification appear without sound.
            mNotifyManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string.movie_channel), NotificationManager.IMPORTANCE_LOW));
            mBuilder = new Notification.Builder(mContext, CHANNEL_ID);
        } else {
            mBuilder = new Notification.Builder(mContext);
        }
    }

    public void showNotification(String title, String message) {
        mTitle = title;
        mMessage = message;
        // A maximum of 0 with indeterminate false hides the progress bar until an update sets one.
        mBuilder.setContentTitle(mTitle)
                .setContentText(mMessage)
                .setColor(mContext.getResources().getColor(android.R.color.holo_blue_light))
                .setSmallIcon(android.R.drawable.ic_dialog_info).setProgress(0, 0, false);
        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    public void updateProgress(int progress) {
        if (mBuilder != null) {
            // Progress is a percent out of 100, so 45 shows a bar at 45 and the text "45%"; -1
            // hides the bar and leaves the old percent text in place.
            if (progress != -1) {
                mBuilder.setProgress(100, progress, false);
                mBuilder.setContentInfo(String.valueOf(progress) + "%");
            }
            else {
                mBuilder.setProgress(0, 0, false);
            }
            mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }
    public void updateNotification(String title, String message, int progress) {
        if (mBuilder != null) {
            // A null title or message keeps the text already on the builder.
            if (title != null)
                mBuilder.setContentTitle(title);
            if (message != null)
                mBuilder.setContentText(message);
            if (progress != -1) {
                mBuilder.setProgress(100, progress, false);
            }
            else {
                mBuilder.setProgress(0, 0, false);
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
