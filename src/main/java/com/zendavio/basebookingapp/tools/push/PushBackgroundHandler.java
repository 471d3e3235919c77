package com.zendavio.basebookingapp.tools.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.StartActivity;

import org.jboss.aerogear.android.unifiedpush.MessageHandler;

/**
 * Displays push notification while App is in the background
 */
public class PushBackgroundHandler implements MessageHandler {

    //Use a static field to completely influence the notification id
    public static final int NOTIFICATION_ID = 1;

    /**
     * One shared instance is used, and the context from the most recent message replaces the
     * stored one.
     */
    public static final PushBackgroundHandler instance = new PushBackgroundHandler();

    private Context context;

    public void onMessage(Context context, Bundle bundle) {
        this.context = context;
        notify(bundle);
    }

    private void notify(Bundle bundle) {

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // A missing key gives a null message, which is then shown as empty notification text.
        final String message = bundle.getString(PushConstants.MESSAGE_KEY);

        //Pass the push bundle along so it is available when the user clicks on the notification.
        Intent messageIntent = new Intent(context, StartActivity.class).addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK).putExtra("message",
                bundle);

        // With request code 0 and FLAG_UPDATE_CURRENT, each new push replaces the extras of the
        // existing PendingIntent, so tapping the notification opens the latest message.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, messageIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String title = this.context.getString(R.string.app_name);
        //Use title from the push message if there is one. Otherwise use the app name.
        if (bundle.containsKey(PushConstants.TITLE_KEY)) {
            // The key can be present with a null value, which leaves the title null.
            title = bundle.getString(PushConstants.TITLE_KEY);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.context)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification_info)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(message);

        mBuilder.setContentIntent(contentIntent);
        // Because the id is fixed, each new push replaces the notification already shown instead
        // of adding another one.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

 }
