/*
 * Drives the messaging service directly with hand-built RemoteMessages and checks the notification
 * manager through Robolectric's shadow. First comes a message with notification keys, whose title,
 * body, channel and tap intent are checked. Then comes a data-only message that must post nothing.
 */
package com.pridato.android.presentation.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.pridato.android.R;
import com.pridato.android.presentation.fileManager.FileManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPendingIntent;

/** Job 28: a push message with a notification part becomes a notification opening the file manager. */
@RunWith(RobolectricTestRunner.class)
public class FCMNotificationServiceTest {

    @Test
    public void notificationOpensTheFileManager() {
        // create() runs the service's onCreate, as the system does before it delivers messages.
        FCMNotificationService service = Robolectric.buildService(FCMNotificationService.class).create().get();
        // What FCM delivers: the notification part under its gcm.n keys, plus data.
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "New worksheets");
        message.putString("gcm.n.body", "Open the app to see them");
        message.putString("campaign", "spring");
        service.onMessageReceived(new RemoteMessage(message));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service is expected to post with id 0 and no tag; if it used any other id, this
        // would be null.
        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("New worksheets", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Open the app to see them", shown.extras.getString(Notification.EXTRA_TEXT));
        String channel = service.getString(R.string.default_notification_channel_id);
        assertEquals(channel, shown.getChannelId());
        // The channel must also be registered, because from API 26 a notification on an unknown
        // channel is not shown.
        assertNotNull(manager.getNotificationChannel(channel));

        ShadowPendingIntent open = shadowOf(shown.contentIntent);
        assertTrue(open.isActivityIntent());
        Intent intent = open.getSavedIntent();
        assertEquals(FileManagerActivity.class.getName(), intent.getComponent().getClassName());
        // CLEAR_TOP clears any screens that sit above an existing file manager in the task.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Building the screen from the saved intent shows that a tap leads to a working file
        // manager, not just to the right class name.
        assertNotNull(Robolectric.buildActivity(FileManagerActivity.class, intent).setup().get().findViewById(R.id.files_view));

        // A data-only message shows nothing new.
        manager.cancelAll();
        // This message has no gcm.n keys, so getNotification() on it is null and it counts as
        // data-only.
        Bundle data = new Bundle();
        data.putString("campaign", "summer");
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(0, shadowOf(manager).size());
    }
}
