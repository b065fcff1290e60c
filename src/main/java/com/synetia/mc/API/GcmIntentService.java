/*
 * Turns incoming push messages into system notifications. The receiver enqueues intents under a
 * fixed job id, and onHandleWork hands each one to onHandleIntent. That method reads the "type"
 * and "message" extras and picks a title, target activity, channel and importance from the type.
 * It then calls sendNotification to build and post the notification. Send-error and deleted
 * messages are dropped, and on every path that returns normally the wakeful intent is released at
 * the end.
 */
package com.synetia.mc.API;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.synetia.mc.FlashActivity;
import com.synetia.mc.MCApplication;
import com.synetia.mc.MP.ConversationListActivity;
import com.synetia.mc.MainActivity;
import com.synetia.mc.R;
import com.synetia.mc.VisitsActivity;

public class GcmIntentService extends JobIntentService {
    /**
     * Every notification is posted under this one id, so a new one replaces any earlier one still
     * shown instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    public static final String TAG = "GCM Demo";
    /**
     * Job id passed with every enqueueWork call; JobIntentService needs the same id for all work
     * sent to one service class.
     */
    static final int SERVICE_JOB_ID = 50;
    /**
     * The four channel ids match flash, message, visit and any other type; on Oreo and later a
     * channel with one of these ids is created before each notification.
     */
    static final String NOTIFICATION_FLASH_CHANNEL_ID = "NOTIFICATION_FLASH_CHANNEL_ID";
    static final String NOTIFICATION_MESSAGE_CHANNEL_ID = "NOTIFICATION_MESSAGE_CHANNEL_ID";
    static final String NOTIFICATION_VISIT_CHANNEL_ID = "NOTIFICATION_VISIT_CHANNEL_ID";
    static final String NOTIFICATION_OTHER_CHANNEL_ID = "NOTIFICATION_OTHER_CHANNEL_ID";

    NotificationCompat.Builder builder;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work) {
        // Static entry used by GcmBroadcastReceiver; it only supplies the fixed service class and
        // job id.
        enqueueWork(context, GcmIntentService.class, SERVICE_JOB_ID, work);
    }


    private NotificationManager mNotificationManager;

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        onHandleIntent(intent);
    }

    protected void onHandleIntent(Intent intent) {

        Log.d(TAG, "Handling intent in GcmIntentService");

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging
                .getInstance(this);
        // getMessageType classifies the intent as a message, a send error or a deleted notice; any
        // other value falls to the unknown-type log below.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            Log.d(TAG, "Extras not empty");
            /*
             * Filter messages based on message type. Send errors and deleted
             * messages are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                // ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                // ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) { // Post notification of received
                // message.
                Log.i(TAG, "Received: " + extras.toString());
                Object type = extras.get("type");

                Object msg = extras.get("message");

                // Both extras must be strings; if either is missing or of another type, no
                // notification is posted and only a log entry is written.
                if (msg instanceof String  && type instanceof String) {
                    String title = "";
                    Class<?> cl = null;
                    String channelId = "";
                    String channelDescription = "";
                    // importance is read by NotificationChannel on Oreo and later, and priority by
                    // the builder on older versions, so each branch sets both.
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;//Will be ignored if older than Oreo
                    int priority = Notification.PRIORITY_DEFAULT; //Will be ignored if Oreo

                    if (type.equals("newmess")) {
                        title = getResources().getString(R.string.You_have_a_new_message);
                        cl = ConversationListActivity.class;
                        // Besides the notification, a "newmess" push broadcasts this action so any
                        // registered receiver can react at once.
                        getApplicationContext().sendBroadcast(new Intent("com.synetia.mc.filter.newmess"));
                        channelId = NOTIFICATION_MESSAGE_CHANNEL_ID;
                        channelDescription = "Messages";
                        importance = NotificationManager.IMPORTANCE_HIGH;
                        priority = Notification.PRIORITY_HIGH;
                    } else if (type.equals("newvisit")) {
                        title = getResources().getString(R.string.Visits_received);
                        cl = VisitsActivity.class;
                        channelId = NOTIFICATION_VISIT_CHANNEL_ID;
                        channelDescription = "Visits";
                    } else if (type.equals("newflash")) {
                        title = getResources().getString(R.string.Flashes_received);
                        cl = FlashActivity.class;
                        channelId = NOTIFICATION_FLASH_CHANNEL_ID;
                        channelDescription = "Flashes";
                        importance = NotificationManager.IMPORTANCE_HIGH;
                        priority = Notification.PRIORITY_HIGH;
                    } else  {
                        title = getResources().getString(R.string.New);
                        cl = MainActivity.class;
                        channelId = NOTIFICATION_OTHER_CHANNEL_ID;
                        channelDescription = "Other";
                    }

                    sendNotification(title, (String)msg, cl, channelId, channelDescription, importance, priority);

                } else {
                    Log.wtf(TAG, "MSG and/or TYPE are not strings");
                }


            }
            else {
                Log.e(TAG, "Unknown message type=" + messageType);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String title, String msg, Class<?> activity, String channelId, String channelDescription, int importance, int priority) {
        // Looked up again on every call and stored in the field.
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification starts the activity class chosen in onHandleIntent; every type
        // uses request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, activity), 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // go through only for oreo
            // The channel is built and registered under channelId on each call so the builder
            // below can post into it.
            NotificationChannel channel = new NotificationChannel(channelId, channelDescription, importance);
            channel.setDescription(( (MCApplication) getApplication() ).getName() );
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            // The pattern alternates off and on durations in milliseconds: wait 0, vibrate 1000,
            // pause 500, vibrate 1000.
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(true);
            mNotificationManager.createNotificationChannel(channel);
        }


        NotificationCompat.Builder mBuilder;
        mBuilder =
                new NotificationCompat.Builder(this, channelId)
                   .setVibrate(new long[]{0, 100, 100, 100, 100, 100})
                   .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                   .setSmallIcon(R.drawable.ic_launcher)
                   .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_launcher))
                   .setContentTitle(title)
                   .setContentText(msg)
                   .setPriority( priority );

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
