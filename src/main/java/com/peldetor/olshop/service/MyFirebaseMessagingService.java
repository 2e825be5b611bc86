/*
 * Handles Firebase Cloud Messaging callbacks for token refresh and incoming data messages. A new
 * token is saved in AppPreferences, and the app subscribes to the broadcast topic and, if an
 * otl_uxid is stored, to a topic named by it. An incoming data message is routed by its fcm_type.
 * The chat and broadcast kinds first send a REFRESH message named CHAT through AppMessageSender,
 * then post a notification unless the target id equals the stored active room. Each notification
 * method builds its channel and request code from one id, so messages for the same room or order
 * share a channel and replace one notification.
 */
package com.peldetor.olshop.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.peldetor.olshop.Config;
import com.peldetor.olshop.MainActivity;
import com.peldetor.olshop.R;
import com.peldetor.olshop.activity.OrderViewActivity;
import com.peldetor.olshop.chat.activity.ChatCsActivity;
import com.peldetor.olshop.chat.activity.ChatOrderActivity;
import com.norritec.mybroadcast.AppMessage;
import com.norritec.mybroadcast.AppMessageSender;
import com.norritec.myutils.AppPreferences;
import com.norritec.myutils.StringFunc;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both callbacks read and write AppPreferences rather than instance fields, so any state shared
 * with the rest of the app lives in those stored keys.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called with each new registration token; the token is stored under FCM_TOKEN and the topic
     * subscriptions are renewed for it.
     */
    @Override
    public void onNewToken(String token){
        super.onNewToken(token);

        AppPreferences preferences = new AppPreferences(this);
        // The stored otl_uxid is also used as a topic name; an empty value skips that subscription
        // below.
        String otl_uxid = preferences.getString("otl_uxid","");

        // An empty or null token stores nothing and subscribes to nothing.
        if (!TextUtils.isEmpty(token)) {
            preferences.saveString("FCM_TOKEN", token);

            // Each non-empty token joins the shared topic named by Config.BROADCAST_LABEL,
            // whatever otl_uxid holds.
            FirebaseMessaging.getInstance().subscribeToTopic(Config.BROADCAST_LABEL);

            if (!TextUtils.isEmpty(otl_uxid)) {
                FirebaseMessaging.getInstance().subscribeToTopic(otl_uxid);
            }
        }
    }

    /**
     * Routes a data message by its fcm_type to one of five branches; the stored otl_uxid and
     * active room id decide whether a notification is posted.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        AppPreferences preferences     = new AppPreferences(this);
        // Holds the room id, order id or the word broadcast that is set as active; in the chat and
        // broadcast branches a message for that same id refreshes but posts no notification.
        String active_room_uxid        = preferences.getString("chat_room_uxid_active","");
        String otl_uxid                = preferences.getString("otl_uxid","");

        // Messages that carry only a notification payload and no data map get no handling here.
        if (remoteMessage.getData().size() > 0) {
            try {
                Map<String, String> params = remoteMessage.getData();
                // The data map is wrapped in a JSONObject so getString can be used. getString
                // throws JSONException for a missing key, and the empty catch then ends handling
                // silently. For example, a message lacking notify_title sends no refresh and posts
                // nothing.
                JSONObject object = new JSONObject(params);
                String fcm_type      = object.getString("fcm_type");

                // Broadcasts skip the otl_uxid check that the chat branches apply.
                if (fcm_type.equals("broadcast")){
                    String notify_title   = object.getString("notify_title");
                    String notify_text    = object.getString("notify_text");

                    AppMessage msg  = new AppMessage();
                    msg.setType("REFRESH");
                    msg.setName("CHAT");
                    // The refresh goes out before the notification decision, so it is sent even
                    // when the notification is suppressed.
                    new AppMessageSender(this).send(msg);

                    // While broadcast is the active room the notification is skipped; otherwise
                    // fragment is set to broadcast before notifying.
                    if (!active_room_uxid.equals("broadcast")) {
                        preferences.saveString("fragment", "broadcast");
                        notificationBroadcast(this,notify_title,notify_text);
                    }
                }

                if (fcm_type.equals("chat_info")){
                    String otl_uxid_data   = object.getString("otl_uxid");

                    // Only messages addressed to the stored otl_uxid are handled; with nothing
                    // stored, only a payload whose otl_uxid is also empty matches.
                    if (otl_uxid.equals(otl_uxid_data)){
                        String room_uxid      = object.getString("room_uxid");
                        String notify_title   = object.getString("notify_title");
                        String notify_text    = object.getString("notify_text");

                        // An empty room_uxid drops the message with neither a refresh nor a
                        // notification.
                        if (!TextUtils.isEmpty(room_uxid)) {
                            AppMessage msg  = new AppMessage();
                            msg.setType("REFRESH");
                            msg.setName("CHAT");
                            new AppMessageSender(this).send(msg);

                            if (!active_room_uxid.equals(room_uxid)) {
                                // info_status becomes true only when the notification is actually
                                // posted, not while the room is active.
                                preferences.saveBoolean("info_status",true);
                                notificationChatInfo(this,room_uxid,notify_title,notify_text);
                            }
                        }
                    }
                }

                // Same flow as chat_info, but without the info_status flag, and the notification
                // opens ChatCsActivity for the room.
                if (fcm_type.equals("chat_cs")){
                    String otl_uxid_data   = object.getString("otl_uxid");

                    if (otl_uxid.equals(otl_uxid_data)){
                        String room_uxid      = object.getString("room_uxid");
                        String notify_title   = object.getString("notify_title");
                        String notify_text    = object.getString("notify_text");

                        if (!TextUtils.isEmpty(room_uxid)) {
                            AppMessage msg  = new AppMessage();
                            msg.setType("REFRESH");
                            msg.setName("CHAT");
                            new AppMessageSender(this).send(msg);

                            if (!active_room_uxid.equals(room_uxid)) {
                                notificationChatCs(this,room_uxid,notify_title,notify_text);
                            }
                        }
                    }
                }

                // Order chats are keyed by order_uxid, which is compared against the same
                // active-room value used for room ids.
                if (fcm_type.equals("chat_order")){
                    String otl_uxid_data   = object.getString("otl_uxid");

                    if (otl_uxid.equals(otl_uxid_data)){
                        String order_uxid     = object.getString("order_uxid");
                        String notify_title   = object.getString("notify_title");
                        String notify_text    = object.getString("notify_text");

                        if (!TextUtils.isEmpty(order_uxid)) {
                            AppMessage msg  = new AppMessage();
                            msg.setType("REFRESH");
                            msg.setName("CHAT");
                            new AppMessageSender(this).send(msg);

                            if (!active_room_uxid.equals(order_uxid)) {
                                notificationChatOrder(this,order_uxid,notify_title,notify_text);
                            }
                        }
                    }
                }

                // Order updates skip the otl_uxid match, the refresh message and the active-room
                // check, so they notify whenever order_uxid, title and text are present.
                if (fcm_type.equals("info_order")){
                    String order_uxid     = object.getString("order_uxid");
                    String notify_title   = object.getString("notify_title");
                    String notify_text    = object.getString("notify_text");

                    if (!TextUtils.isEmpty(order_uxid)) {
                        notificationInfoOrder(this,order_uxid,notify_title,notify_text);
                    }
                }

            } catch (JSONException e){
            }
        }

        remoteMessage.getNotification();
    }

    /**
     * Posts a notification that opens ChatOrderActivity for one order; the four notification
     * methods below repeat these steps and differ in key, channel and target activity.
     */
    private void notificationChatOrder(Context context, String order_uxid, String notify_title, String notify_text){
        // A missing or empty title or text posts nothing.
        if ((!TextUtils.isEmpty(notify_title)) && (!TextUtils.isEmpty(notify_text))){
            String message_body         = StringFunc.decodeString(notify_text);
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            int icon_top_id             = R.drawable.ic_notify_white;
            // The order id mapped to an int serves as both the PendingIntent request code and the
            // notification id.
            int request_code            = StringFunc.textToInt(order_uxid);
            Bitmap icon_bottom          = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico);
            NotificationChannel mChannel = null;

            NotificationCompat.Builder notificationBuilder;

            // From Android O a notification needs a channel; here each order id gets its own
            // channel, named by the current title.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mChannel = new NotificationChannel(order_uxid, notify_title, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(mChannel);

                notificationBuilder = new NotificationCompat.Builder(context, mChannel.getId());
            } else {
                // Before O channels do not exist, so the builder is made without one.
                notificationBuilder = new NotificationCompat.Builder(context);
            }

            // Auto-cancel removes the notification when it is tapped; DEFAULT_ALL applies the
            // default sound, vibration and lights.
            notificationBuilder.setSmallIcon(icon_top_id)
                    .setLargeIcon(icon_bottom)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentTitle(notify_title)
                    .setContentText(message_body);

            Intent intent = new Intent(context, ChatOrderActivity.class);
            intent.putExtra("order_uxid",order_uxid);

            // FLAG_UPDATE_CURRENT keeps one PendingIntent per request code and replaces its
            // extras, so a tap carries the latest order_uxid for that code.
            PendingIntent pIntent = PendingIntent.getActivity(context, request_code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pIntent);

            // Posting again with the same id replaces the shown notification, so repeated messages
            // for one order show as one entry.
            notificationManager.notify(request_code, notificationBuilder.build());
        }
    }

    /**
     * Same steps as notificationChatOrder, keyed by room_uxid and opening ChatCsActivity with that
     * room.
     */
    private void notificationChatCs(Context context, String room_uxid, String notify_title, String notify_text){
        if ((!TextUtils.isEmpty(notify_title)) && (!TextUtils.isEmpty(notify_text))){
            String message_body         = StringFunc.decodeString(notify_text);
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            int icon_top_id             = R.drawable.ic_notify_white;
            int request_code            = StringFunc.textToInt(room_uxid);
            Bitmap icon_bottom          = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico);
            NotificationChannel mChannel = null;

            NotificationCompat.Builder notificationBuilder;

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mChannel = new NotificationChannel(room_uxid, notify_title, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(mChannel);

                notificationBuilder = new NotificationCompat.Builder(context, mChannel.getId());
            } else {
                notificationBuilder = new NotificationCompat.Builder(context);
            }

            notificationBuilder.setSmallIcon(icon_top_id)
                    .setLargeIcon(icon_bottom)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentTitle(notify_title)
                    .setContentText(message_body);

            Intent intent = new Intent(context, ChatCsActivity.class);
            intent.putExtra("room_uxid",room_uxid);

            PendingIntent pIntent = PendingIntent.getActivity(context, request_code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pIntent);

            notificationManager.notify(request_code, notificationBuilder.build());
        }
    }

    /**
     * Same steps keyed by room_uxid, but a tap opens MainActivity with no extras.
     */
    private void notificationChatInfo(Context context, String room_uxid, String notify_title, String notify_text){
        if ((!TextUtils.isEmpty(notify_title)) && (!TextUtils.isEmpty(notify_text))){
            String message_body         = StringFunc.decodeString(notify_text);
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            int icon_top_id             = R.drawable.ic_notify_white;
            int request_code            = StringFunc.textToInt(room_uxid);
            Bitmap icon_bottom          = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico);
            NotificationChannel mChannel = null;

            NotificationCompat.Builder notificationBuilder;

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mChannel = new NotificationChannel(room_uxid, notify_title, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(mChannel);

                notificationBuilder = new NotificationCompat.Builder(context, mChannel.getId());
            } else {
                notificationBuilder = new NotificationCompat.Builder(context);
            }

            notificationBuilder.setSmallIcon(icon_top_id)
                    .setLargeIcon(icon_bottom)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentTitle(notify_title)
                    .setContentText(message_body);

            Intent intent = new Intent(context, MainActivity.class);

            PendingIntent pIntent = PendingIntent.getActivity(context, request_code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pIntent);

            notificationManager.notify(request_code, notificationBuilder.build());
        }
    }

    /**
     * Same steps keyed by order_uxid, opening OrderViewActivity for that order.
     */
    private void notificationInfoOrder(Context context, String order_uxid, String notify_title, String notify_text){
        if ((!TextUtils.isEmpty(notify_title)) && (!TextUtils.isEmpty(notify_text))){
            String message_body         = StringFunc.decodeString(notify_text);
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            int icon_top_id             = R.drawable.ic_notify_white;
            int request_code            = StringFunc.textToInt(order_uxid);
            Bitmap icon_bottom          = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico);
            NotificationChannel mChannel = null;

            NotificationCompat.Builder notificationBuilder;

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mChannel = new NotificationChannel(order_uxid, notify_title, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(mChannel);

                notificationBuilder = new NotificationCompat.Builder(context, mChannel.getId());
            } else {
                notificationBuilder = new NotificationCompat.Builder(context);
            }

            notificationBuilder.setSmallIcon(icon_top_id)
                    .setLargeIcon(icon_bottom)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentTitle(notify_title)
                    .setContentText(message_body);

            Intent intent = new Intent(context, OrderViewActivity.class);
            intent.putExtra("order_uxid",order_uxid);

            PendingIntent pIntent = PendingIntent.getActivity(context, request_code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pIntent);

            notificationManager.notify(request_code, notificationBuilder.build());
        }
    }

    /**
     * Same steps with the fixed key broadcast: one channel and one notification id cover every
     * broadcast, so each new broadcast replaces the previous one.
     */
    private void notificationBroadcast(Context context, String notify_title, String notify_text){
        if ((!TextUtils.isEmpty(notify_title)) && (!TextUtils.isEmpty(notify_text))){
            String message_body         = StringFunc.decodeString(notify_text);
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            int icon_top_id             = R.drawable.ic_notify_white;
            int request_code            = StringFunc.textToInt("broadcast");
            Bitmap icon_bottom          = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico);
            NotificationChannel mChannel = null;

            NotificationCompat.Builder notificationBuilder;

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mChannel = new NotificationChannel("broadcast", notify_title, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(mChannel);

                notificationBuilder = new NotificationCompat.Builder(context, mChannel.getId());
            } else {
                notificationBuilder = new NotificationCompat.Builder(context);
            }

            notificationBuilder.setSmallIcon(icon_top_id)
                    .setLargeIcon(icon_bottom)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentTitle(notify_title)
                    .setContentText(message_body);

            Intent intent = new Intent(context, MainActivity.class);

            PendingIntent pIntent = PendingIntent.getActivity(context, request_code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pIntent);

            notificationManager.notify(request_code, notificationBuilder.build());
        }
    }

    private void handleNow() {
    }
}
