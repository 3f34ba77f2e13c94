/*
 * Shows stored messages one per page in a swipeable pager, filtered by the selected category, with
 * panels for favorites and categories that the bottom buttons switch between. In onCreate the
 * database is opened and preferences are loaded. Then a new launch runs RefreshDataTask, which
 * fetches from the network into the database before querying it, and a recreated activity runs
 * LoadMessagesTask, which only queries. Both tasks refill the shared messages list that
 * MsgPagerAdapter reads, then rebind the pager and record a show for page 0. Entries are encrypted
 * with the substitution cipher when written and decrypted when read. The static database field set
 * in onCreate is used by every nested task, and currentPosition marks the page that the favorite
 * and share buttons act on.
 */
package com.lormetix.daysanecdote;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lormetix.common.AppUtils;
import com.lormetix.common.DateUtils;
import com.lormetix.common.LogConfig;
import com.lormetix.common.Logger;
import com.lormetix.common.NetworkUtils;
import com.lormetix.common.SubstitutionCipher;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.material.navigation.NavigationView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * As the CategoryListener, onCategorySelected receives picks from the categories panel, changes
 * appState.categoryId and reloads the pager when the id differs.
 */
public class MainActivity extends androidx.appcompat.app.AppCompatActivity implements CategoryListener {

    /**
     * Declares context
     */
    private Context context;

    /**
     * Declares cipher for encrypting/decrypting messages in database
     */
    private SubstitutionCipher cipher;

    /**
     * Declares view pager
     */
    private ViewPager pager;

    /**
     * Declares selected font size
     */
    public static float fontSize;

    /**
     * Declares application state
     */
    private AppSettings appState;

    /**
     * Declares view pager adapter
     */
    private MsgPagerAdapter pagerAdapter;

    /**
     * Declares alarm manager
     */
    private AlarmManager alarmManager;

    /**
     * Declares messages list
     */
    private List<MsgItem> messages;

    /**
     * Declares currently shown position in pager
     */
    private int currentPosition;

    /**
     * Declares navigation drawer layout
     */
    private DrawerLayout drawerLayout;

    /**
     * Declares navigation view
     */
    private NavigationView navigationView;

    /**
     * Declares progress bar
     */
    private ProgressBar progressBar;

    /**
     * Declares connectivity receiver
     */
    private BroadcastReceiver connectivityReceiver;

    /**
     * Declares connectivity intent filter
     */
    private IntentFilter connectivityFilter;

    /**
     * Reference to ad view
     */
    private PublisherAdView adView;

    /**
     * Reference to buttons bar
     */
    private LinearLayout buttonsBar;

    /**
     * Reference to favorites button
     */
    private ImageButton favoritesButton;

    /**
     * Reference to favorite button
     */
    private ImageButton favoriteButton;

    /**
     * Reference to category button
     */
    private ImageButton categoryButton;

    /**
     * Reference to share button
     */
    private ImageButton shareButton;

    /**
     * Reference to title text view
     */
    private TextView titleText;

    /**
     * Reference to favorites layout
     */
    private RelativeLayout favoritesLayout;

    /**
     * Reference to categories layout
     */
    private RelativeLayout categoriesLayout;

    /**
     * Реализация задачи многопоточной загрузки данных
     */
    private static class RefreshDataTask extends AsyncTask<Void, Void, Void> {
        /**
         * Declares reference to activity
         */
        private WeakReference<MainActivity> activityRef;

        /**
         * Set when the message search and its writes have finished without an error
         */
        private boolean searched;

