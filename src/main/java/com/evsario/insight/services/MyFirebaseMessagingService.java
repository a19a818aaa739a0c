/*
 * Turns incoming FCM messages into local notifications and keeps the registration token current. A
 * message becomes a notification only if it has a non-empty data payload and a notification body.
 * Tapping the notification opens GhostActivity with the data entries and the body as extras. Each
 * new token is stored and, for a logged-in user, sent through sendFcmToken. Exceptions while
 * handling a message are swallowed.
 */
package com.evsario.insight.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.util.AppUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evsario.insight.AppController;
import com.evsario.insight.R;
import com.evsario.insight.activities.GhostActivity;

import app.storage.UserPreferences;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {

            // A message that has a notification but no data entries shows nothing.
            if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
                Bundle data = new Bundle();
                for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                    // Every data value is copied as a string extra for the tap intent.
                    data.putString(entry.getKey(), entry.getValue());
                }

                if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null) {
                    showNotification(remoteMessage.getNotification(), data);

                }
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void onNewToken(String token) {
        UserPreferences prefs = UserPreferences.getInstance(AppController.instance);
        // The token is stored even when no user is logged in, so it is available later. sendFcmToken is
        // called only for a logged-in user.
        prefs.editor.putString("FCMID", token).commit();

        try {
            if (prefs.isUserLoggedIn()) {
                AppUtils.sendFcmToken(this, token);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and posts one notification. The title is the notification's own title, or the app
     * name when that title is empty.
     */
    public final void showNotification(RemoteMessage.Notification notification, Bundle data) {
        String channelId = "channel_id_other";
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String title;
        if(!TextUtils.isEmpty(notification.getTitle())){
            title = notification.getTitle();
        }else {
            title = getString(R.string.app_name);
        }

        String msg = notification.getBody();


        // The vibrate array alternates delay and duration: wait 1000 ms, vibrate 1000 ms, pause
        // 1000 ms, vibrate 1000 ms. BigTextStyle lets a long body expand past one line.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_baliyans_logo)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setChannelId(channelId)
                .setContentText(msg)
                .setColor(Color.WHITE)
                .setVibrate(new long[]{1000, 1000, 1000, 1000})
                .setSound(sound)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

        notificationBuilder.setAutoCancel(true);

        if (data == null) {
            data = new Bundle();
        }
        // The body is added under MESSAGE and replaces any data entry with that key.
        data.putString("MESSAGE", msg);
        // The current time in milliseconds, truncated to int, gives each PendingIntent its own
        // request code. Otherwise FLAG_UPDATE_CURRENT would overwrite the extras of an earlier
        // pending intent.
        int requestCode = (int) System.currentTimeMillis();

        Intent intent = new Intent(AppController.instance, GhostActivity.class);
        intent.putExtras(data);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(AppController.instance, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 101 makes each new notification replace the one before it, so only the
        // latest is shown.
        notificationManager.notify(101, notificationBuilder.build());
    }
}
