package com.pridato.android.presentation.Services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pridato.android.R;
import com.pridato.android.presentation.fileManager.FileManagerActivity;

import java.util.Iterator;
import java.util.Map;

/**
 * Shows each incoming FCM notification; it uses the fixed id 0, so a newer one replaces the one
 * shown before.
 */
public class FCMNotificationService extends FirebaseMessagingService {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        //payload for creating notifications
        Iterator<Map.Entry<String, String>> iterator = remoteMessage.getData().entrySet().iterator();

        // The data payload is only logged; the notification shown uses the title and body of the
        // notification part.
        Log.e("FCM", "Data size: " + remoteMessage.getData().size());
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            Log.e("FCM", entry.getKey() + " = " + entry.getValue());
            // Removing through the iterator drops entries during the loop without a
            // ConcurrentModificationException; the data map is empty afterwards.
            iterator.remove();
        }

        // A data-only message has no notification part, so nothing is shown for it.
        if (remoteMessage.getNotification() == null) {
            return;
        }

        Log.e("fcm", "received notification: " + remoteMessage.getNotification().getTitle() +
                " - " + remoteMessage.getNotification().getBody());

        sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param title FCM notification title received.
     * @param body  FCM notification body received.
     */
    private void sendNotification(String title, String body) {
        Intent intent = new Intent(this, FileManagerActivity.class);
        // If FileManagerActivity is already in the task, the activities above it are closed
        // instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);


        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(false)
                        .setContentIntent(pendingIntent)
                        .setSound(defaultSoundUri);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //when using a higher target SDK, we need channelId
        String channelId = getString(R.string.default_notification_channel_id);
        // Re-creating a channel with the same id does not duplicate it, so this can run for every
        // message.
        NotificationChannel channel = new NotificationChannel(channelId,
                " ", NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);

        notificationBuilder.setChannelId(channelId);
        // Fixed id 0: each new notification replaces the previous one instead of adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }

    // Called when the FCM token is refreshed.
    @Override
    public void onNewToken(String token) {
        // The token is only logged here.
        Log.d("Firebase id login", "Refreshed Token: " + token);
    }
}