        /**
         * Constructor
         */
        RefreshDataTask(MainActivity activity) {
            // The task gets no parameters. All of its input is read from the activity when
            // doInBackground runs.
            super();
            // The activity is held weakly so a running task does not keep it in memory.
            // getActivity returns null once it is collected or finishing, and each step then
            // returns early.
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Do in background
         */
        @Override
        protected Void doInBackground(Void... voids) {
            // The null check runs first, so no network or database work starts for an activity
            // that is gone or finishing.
            MainActivity activity = getActivity();
            if (activity == null) {
                return null;
            }
            // This assigns the static field that SetFavoriteTask, RecordShowTask and the
            // activity's query helpers also use.
            database = AppDatabase.getInstance(activity);
            // The highest stored message id is read once, before either fetch, so the
            // category-link fetch and the message search use the same value. It is 0 when the msg
            // table is empty.
            long lastId = activity.getLastMessageId();
            // Categories and their message links are fetched only while the category table is
            // empty, since 0 means no rows. A failed link fetch empties the table again, so both
            // are fetched again on the next refresh.
            if (activity.getLastCategoryId() == 0) {
                // Any error in the category fetch is swallowed, and the message-link fetch below
                // still runs.
                try {
                    CategoryFetcher catFetcher = new CategoryFetcher();
                    CategoryList categoryList = catFetcher.fetchCategories();
                    if (!categoryList.isEmpty()) {
                        for (CategoryItem item : categoryList.getItems()) {
                            // Each fetched category is checked by id first, so a category already
                            // in the table is updated instead of inserted twice.
                            String sql = "select 1 from category where _id=" + String.valueOf(item.categoryId);
                            Cursor cursor = database.rawQuery(sql);
                            // moveToFirst is true exactly when the lookup returned a row, meaning
                            // the id is already stored.
                            boolean exists = cursor.moveToFirst();
                            cursor.close();
                            // One set of values serves both branches. _id is included, so the row
                            // being updated is identified by the same id that was looked up.
                            ContentValues values = new ContentValues();
                            values.put("_id", String.valueOf(item.categoryId));
                            values.put("name", item.name);
                            values.put("slug", item.slug);
                            if (!exists) {
                                database.insertRow("category", values);
                            } else {
                                database.updateRow("category", values);
                            }
                        }
                        Logger.log(categoryList.getItems().size() + " categories");
                    }
                } catch (Throwable e) {
                    /* Ignored */
                }
                try {
                    CategoryMsgFetcher cmFetcher = new CategoryMsgFetcher();
                    // The same lastId that the message search uses is passed to the link fetch.
                    MsgList msgList = cmFetcher.fetchCategoryMessages(lastId);
                    if (!msgList.isEmpty()) {
                        // Only _id and category are written for these rows, so author, entry,
                        // shows and favorite keep their stored values.
                        for (MsgItem item : msgList.getItems()) {
                            ContentValues values = new ContentValues();
                            values.put("_id", String.valueOf(item.id));
                            values.put("category", item.category);
                            database.updateRow("msg", values);
                        }
                        Logger.log(msgList.getItems().size() + " msg updated");
                    }
                } catch (Throwable e) {
                    database.execInTransaction("delete from category");
                }
            }
            // The slug is resolved only now, after a first run may have filled the category table,
            // so a slug from the launch URI can match on that first run.
            activity.loadCategoryId();
            try {
                MsgSearchFetcher fetcher = new MsgSearchFetcher();
                // The search is bounded by the newest local id and by appState.lastUpdate, which
                // is 0 on a first run and otherwise the time saved by saveLastUpdate.
                MsgList list = fetcher.searchMessages(lastId, activity.appState.lastUpdate);
                if (!list.isEmpty()) {
                    for (MsgItem item : list.getItems()) {
                        // The same existence check as for categories decides between insert and
                        // update for each message.
                        String sql = "select 1 from msg where _id=" + String.valueOf(item.id);
                        Cursor cursor = database.rawQuery(sql);
                        boolean exists = cursor.moveToFirst();
                        cursor.close();
                        ContentValues values = new ContentValues();
                        values.put("_id", String.valueOf(item.id));
                        values.put("author", item.author);
                        // Entries are stored encrypted. Both loading loops decrypt with this same
                        // cipher instance, so its key strings must not change while rows written
                        // with the old key remain.
                        values.put("entry", activity.cipher.encrypt(item.entry));
                        values.put("category", item.category);
                        // shows and grade are put only for new rows. An updated row gets no new
                        // values for them, and none for favorite.
                        if (!exists) {
                            values.put("shows", String.valueOf(item.shows));
                            values.put("grade", String.valueOf(item.grade));
                            database.insertRow("msg", values);
                        } else {
                            database.updateRow("msg", values);
                        }
                    }
                }
                // This flag is reached only when the search and every write finished without
                // throwing. An empty result still counts as success.
                searched = true;
            } catch(Throwable ex) {
                Logger.log("Error: " + ex.toString());
            }
            // The query runs whether the fetches worked or not, so the pager shows whatever the
            // database holds for the current category.
            Cursor cursor = database.rawQuery(activity.buildQuery());
            if (cursor != null) {
                // Here the list is cleared only when the query returned rows. An empty result
                // leaves the earlier messages in place.
                if (cursor.moveToFirst()) {
                    activity.messages.clear();
                    do {
                        // Each row is read in the column order that buildQuery selects, and the
                        // entry is decrypted as it is copied in.
                        MsgItem item = new MsgItem(cursor);
                        item.entry = activity.cipher.decrypt(item.entry);
                        activity.messages.add(item);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return null;
        }

        /**
         * @see AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread before doInBackground starts. The orientation
            // stays locked until onPostExecute unlocks it.
            super.onPreExecute();
            MainActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            AppUtils.lockOrientation(activity);
            // progressBar must already be set when execute is called, which is why onCreate finds
            // it before starting this task.
            activity.progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * @see AsyncTask#onPostExecute(Object)
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            MainActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            // The adapter is notified and then set again, so the pager discards its old pages and
            // builds new ones from the refilled list.
            activity.pagerAdapter.notifyDataSetChanged();
            activity.pager.setAdapter(activity.pagerAdapter);
            // The categories panel reloads because this task may have inserted or changed category
            // rows.
            activity.categoriesFragment.reloadCategories();
            // The update time is saved only after a successful search, so a failed one is
            // repeated from the same time.
            if (searched) {
                activity.saveLastUpdate();
            }
            // Page 0 is handled here the same way the page-change listener handles a swipe: it
            // becomes current, its show is recorded and the favorite icon follows its flag.
            if (activity.messages.size() > 0) {
                Logger.log("onPageSelected, position = 0");
                activity.currentPosition = 0;
                activity.recordShow(activity.messages.get(0));
                activity.updateFavoriteIcon();
            }
            // The progress bar hides and the orientation unlocks whether or not any messages were
            // loaded.
            activity.progressBar.setVisibility(View.GONE);
            AppUtils.unlockOrientation(activity);
        }

        /**
         * Gets activity
         *
         * @return activity
         */
        private MainActivity getActivity() {
            // The reference is read once into a local, so the null and finishing checks and the
            // value returned all refer to the same object.
            MainActivity activity = this.activityRef.get();
            return (activity == null || activity.isFinishing() ? null : activity);
        }

    }

    /**
     * Реализация задачи многопоточной загрузки сообщений
     */
    private static class LoadMessagesTask extends AsyncTask<Void, Void, Void> {
        /**
         * Declares reference to activity
         */
        private WeakReference<MainActivity> activityRef;

        /**
         * Constructor
         */
        LoadMessagesTask(MainActivity activity) {
            // This constructor has the same shape as RefreshDataTask's. Only the activity
            // reference is kept.
            super();
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Do in background
         */
        @Override
        protected Void doInBackground(Void... voids) {
            // Background work is skipped when the activity is collected or finishing.
            MainActivity activity = getActivity();
            if (activity == null) {
                return null;
            }
            // The database field is reassigned from the singleton before it is used.
            database = AppDatabase.getInstance(activity);
            // The query reflects appState.categoryId as it stands when the task runs, for example
            // right after onCategorySelected changed it.
            Cursor cursor = database.rawQuery(activity.buildQuery());
            // Unlike RefreshDataTask, this task clears the list before looking at the cursor, so a
            // category with no rows leaves the pager empty.
            activity.messages.clear();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        MsgItem item = new MsgItem(cursor);
                        item.entry = activity.cipher.decrypt(item.entry);
                        activity.messages.add(item);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return null;
        }

        /**
         * @see AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MainActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            // The pager's adapter is removed before doInBackground clears and refills messages, so
            // the pager holds no adapter while the list changes.
            activity.pager.setAdapter(null);
            AppUtils.lockOrientation(activity);
            activity.progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * @see AsyncTask#onPostExecute(Object)
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            MainActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            // The adapter is reattached after the refill, and the pager builds its pages from the
            // new list.
            activity.pagerAdapter.notifyDataSetChanged();
            activity.pager.setAdapter(activity.pagerAdapter);
            // With at least one message, page 0 becomes current, its show is counted and the
            // favorite icon is updated. An empty list skips all three.
            if (activity.messages.size() > 0) {
                Logger.log("onPageSelected, position = 0");
                activity.currentPosition = 0;
                activity.recordShow(activity.messages.get(0));
                activity.updateFavoriteIcon();
            }
            // Whether the list is empty or not, the progress bar hides and the orientation
            // unlocks.
            activity.progressBar.setVisibility(View.GONE);
            AppUtils.unlockOrientation(activity);
        }

        /**
         * Gets activity
         *
         * @return activity
         */
        private MainActivity getActivity() {
            MainActivity activity = this.activityRef.get();
            return (activity == null || activity.isFinishing() ? null : activity);
        }

    }

    /**
     * Реализация задачи многопоточной установки атрибута Избранное
     */
    private static class SetFavoriteTask extends AsyncTask<Void, Void, Void> {
        /**
         * Declares reference to activity
         */
        private WeakReference<MainActivity> activityRef;

        /**
         * Declares message id
         */
        private long msgId;

        /**
         * Declares favorite flag
         */
        private boolean favorite;

        /**
         * Constructor
         */
        SetFavoriteTask(long msgId, boolean favorite, MainActivity activity) {
            // msgId and favorite are fixed at construction, so the task writes the values current
            // at the time of the tap.
            super();
            this.msgId = msgId;
            this.favorite = favorite;
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Do in background
         */
        @Override
        protected Void doInBackground(Void... voids) {
            // The database row is updated before the activity check, so the flag is saved even if
            // the activity is gone by then.
            ContentValues values = new ContentValues();
            // favorite is stored as 1 or 0, which is the value updateFavoriteIcon compares against
            // 1.
            values.put("_id", this.msgId);
            values.put("favorite", (this.favorite ? 1 : 0));
            database.updateRow("msg", values);
            MainActivity activity = getActivity();
            if (activity == null) {
                return null;
            }
            // The in-memory flag is set on the item with msgId, wherever the pager is now.
            for (MsgItem item : activity.messages) {
                // The loop does not stop at the first match, so every item in the list with this
                // id gets the new flag.
                if (item.id == this.msgId) {
                    item.favorite = (this.favorite ? 1 : 0);
                }
            }
            return null;
        }

        /**
         * @see AsyncTask#onPostExecute(Object)
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            MainActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            // The favorites panel reloads around the changed id, so it shows the added or removed
            // message.
            activity.favoritesFragment.restartLoader(this.msgId);
            // The icon is redrawn from the in-memory flag that doInBackground just set, for
            // whichever page is current.
            activity.updateFavoriteIcon();
            // The toast text depends on the direction of the change: the added string for true,
            // the removed string for false.
            ToastHelper.showToast(activity,
                    activity.getResources().getString(
                            (this.favorite ? R.string.added_2_favorites : R.string.removed_from_favorites)),
                    Toast.LENGTH_LONG);
        }

        /**
         * Gets activity
         *
         * @return activity
         */
        private MainActivity getActivity() {
            MainActivity activity = this.activityRef.get();
            return (activity == null || activity.isFinishing() ? null : activity);
        }

    }

    /**
     * Реализация многопоточной задачи очистки Избранного
     */
    static class ClearFavoritesTask extends AsyncTask<Void, Void, Void> {
        /**
         * Declares id to search
         */
        private long msgId;

        /**
         * Reference to the activity
         */
        private WeakReference<MainActivity> activityRef;

        /**
         * Constructor
         */
        ClearFavoritesTask(long msgId, MainActivity activity) {
            // msgId selects the mode: a positive id clears one message, and 0 or less clears every
            // favorite in the list.
            super();
            this.msgId = msgId;
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * @see AsyncTask#doInBackground(Object[])
         */
        @Override
        protected Void doInBackground(Void... voids) {
            // Only the in-memory list is changed by this task. doInBackground writes nothing to
            // the database.
            MainActivity activity = getActivity();
            if (activity == null) {
                return null;
            }
            // For example, msgId 42 resets the flag of the first item with id 42 and stops. msgId
            // 0 walks the whole list and resets each flag above 0.
            if (this.msgId > 0) {
                for (MsgItem item : activity.messages) {
                    if (item.id == this.msgId) {
                        item.favorite = 0; break;
                    }
                }
            } else {
                for (MsgItem item : activity.messages) {
                    if (item.favorite > 0) {
                        item.favorite = 0;
                    }
                }
            }
            return null;
        }

        /**
         * @see AsyncTask#onPostExecute(Object)
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            MainActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            // The icon is redrawn so the current page no longer shows as a favorite if its flag
            // was cleared.
            activity.updateFavoriteIcon();
        }

        /**
         * Gets activity
         *
         * @return activity
         */
        private  MainActivity getActivity() {
            // This applies the same weak-reference and finishing check as in the other tasks.
            MainActivity activity = this.activityRef.get();
            return (activity == null || activity.isFinishing() ? null : activity);
        }

    }

    /**
     * The adapter is an inner class, so it reads the activity's messages list directly and sends
     * favorite toggles to setFavorite.
     */
    class MsgPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        /**
         * Constructor
         */
        MsgPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            // With this behavior, only the page being shown reaches the resumed state.
            // Neighbouring pages stay created but not resumed.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        /**
         * Gets size
         */
        @Override
        public int getCount() {
            // The page count is the list size, so the pager sees a changed list only after
            // notifyDataSetChanged or a new setAdapter.
            return messages.size();
        }

        /**
         * Возвращает фрагмент, соответствующий заданной позиции
         */
        @Override
        public Fragment getItem(int position) {
            // Each page gets its position and the item at that position in the list, at the moment
            // the page is created.
            MsgPageFragment fragment = MsgPageFragment.newInstance(position, messages.get(position));
            // A favorite toggle made inside a page goes through setFavorite, the same path the
            // toolbar favorite button uses.
            fragment.listener = new ItemFavoriteListener() {
                @Override
                public void onFavoriteChanged(long id, boolean favorite) {
                    setFavorite(id, favorite);
                }
            };
            return fragment;
        }

        /**
         * Updates appearance on notifyDataSetChanged() call
         */
        @Override
        public int getItemPosition(Object object) {
            // notifyDataSetChanged asks this for every live page. Message pages refresh their text
            // size from the static fontSize here, and this is how applyFontSize reaches pages
            // already built.
            if (object instanceof MsgPageFragment) {
                MsgPageFragment fragment = ((MsgPageFragment) object);
                fragment.refreshTextSize();
            }
            // The default PagerAdapter answer is POSITION_UNCHANGED, so existing pages are kept
            // and only their text size changes.
            return super.getItemPosition(object);
        }

    }

    /**
     * Declares messages database
     */
    private static AppDatabase database;

    /**
     * Declares favorites fragment
     */
    private FavoritesFragment favoritesFragment;

    /**
     * Declares categories fragment
     */
    private CategoriesFragment categoriesFragment;

    /**
     * The about dialog gets the stored message count under the argument key "count".
     */
    private void showAbout() {
        AboutDialog dialog = new AboutDialog();
        Bundle bundle = new Bundle();
        // countMessages runs a synchronous count query on the calling thread, here the main
        // thread.
        bundle.putLong("count", countMessages());
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "about");
    }

    /**
     * Update ads
     */
    private void updateAds() {
        // The ad view is set up on first use, so a connectivity change before any other ad call
        // still has a view to work with.
        if (this.adView == null) {
            initAds();
        }
        // When offline, the ad view is hidden and no request is made. The next connectivity
        // broadcast calls this method again.
        if (!NetworkUtils.isOnline(this)) {
            this.adView.setVisibility(View.GONE);
            return;
        }
        this.adView.setVisibility(View.VISIBLE);
        // A default request is built with no targeting, and loading it fires the listener set in
        // initAds.
        com.google.android.gms.ads.doubleclick.PublisherAdRequest adRequest = (new com.google.android.gms.ads.doubleclick.PublisherAdRequest.Builder()).build();
        this.adView.loadAd(adRequest);

    }

    /**
     * Shows preference activity
     */
    private void openSettings() {
        // Request code 100 is the only code that onActivityResult handles.
        startActivityForResult(new Intent(this, SettingsActivity.class), 100);
    }

    /**
     * Schedules notifications with alarm manager
     */
    private void scheduleNotifications() {
        long milliseconds;
        // Notification-time indexes 2, 3, 4, 5 and 6 map to 1, 2, 4, 6 and 24 hours. Any other
        // value, including the default 1, gives 0, which cancels notifications. For example, 4
        // gives 4 × 3,600,000 = 14,400,000 ms, with the first alarm 4 hours from now.
        switch (appState.notificationTimeIndex) {
            case 2:
                milliseconds = AlarmManager.INTERVAL_HOUR;
                break;
            case 3:
                milliseconds = (AlarmManager.INTERVAL_HOUR * 2);
                break;
            case 4:
                milliseconds = (AlarmManager.INTERVAL_HOUR * 4);
                break;
            case 5:
                milliseconds = (AlarmManager.INTERVAL_HOUR * 6);
                break;
            case 6:
                milliseconds = AlarmManager.INTERVAL_DAY;
                break;
            default:
                milliseconds = 0;
                break;
        }
        // Whole hours are derived from the interval and used both for the log and for the delay
        // before the first alarm. Index 6 gives 86,400,000 / 3,600,000 = 24, and a cancelled
        // schedule gives 0.
        long hours = (milliseconds / AlarmManager.INTERVAL_HOUR);
        Logger.log("Alarm set to (hours): " + hours);
        // The service intent is identified by an action string equal to the service's class name,
        // and both this call and cancel use that same identity.
        Intent startIntent = new Intent(MsgNotifierService.class.getName());
        // With request code 0 and the same intent, this PendingIntent matches the one set by
        // earlier calls. FLAG_CANCEL_CURRENT replaces the old one, and cancel below removes any
        // alarm set with it.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (milliseconds > 0) {
            Calendar calendar = Calendar.getInstance();
            // The first alarm is placed that many hours ahead. After that, the system repeats it
            // roughly every interval.
            calendar.add(Calendar.HOUR, (int)hours);
            alarmManager.setInexactRepeating(
                    AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), milliseconds, pendingIntent);
        } else {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Schedules periodic message updates
     */
    private void scheduleUpdates() {
        // The first update is due two hours from now, and then roughly every two hours after that.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, 2);
        Intent startIntent = new Intent(MsgUpdaterService.class.getName());
        // This uses request code 0 and FLAG_CANCEL_CURRENT, like scheduleNotifications, but the
        // intent differs, so the two alarms don't replace each other.
        PendingIntent pendingIntent = PendingIntent.getService(
                context, 0, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Any existing update alarm is cancelled first, so calling this on each start or settings
        // change keeps a single schedule.
        alarmManager.cancel(pendingIntent);
        alarmManager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_HOUR * 2, pendingIntent);
    }

    /**
     * @see android.app.Activity#onActivityResult(int, int, Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the settings screen's result is handled. The preferences are reread because that
        // screen wrote them.
        if (requestCode == 100) {
            // This is the same preferences file and mode that loadPreferences and saveLastUpdate
            // use.
            SharedPreferences prefs = getSharedPreferences(
                    "com.lormetix.daysanecdote_preferences", Context.MODE_MULTI_PROCESS);
            // The notification time is stored as a string. The current index is the default, and
            // an empty value keeps the current index. A non-numeric value would throw from
            // parseInt.
            String notifyTime = prefs.getString(getResources()
                    .getString(R.string.notification_time_attr_key), String.valueOf(appState.notificationTimeIndex));
            if (notifyTime != null && !TextUtils.isEmpty(notifyTime)) {
                appState.notificationTimeIndex = Integer.parseInt(notifyTime);
            }

            // Font size follows the same string-to-int rule under the key "font_size".
            String textSize = prefs.getString("font_size", String.valueOf(appState.fontSizeIndex));
            if (textSize != null && !TextUtils.isEmpty(textSize)) {
                appState.fontSizeIndex = Integer.parseInt(textSize);
            }

            appState.newMsgNotification = prefs.getBoolean("new_msg_notification", appState.newMsgNotification);
            // Both alarms are set again and the font is reapplied, so the new settings take effect
            // without a restart.
            scheduleNotifications();
            scheduleUpdates();
            applyFontSize();
        }

    }

    /**
     * @see Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // The back key first closes an open drawer and does nothing else.
        if (this.drawerLayout.isDrawerOpen(this.navigationView)) {
            this.drawerLayout.closeDrawers();
            return;
        }
        // A hidden buttons bar means the categories panel is open, because only the category
        // button hides that bar.
        if (buttonsBar.getVisibility() == View.GONE) {
            // The favorites button's tag records whether the favorites panel was showing. Leaving
            // the categories panel returns to that panel, or to the pager with the category title.
            boolean isFavorite = (Boolean) this.favoritesButton.getTag();
            this.categoriesLayout.setVisibility(View.GONE);
            this.buttonsBar.setVisibility(View.VISIBLE);
            if (isFavorite) {
                this.favoriteButton.setVisibility(View.GONE);
                this.shareButton.setVisibility(View.GONE);
                this.pager.setVisibility(View.GONE);
                this.favoritesLayout.setVisibility(View.VISIBLE);
                this.titleText.setText(R.string.show_favorites);
            } else {
                this.favoritesLayout.setVisibility(View.GONE);
                this.pager.setVisibility(View.VISIBLE);
                this.favoriteButton.setVisibility(View.VISIBLE);
                this.shareButton.setVisibility(View.VISIBLE);
                this.titleText.setText(
                        (TextUtils.isEmpty(this.appState.categoryTitle) ?
                                getString(R.string.app_name) :
                                this.appState.categoryTitle)
                );
            }
            return;
        }
        // With no drawer or categories panel open, back falls through to the default, which
        // finishes the activity.
        super.onBackPressed();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // appState is the shared settings singleton, and it must be set before loadPreferences and
        // applyFontSize write into it.
        appState = AppSettings.getInstance();
        LogConfig.loggingEnabled = false;
        appState.activityStarted = true;
        // The database is obtained and opened before super.onCreate, and the tasks reach it
        // through the static field.
        database = AppDatabase.getInstance(MainActivity.this);
        database.open();
        super.onCreate(savedInstanceState);
        // Preferences must load before applyFontSize, because the font switch reads
        // appState.fontSizeIndex.
        loadPreferences();
        applyFontSize();

        // The receiver reacts only to connectivity-change broadcasts and then refreshes the ads.
        // It is registered in onResume and unregistered in onPause.
        this.connectivityFilter = new IntentFilter();
        this.connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    updateAds();
                }
            }
        };
        // The layout must be inflated before any findViewById below.
        setContentView(R.layout.main);
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        // A launch URI sets the category slug to the text after its last slash. For example,
        // "x/y/abc" gives "abc", and a URI with no slash leaves the slug as it was.
        if (data != null) {
            String uri = data.toString();
            int slashPos = uri.lastIndexOf("/");
            if (slashPos >= 0) {
                appState.categorySlug = uri.substring(slashPos + 1);
            }
            Logger.log("Action: " + action + " URI: " + uri + " Slug: " + appState.categorySlug);
        }
        // context and the message list must exist before a task starts, because doInBackground
        // clears and fills this list.
        this.context = this;
        this.messages = new ArrayList<>();
        //noinspection SpellCheckingInspection
        this.cipher = new SubstitutionCipher(
                "еёжзиабвгдйклмноцчшщъыьэюяпрстуфх",
                "jklmnopqabcdefghirstuvwxyz", (byte)0x0D);
        this.pager = findViewById(R.id.pager);
        // The adapter is created before applyFontSize's later calls test it for null, and before
        // either task binds it.
        this.pagerAdapter = new MsgPagerAdapter(getSupportFragmentManager());
        this.progressBar = findViewById(R.id.progressBar);
        // A recreated activity only reloads from the database. A new launch fetches from the
        // network first.
        if (savedInstanceState != null) {
            // execute runs onPreExecute right away, so pager and progressBar are needed above.
            // onPostExecute runs later on the main thread, after the rest of onCreate has set the
            // fragments and buttons it uses.
            reloadMessages();
        } else {
            refreshData();
        }
        // The alarm manager must be set before the two scheduling calls, which both use it.
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        scheduleNotifications();
        scheduleUpdates();
        this.buttonsBar = findViewById(R.id.buttonsBar);
        this.favoritesLayout = findViewById(R.id.layoutFavorites);
        this.categoriesLayout = findViewById(R.id.layoutCategoies);
        this.titleText = findViewById(R.id.titleText);
        // Both panels are fragments found by tag, and later code such as onPostExecute and
        // applyFontSize expects them to be non-null.
        this.favoritesFragment = (FavoritesFragment) getSupportFragmentManager().findFragmentByTag("favorites");
        this.categoriesFragment = (CategoriesFragment) getSupportFragmentManager().findFragmentByTag("categories");
        // A removal from the favorites panel is passed to clearFavorites with the message id,
        // which updates the in-memory flags and the icon.
        this.favoritesFragment.listener = new ItemFavoriteListener() {
            @Override
            public void onFavoriteChanged(long id, boolean favorite) {
                clearFavorites(id);
            }
        };
        // Each toolbar button shows its label as a centred toast on a long press, and the handler
        // consumes the event by returning true.
        this.shareButton = findViewById(R.id.btnShare);
        this.shareButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ToastHelper.showToastWithGravity(context, context.getResources().getString(R.string.btn_share), Toast.LENGTH_SHORT, Gravity.CENTER);
                return true;
            }
        });
        this.shareButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing acts on the message at currentPosition.
                shareMessage();
            }
        });
        this.categoryButton = findViewById(R.id.btnCategory);
        this.categoryButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ToastHelper.showToastWithGravity(context, context.getResources().getString(R.string.btn_category), Toast.LENGTH_SHORT, Gravity.CENTER);
                return true;
            }
        });
        this.categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening categories hides the pager, the favorites panel and the buttons bar.
                // That hidden bar is the state onBackPressed and onCategorySelected check to close
                // the panel.
                favoritesLayout.setVisibility(View.GONE);
                pager.setVisibility(View.GONE);
                buttonsBar.setVisibility(View.GONE);
                categoriesLayout.setVisibility(View.VISIBLE);
                favoriteButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                titleText.setText(R.string.btn_category);
            }
        });
        this.favoriteButton = findViewById(R.id.btnFavorite);
        this.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bounds check covers an empty list before loading finishes and any stale
                // position.
                if (currentPosition >= 0 && currentPosition < messages.size()) {
                    MsgItem item = messages.get(currentPosition);
                    // The flag is toggled: an item whose flag is not 1 is set as a favorite, and
                    // an item with flag 1 is removed.
                    setFavorite(item.id, (item.favorite != 1));
                }
            }
        });
        this.favoriteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ToastHelper.showToastWithGravity(context, context.getResources().getString(R.string.btn_favorite), Toast.LENGTH_SHORT, Gravity.CENTER);
                return true;
            }
        });
        this.favoritesButton = findViewById(R.id.btnFavorites);
        this.favoritesButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ToastHelper.showToastWithGravity(context, context.getResources().getString(R.string.show_favorites), Toast.LENGTH_SHORT, Gravity.CENTER);
                return true;
            }
        });
        // The tag starts as Boolean false, meaning the pager is showing. onBackPressed and
        // onCategorySelected unbox it, so it must be set before they can run.
        this.favoritesButton.setTag(false);
        this.favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click toggles between the pager and the favorites panel, then stores the
                // opposite flag, so each click switches the view.
                boolean isFavorites = (Boolean) view.getTag();
                if (isFavorites) {
                    favoritesLayout.setVisibility(View.GONE);
                    pager.setVisibility(View.VISIBLE);
                    favoriteButton.setVisibility(View.VISIBLE);
                    shareButton.setVisibility(View.VISIBLE);
                    categoryButton.setVisibility(View.VISIBLE);
                    titleText.setText(
                            (TextUtils.isEmpty(appState.categoryTitle) ?
                                    getString(R.string.app_name) :
                                    appState.categoryTitle)
                    );
                } else {
                    favoriteButton.setVisibility(View.GONE);
                    shareButton.setVisibility(View.GONE);
                    categoryButton.setVisibility(View.GONE);
                    pager.setVisibility(View.GONE);
                    favoritesLayout.setVisibility(View.VISIBLE);
                    titleText.setText(R.string.show_favorites);
                }
                view.setTag(!isFavorites);
            }
        });
        // Обработчик события перелистывания анекдотов
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Logger.log("onPageSelected, position = " + position);
                // The list is read only when the position is inside it, and only then does the
                // selected page become current and count a show.
                if (position >= 0 && messages.size() > position) {
                    MsgItem item = messages.get(position);
                    // A show is recorded on every selection, so swiping back to a page counts it
                    // again.
                    recordShow(item);
                    currentPosition = position;
                    updateFavoriteIcon();
                    Logger.log("From main item.mFavorite=" + (item.favorite == 1 ? "true" : "false"));
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
        // The drawer is set up last. Its listeners open dialogs, settings and the store page.
        initDrawer();
    }

    /**
     * Called when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // No cleanup happens beyond the default.
        super.onDestroy();
    }

    /**
     * Called when the hosting activity is paused
     */
    @Override
    public void onPause() {
        // The ad is paused and the receiver unregistered here, which pairs with the registration
        // and resume in onResume.
        super.onPause();
        if (this.adView != null) {
            this.adView.pause();
        }
        unregisterReceiver(this.connectivityReceiver);
    }

    /**
     * Called when the hosting activity is resumed
     */
    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered on every resume with the filter built in onCreate.
        registerReceiver(this.connectivityReceiver, this.connectivityFilter);
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Updates favorite icon
     */
    private void updateFavoriteIcon() {
        // The icon changes only for a valid current page. Otherwise the old image stays.
        if (this.messages != null && this.currentPosition >= 0 && this.messages.size() > this.currentPosition) {
            this.favoriteButton.setImageResource(
                    (this.messages.get(this.currentPosition).favorite == 1 ?
                            R.drawable.ic_favorite_like : R.drawable.ic_favorite));
        }
    }

    /**
     * Applies chosen font size
     */
    private void applyFontSize() {
        // Font-size indexes 1 to 12 give 10 + 2 × n sp; for example, 1 gives 12 and 12 gives 34.
        // Anything else falls to 16, which is also what 3, the default, gives.
        switch(appState.fontSizeIndex) {
            case 1:
                fontSize = 12; break;
            case 2:
                fontSize = 14; break;
            case 4:
                fontSize = 18; break;
            case 5:
                fontSize = 20; break;
            case 6:
                fontSize = 22; break;
            case 7:
                fontSize = 24; break;
            case 8:
                fontSize = 26; break;
            case 9:
                fontSize = 28; break;
            case 10:
                fontSize = 30; break;
            case 11:
                fontSize = 32; break;
            case 12:
                fontSize = 34; break;
            default:
                fontSize = 16; break;
        }
        // On the first call from onCreate the adapter does not exist yet, so only later calls
        // refresh the pages and both panels. By then the fragments must have been found.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
            // The favorites and categories panels rebind their adapters so their text also picks
            // up the new fontSize.
            favoritesFragment.attachAdapter();
            categoriesFragment.bindAdapter();
        }
    }

    /**
     * Shares current message with other applications
     */
    private void shareMessage() {
        // The shared text is the decrypted entry of the current page, and nothing is shared for an
        // invalid position.
        if (this.messages != null && this.currentPosition >= 0 && this.currentPosition < this.messages.size()) {
            String entry = this.messages.get(this.currentPosition).entry;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The subject is left empty, so only EXTRA_TEXT carries the message.
            intent.putExtra(Intent.EXTRA_SUBJECT, "");
            intent.putExtra(Intent.EXTRA_TEXT, entry);
            // With no app able to take a text share, the exception is ignored and nothing happens.
            try {
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_chooser)));
            } catch (ActivityNotFoundException ex) {
                /* Ignored */
            }
        }
    }

