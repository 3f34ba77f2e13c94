/*
 * Runs notifyTask inline on the main thread as soon as the service is created, then stops itself.
 * The task posts a reading reminder only between 10:00 and 22:59 local time. Tapping the
 * notification opens MainActivity and clears it. It uses notification id 0, as the updater service
 * does, so either one replaces the other.
 */
package com.lormetix.daysanecdote;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lormetix.common.Logger;

import java.util.Calendar;

/**
 * Служба уведомления
 */
public class MsgNotifierService extends Service {
    private Runnable notifyTask = new Runnable() {
        public void run() {
            Logger.log("Notifier task startup");

            Calendar calendar = Calendar.getInstance();
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            // Example: at 22:40 the hour is 22 and the reminder is posted; at 23:05 or 9:50 it is
            // skipped.
            if (hours >= 10 && hours < 23) {
                // Уведомление о необходимости чтения анекдота
                String message = MsgNotifierService.this.getResources().getString(R.string.msg_time_to_read);
                showNotification(message);
            }

            // Завершить работу службы
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.log("Notifier service creating");
        // Runs once per creation; onStartCommand does not repeat the check for a service that is
        // still alive.
        this.notifyTask.run();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.log("Notifier service destroying");
    }

    /**
     * Not sticky, so the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*
         * START_REDELIVER_INTENT  = 3
         * START_NOT_STICKY        = 2
         * START_STICKY            = 1
         */
        return Service.START_NOT_STICKY;
    }

    private void showNotification(String message) {
        Intent notifyIntent = new Intent(this, MainActivity.class);
        PendingIntent startActivity = PendingIntent.getActivity(this, 0, notifyIntent, 0);
        // On Android 8 and later the notification goes to the channel with this id, which has to
        // exist for it to be shown.
        final String CHANNEL_ID = "DAYSANECDOTE_CHANEL";

        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentTitle(getResources().getString(R.string.app_name));
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.ic_stat_joker_white);
        builder.setContentIntent(startActivity);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setTicker(message);
        builder.setDefaults(androidx.core.app.NotificationCompat.DEFAULT_LIGHTS);
        Notification notification = builder.build();

        // Show notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notification);
    }
}
