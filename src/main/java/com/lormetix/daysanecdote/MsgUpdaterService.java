/*
 * Downloads new anecdotes into the local database and can announce them. onCreate opens the
 * database, loads the notification switch and last update time into the shared AppSettings, then
 * starts UpdateTask. Off the main thread, the task asks MsgSearchFetcher for messages after the
 * highest stored id and that time. It inserts unknown ids and updates known ones with entries
 * encrypted, and posts a notification if something new arrived during daytime. onPostExecute
 * stores a new update time only after a successful search and stops the service.
 */
package com.lormetix.daysanecdote;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;

import com.lormetix.common.DateUtils;
import com.lormetix.common.Logger;
import com.lormetix.common.SubstitutionCipher;

import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * Служба обновления
 */
public class MsgUpdaterService extends Service {
    /**
     * Defaults to true; loadPreferences replaces it with the stored "new_msg_notification" value,
     * using this default when none is stored.
     */
    private boolean notificationEnabled = true;
    private AppSettings settings;
    private AppDatabase database;
    /**
     * Same alphabets and shift as FavoritesFragment, which decrypts what this service encrypts.
     */
    private SubstitutionCipher cipher = new SubstitutionCipher(
        "\u0435\u0451\u0436\u0437\u0438\u0430\u0431\u0432\u0433\u0434\u0439\u043a\u043b\u043c\u043d\u043e\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u043f\u0440\u0441\u0442\u0443\u0444\u0445",
        "jklmnopqabcdefghirstuvwxyz",
        (byte) 13
    );

    private static class UpdateTask extends AsyncTask<Void, Void, Void> {
        /**
         * Held weakly so a pending task does not keep the service alive; both callbacks return
         * early if it has been collected.
         */
        private WeakReference<MsgUpdaterService> serviceRef;

        /**
         * Set when the search and its writes have finished without an error.
         */
        private boolean searched;

        UpdateTask(MsgUpdaterService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Logger.log("Updater task startup");

            // Получить ссылку на службу
            MsgUpdaterService service = getService();
            if (service == null)
                return null;

            // Выполнить поиск новых сообщений
            try {
                MsgSearchFetcher msgFetcher = new MsgSearchFetcher();
                // Passes the highest stored _id, 0 for an empty table, and the last update time in
                // milliseconds, 0 before the first successful run.
                MsgList list = msgFetcher.searchMessages(service.getLastMsgId(), service.settings.lastUpdate);
                if (!list.isEmpty()) {
                    boolean added = false;
                    for (MsgItem item : list.getItems()) {
                        // Проверить уникальность
                        String id = String.valueOf(item.id);
                        Cursor qResult = service.database.rawQuery("select 1 from msg where _id=" + id);
                        // moveToFirst is false when no row matched, meaning the id is new.
                        boolean unique = !qResult.moveToFirst();
                        qResult.close();

                        // Создать содержимое сообщения
                        ContentValues content = new ContentValues();
                        // These four columns go into both insert and update, so an update leaves
                        // the stored shows, grade and favorite flag untouched.
                        content.put("_id", String.valueOf(item.id));
                        content.put("author", item.author);
                        content.put("entry", service.cipher.encrypt(item.entry));
                        content.put("category", item.category);

                        // Добавить в базу данных
                        if (unique) {
                            added = true;
                            content.put("shows", String.valueOf(item.shows));
                            content.put("grade", String.valueOf(item.grade));
                            service.database.insertRow("msg", content);
                        } else {
                            service.database.updateRow("msg", content);
                        }
                    }

                    // Only a batch that inserted at least one new row can trigger a notification;
                    // updates alone stay silent.
                    if (added) {
                        // Признак времени суток
                        Calendar calendar = Calendar.getInstance();
                        int hours = calendar.get(Calendar.HOUR_OF_DAY);
                        // Daytime is the hour range 10 through 22, as in MsgNotifierService; for
                        // example 23:15 gives 23 and no notification.
                        boolean isDayTime = (hours >= 10 && hours < 23);
                        // Отправить уведомление
                        if (isDayTime && service.notificationEnabled) {
                            String message = service.getResources().getString(R.string.msg_new_available);
                            service.showNotification(message);
                        }
                    }
                }
                searched = true;
            } catch (Throwable ignore) {
            }

            // Any error ends the search quietly. onPostExecute then keeps the old update time and
            // stops the service.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Получить ссылку на службу
            MsgUpdaterService service = getService();
            if (service == null)
                return;

            // Сохранить последнее обновление
            if (searched) {
                service.savePreferences();
            }

            // Завершить работу с службой
            service.stopSelf();
        }

        private MsgUpdaterService getService() {
            return serviceRef.get();
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.log("Updater service creating");
        this.database = AppDatabase.getInstance(this);
        // The database is opened here, before the task starts reading and writing it.
        this.database.open();
        this.settings = AppSettings.getInstance();

        // Must run before the task starts, because the task reads settings.lastUpdate and
        // notificationEnabled set here.
        loadPreferences();

        // Загрузить новые сообщения в фоне
        UpdateTask updateTask = new UpdateTask(this);
        updateTask.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.log("Updater service destroying");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*
         * START_REDELIVER_INTENT  = 3
         * START_NOT_STICKY        = 2
         * START_STICKY            = 1
         */
        return Service.START_NOT_STICKY;
    }

    // Загрузить текущие настройки
    private void loadPreferences() {
        // Читать настройки из файла
        SharedPreferences preferences = getSharedPreferences("com.lormetix.daysanecdote_preferences",
                Context.MODE_MULTI_PROCESS);
        this.notificationEnabled = preferences.getBoolean("new_msg_notification", notificationEnabled);
        // A missing "last" value gives 0, the starting point for the first search.
        this.settings.lastUpdate = preferences.getLong("last", 0);

        // Отладочное сообщение
        Logger.log("NotificationAvailable: " + (notificationEnabled ? "Yes" : "No"));
    }

    // Сохранить текущие настройки
    private void savePreferences() {
        // Сохранить время обновления
        this.settings.lastUpdate = DateUtils.getUtcMillis();

        // Занести данные в настройки
        SharedPreferences preferences = getSharedPreferences("com.lormetix.daysanecdote_preferences",
                Context.MODE_MULTI_PROCESS);
        // The time saved is when the task finished, after a successful search. The in-memory
        // value is set first, so it is current before apply completes its write.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last", this.settings.lastUpdate);
        // apply writes to disk asynchronously, while the in-memory preferences show the new value
        // at once.
        editor.apply();
    }

    /**
     * Same notification as MsgNotifierService except for the message; id 0 means it replaces
     * whichever of the two is showing.
     */
    private void showNotification(String message) {
        Intent notifyIntent = new Intent(this, MainActivity.class);
        PendingIntent startActivity = PendingIntent.getActivity(this, 0, notifyIntent, 0);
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

    /**
     * Finds the newest stored message id: rows are ordered by _id descending and cut to one row,
     * and the first column of that row is returned. Example: stored ids 5, 9 and 12 yield 12; an
     * empty table yields 0.
     */
    private long getLastMsgId() {
        BaseTable table = database.findTable("msg");
        table.setOrderClause("A1._id DESC");
        // Clearing the where clause keeps any filter set earlier on this table object out of the
        // query.
        table.setWhereClause("");

        String query = table.getQuery() + " limit 1";
        Cursor cursor = database.rawQuery(query);
        long lastId = 0;
        if (cursor.moveToFirst()) {
            lastId = cursor.getLong(0);
        }
        cursor.close();
        return lastId;
    }
}