    /**
     * Loads category id by searched slug
     */
    private void loadCategoryId() {
        // A missing slug or one shorter than 3 characters means all categories, with id 0.
        if (TextUtils.isEmpty(this.appState.categorySlug) || this.appState.categorySlug.length() < 3) {
            this.appState.categoryId = 0;
            return;
        }
        // The slug is matched as a substring, and the lowest matching id wins. For example, slug
        // "abc" matches a stored slug "xabcx", and of several matches the one with the smallest
        // _id is chosen.
        BaseTable table = database.findTable("category");
        table.setOrderClause("A1._id");
        // Escape quotes so the slug stays inside the SQL string literal
        String slug = this.appState.categorySlug.replace("'", "''");
        table.setWhereClause("A1.slug LIKE '%" + slug + "%'");
        String sql = table.getQuery() + " limit 1";
        Cursor cursor = database.rawQuery(sql);
        // If no category matches, categoryId keeps its previous value.
        if (cursor.moveToFirst()) {
            // Column 0 of the table query is taken as the category id.
            this.appState.categoryId = cursor.getLong(0);
        }
        cursor.close();
    }

    /**
     * Counts jokes in the database
     */
    private long countMessages() {
        // The count stays 0 if the query returns no row.
        long count = 0;
        Cursor cursor = database.rawQuery("select count(1) from msg");
        if (cursor.moveToFirst()) {
            count = cursor.getLong(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Gets last category id
     */
    private long getLastCategoryId() {
        // Both clauses are set here, so a slug filter that loadCategoryId left through
        // findTable("category") can't narrow this query if the table object is shared.
        BaseTable table = database.findTable("category");
        table.setOrderClause("A1._id DESC"); table.setWhereClause("");
        String sql = table.getQuery() + " limit 1";
        Cursor cursor = database.rawQuery(sql);
        // An empty table gives 0, which RefreshDataTask treats as the sign to fetch categories.
        long lastId = 0;
        if (cursor.moveToFirst()) {
            lastId = cursor.getLong(0);
        }
        cursor.close();
        return lastId;
    }

    /**
     * Gets last message id
     */
    private long getLastMessageId() {
        // This returns the highest stored message id, or 0 when the table is empty.
        // RefreshDataTask passes it to both fetchers.
        BaseTable table = database.findTable("msg");
        table.setOrderClause("A1._id DESC"); table.setWhereClause("");
        String sql = table.getQuery() + " limit 1";
        Cursor cursor = database.rawQuery(sql);
        long lastId = 0;
        if (cursor.moveToFirst()) {
            lastId = cursor.getLong(0);
        }
        cursor.close();
        return lastId;
    }

    /**
     * Builds SQL query for messages of the selected category
     */
    private String buildQuery() {
        StringBuilder builder = new StringBuilder();
        // Each selected row is turned into an item by MsgItem(cursor) in both loading tasks.
        builder.append("select _id, entry, shows, grade, favorite, author, category from msg");
        // Category id 0 means all categories. Rows are sorted least-shown first, and random()
        // shuffles ties. For category 7 the query is
        // "select … from msg where category=7 order by shows, random()".
        if (appState.categoryId > 0) {
            builder.append(" where category=").append(appState.categoryId);
        }
        builder.append(" order by shows, random()");
        return builder.toString();
    }

    /**
     * Initialize and show ads
     */
    private void initAds() {
        // The ad view is set up once. Later calls return at once.
        if (this.adView != null) {
            return;
        }
        boolean isOnline = NetworkUtils.isOnline(this);
        // The view starts hidden when offline. updateAds loads an ad and shows it once the device
        // is online.
        this.adView = findViewById(R.id.adView);
        this.adView.setVisibility(isOnline ? View.VISIBLE : View.GONE);
        // Event listener for tracking
        // ad loading and navigation events
        this.adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            // Ad failed to load
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed load hides the view so no empty ad space is left.
                adView.setVisibility(View.GONE);
                super.onAdFailedToLoad(errorCode);
            }
            // Ad loaded
            @Override
            public void onAdLoaded() {
                // A loaded ad makes the view visible again, even after an earlier failure.
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
    }

    /**
     * Инициализация меню
     */
    private void initDrawer() {
        // Without a drawer in the layout, the drawer setup is skipped entirely.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer == null) {
            return;
        }
        this.drawerLayout = drawer;
        this.navigationView = findViewById(R.id.navigation_view);
        // Tapping the drag image opens the drawer from the start edge.
        findViewById(R.id.draggerImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });
        View headerView = navigationView.getHeaderView(0);
        ((TextView) headerView.findViewById(R.id.siteLink)).setMovementMethod(LinkMovementMethod.getInstance());
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // The drawer closes before any menu action runs.
                drawerLayout.closeDrawers();
                switch (menuItem.getItemId()) {
                    case R.id.action_about:
                        showAbout();
                        break;
                    case R.id.action_settings:
                        openSettings();
                        break;
                    case R.id.action_rate:
                        openAppPage();
                        break;
                    case R.id.action_exit:
                        finish();
                        break;
                    default:
                        // An unknown item returns false, so it is not shown as selected.
                        return false;
                }
                return true;
            }
        });
    }

    /**
     * Loads shared preferences
     */
    private void loadPreferences() {
        // Defaults are set first: notification index 1 (off), font index 3 (16 sp), new-message
        // notifications on and last update 0.
        SharedPreferences prefs = getSharedPreferences(
                "com.lormetix.daysanecdote_preferences", Context.MODE_MULTI_PROCESS);
        // firstLoad defaults to true, so a missing key means the app has not started before.
        appState.firstLoad = prefs.getBoolean("firstLoad", true);
        // The version code is read fresh on each start. It is written to the preferences only on
        // first load.
        appState.currentVersion = AppUtils.getVersionCode(this);
        appState.notificationTimeIndex = 1;
        appState.fontSizeIndex = 3;
        appState.newMsgNotification = true;
        appState.lastUpdate = 0;
        // On first load the defaults are written back, so the settings screen finds values under
        // the same keys and string formats that are read later.
        if (appState.firstLoad) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("firstLoad", false);
            editor.putString(getResources().getString(R.string.notification_time_attr_key),
                    String.valueOf(appState.notificationTimeIndex));
            editor.putString("font_size", String.valueOf(appState.fontSizeIndex));
            editor.putBoolean("new_msg_notification", appState.newMsgNotification);
            editor.putInt("current_version", appState.currentVersion);
            editor.putLong("last", appState.lastUpdate);
            editor.apply();
        } else {
            // On later starts each value is read with the default as fallback, and empty strings
            // keep the default.
            String notifyTime = prefs.getString(getResources()
                    .getString(R.string.notification_time_attr_key), String.valueOf(appState.notificationTimeIndex));
            if (notifyTime != null && !TextUtils.isEmpty(notifyTime)) {
                appState.notificationTimeIndex = Integer.parseInt(notifyTime);
            }
            String textSize = prefs.getString("font_size", String.valueOf(appState.fontSizeIndex));
            if (textSize != null && !TextUtils.isEmpty(textSize)) {
                appState.fontSizeIndex = Integer.parseInt(textSize);
            }
            appState.newMsgNotification = prefs.getBoolean("new_msg_notification", appState.newMsgNotification);
            // The saved update time is read only on later starts. A first run keeps 0, so the
            // first message search is bounded by time 0.
            appState.lastUpdate = prefs.getLong("last", 0);
        }
        // The timestamp is formatted only for the log.
        String dateTime = DateUtils.formatDate(DateUtils.toDate(appState.lastUpdate), "dd-MMM-yyyy HH:mm");
        Logger.log("Last Updated: " + dateTime);
    }

    /**
     * Открывает страничку приложения
     */
    private void openAppPage() {
        // The store page address is built by joining two string resources.
        Uri uri = Uri.parse(getResources().getString(R.string.apps_url) +
                getResources().getString(R.string.app_this_url));
        // Unlike shareMessage, this start is not wrapped in a try block.
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Saves last update time
     */
    private void saveLastUpdate() {
        // The current UTC time becomes both the in-memory lastUpdate and the "last" value that
        // loadPreferences reads on the next start.
        this.appState.lastUpdate = DateUtils.getUtcMillis();
        SharedPreferences.Editor editor = getSharedPreferences(
                "com.lormetix.daysanecdote_preferences", Context.MODE_MULTI_PROCESS).edit();
        editor.putLong("last", this.appState.lastUpdate);
        editor.apply();
        String dateTime = DateUtils.formatDate(DateUtils.toDate(appState.lastUpdate), "dd-MMM-yyyy HH:mm");
        Logger.log("Updated: " + dateTime);
    }

    /**
     * Updates local database from Web
     */
    public void refreshData() {
        (new RefreshDataTask(MainActivity.this)).execute();
    }

    /**
     * Reloads messages from database
     */
    public void reloadMessages() {
        (new LoadMessagesTask(MainActivity.this)).execute();
    }

    /**
     * Sets favorite flag for msg with given id
     */
    public void setFavorite(long id, boolean favorite) {
        // Ids of 0 or less are ignored, so a page whose item has no positive id can't change a
        // row.
        if (id > 0) {
            (new SetFavoriteTask(id, favorite, MainActivity.this)).execute();
        }
    }

    /**
     * Clears favorites by ID
     */
    public void clearFavorites(long id) {
        (new ClearFavoritesTask(id, MainActivity.this)).execute();
    }

    /**
     * Process category selected event
     */
    @Override
    public void onCategorySelected(CategoryItem category) {
        // The slug "vse-anekdoti" resets the selection to all categories: id 0 and an empty name,
        // so the title falls back to the app name. The list's own item is left unchanged.
        boolean all = category.slug.equalsIgnoreCase("vse-anekdoti");
        // Picking the all-messages slug gives id 0, and any other category uses its own id.
        long categoryId = all ? 0 : category.categoryId;
        // changed is false when the same category is picked again. The title and list then stay as
        // they are, and the panel just closes.
        boolean changed = (this.appState.categoryId != categoryId);
        if (changed) {
            this.appState.categoryId = categoryId;
            this.appState.categoryTitle = all ? "" : category.name;
        }
        // The categories panel closes back to whatever view the favorites tag records, as
        // onBackPressed does.
        boolean isFavorites = (Boolean) this.favoritesButton.getTag();
        this.categoriesLayout.setVisibility(View.GONE);
        this.buttonsBar.setVisibility(View.VISIBLE);
        if (isFavorites) {
            this.favoriteButton.setVisibility(View.GONE);
            this.shareButton.setVisibility(View.GONE);
            this.pager.setVisibility(View.GONE);
            this.favoritesLayout.setVisibility(View.VISIBLE);
            this.titleText.setText(R.string.show_favorites);
        } else {
            this.favoritesLayout.setVisibility(View.GONE);
            this.pager.setVisibility(View.VISIBLE);
            this.favoriteButton.setVisibility(View.VISIBLE);
            this.shareButton.setVisibility(View.VISIBLE);
            this.titleText.setText(
                    (TextUtils.isEmpty(this.appState.categoryTitle) ?
                            getString(R.string.app_name) :
                            this.appState.categoryTitle)
            );
        }
        // The list reloads only for a new category id. Because it reloads after
        // appState.categoryId has been set, buildQuery uses the new id.
        if (changed) {
            reloadMessages();
        }
    }

    /**
     * Увеличивает счетчик просмотров анекдота в дополнительном потоке
     */
    public void recordShow(MsgItem item) {
        (new RecordShowTask(item)).execute();
    }

    /**
     * Реализация задачи многопоточного подсчета показываний сообщения
     */
    private static class RecordShowTask extends AsyncTask<Void, Void, Void> {
        /**
         * Declares message item
         */
        MsgItem item;

        /**
         * Constructor
         */
        RecordShowTask(MsgItem item) {
            // The task keeps the item object itself, so it sees that item's id and shows when it
            // runs.
            super();
            this.item = item;
        }

        /**
         * @see AsyncTask#doInBackground(Object[])
         */
        @Override
        protected Void doInBackground(Void... voids) {
            // Items that are null or have an empty entry are skipped, so no row is updated for
            // them.
            if (this.item == null || this.item.isEntryEmpty()) {
                return null;
            }
            ContentValues values = new ContentValues();
            values.put("_id", String.valueOf(this.item.id));
            // The stored count becomes the item's count plus one. For example, shows 4 writes 5.
            // The in-memory item.shows is not changed, so the log below prints the count from
            // before the increment.
            values.put("shows", String.valueOf(this.item.shows + 1));
            database.updateRow("msg", values);
            Logger.log("Id: " + this.item.id + ", shows: " + this.item.shows);
            return null;
        }

    }

}
