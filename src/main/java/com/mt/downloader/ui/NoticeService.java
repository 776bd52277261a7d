/*
 * Keeps an ongoing notification up while the service exists, and removes it when the service is
 * destroyed. A broadcast carrying the message action and a boolean extra shows the notification
 * when true (the default) and hides it when false. On Android O and later the service runs in the
 * foreground under its own channel. On older versions the notification is posted through the
 * notification manager, which is stored for later cancellation. Tapping the notification opens the
 * main activity.
 */
package com.mt.downloader.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.mt.downloader.MainActivity;
import com.wbtake.downloader.R;

import app.billing.ResourceUtil;

import log.Logger;

public class NoticeService extends Service {

    /**
     * Boolean extra key read by the receiver; a missing key counts as true, meaning show.
     */
    public static String INTENT_KEY_OPEN_NOTICE = "intent_key_open_notice";

    public static String INTENT_ACTION_MESSAGE_NOTICE = "intent_action_message_notice";

    /**
     * One id serves every post, so repeated opens replace the same notification instead of adding
     * new ones.
     */
    private static int mNotifyId = 1;

    private NotificationManager mNotificationManager = null;
    private Notification mNotification = null;

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (INTENT_ACTION_MESSAGE_NOTICE.equals(intent.getAction())) {
                // The extra defaults to true, so a broadcast with this action but no extra shows
                // the notification.
                boolean isOpen = intent.getBooleanExtra(INTENT_KEY_OPEN_NOTICE, true);
                if (isOpen) {
                    showNotice(NoticeService.this);
                } else {
                    hideNotice(NoticeService.this);
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Logger.tag("MtDownload").d("NoticeService onBind()");
        // Returning null means the service only supports being started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.tag("MtDownload").d("NoticeService onCreate");

        IntentFilter filter = new IntentFilter(NoticeService.INTENT_ACTION_MESSAGE_NOTICE);
        // The receiver is registered here and unregistered in onDestroy, which ties show and hide
        // broadcasts to the service's lifetime.
        registerReceiver(mMessageReceiver, filter);

        openNotice();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        closeNotice();

        unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Logger.tag("MtDownload").d("NoticeService onStart()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.tag("MtDownload").d("NoticeService onStartCommand()");

        // Each start command posts the notification again; with a fixed id this updates it rather
        // than adding another.
        openNotice();

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static entry points let the receiver, which holds an explicit service reference, toggle the
     * notification.
     */
    public static void hideNotice(final NoticeService service) {
        service.closeNotice();
    }

    public static void showNotice(final NoticeService service) {
        service.openNotice();
    }

    private String CHANNEL_ID ="download_channel_01";
    private void closeNotice() {
        // Passing true also removes the foreground notification, not just the foreground state.
        stopForeground(true);

        // On O and later, deleting the channel also removes its notification; before O, the id is
        // cancelled through the manager saved by openNotice.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.deleteNotificationChannel(CHANNEL_ID);
        }else {
            mNotificationManager.cancel(mNotifyId);
        }
    }

    private void openNotice() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setClass(getApplicationContext(), MainActivity.class);
        // The request code is the app name's resource id, a constant, so every open reuses the
        // same pending intent slot.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, R.string.app_name, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // On Android 12 and later the intent is rebuilt with only the immutable flag, dropping
        // FLAG_UPDATE_CURRENT.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){//Android 12.0
            pendingIntent = PendingIntent.getActivity(this, R.string.app_name, intent, PendingIntent.FLAG_IMMUTABLE);
        }

        // Channels exist only from O; the channel must be created before a notification built for
        // its id is posted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT; //Set the importance level
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, ResourceUtil.getString(NoticeService.this, R.string.text_app_notice_content), importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);

            mNotification = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle(ResourceUtil.getString(NoticeService.this, R.string.text_app_notice_title)).
                            setContentText(ResourceUtil.getString(NoticeService.this, R.string.text_app_notice_content)).
                            setContentIntent(pendingIntent).setSmallIcon(R.mipmap.ic_launcher).
                            build();
            // These flags keep the notification ongoing and prevent the user from clearing it.
            mNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            // Foreground start shows the notification and marks the service as foreground.
            startForeground(mNotifyId, mNotification);
        }else {
            mNotification = new Notification.Builder(this)
                    .setContentTitle(ResourceUtil.getString(NoticeService.this, R.string.text_app_notice_title)).
                            setContentText(ResourceUtil.getString(NoticeService.this, R.string.text_app_notice_content)).
                            setContentIntent(pendingIntent).setSmallIcon(R.mipmap.ic_launcher).
                            build();
            mNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            // The manager is kept in a field because the pre-O branch of closeNotice cancels
            // through it.
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(mNotifyId, mNotification);
        }
    }
}
