package com.lormetix.daysanecdote;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lormetix.common.SubstitutionCipher;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import jokesserver.JokesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs the app against the anecdote server stand-in, started on a free loopback port and reached
 * as the JVM's HTTP proxy, as the README's start command does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AnecdoteTestBase {
    static final File DATA_FILE = new File("stubs/jokes-server/anecdotes.xml");
    static final int ANECDOTES_IN_DATA_FILE = 12;

    /** The cipher of the stored entries, as the app builds it. */
    static final SubstitutionCipher CIPHER = new SubstitutionCipher(
            "еёжзиабвгдйклмноцчшщъыьэюяпрстуфх", "jklmnopqabcdefghirstuvwxyz", (byte) 0x0D);

    HttpServer server;
    private final TimeZone defaultZone = TimeZone.getDefault();

    @Before
    public void startServer() throws Exception {
        // The app keeps these singletons in statics, which outlive Robolectric's per-test app.
        clearStatic(AppDatabase.class, "instance");
        clearStatic(AppSettings.class, "instance");
        server = JokesServer.start(0, DATA_FILE);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        stopServerNow();
        TimeZone.setDefault(defaultZone);
    }

    void stopServerNow() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Starts MainActivity with the given intent and waits until its loading has finished. */
    static MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return activity;
    }

    /** Starts MainActivity as the launcher does. */
    static MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Runs the main looper, frames included, until the condition holds (the app's tasks run on
     * real background threads and post back to it). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the drawer's slide finish: Robolectric draws no frames, and the slide moves on
     * from the draw pass, which calls computeScroll. */
    static void settle(DrawerLayout drawer) {
        for (int frame = 0; frame < 50; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    /** The alarms scheduled now, by the action of the service that each one starts. */
    static Map<String, ShadowAlarmManager.ScheduledAlarm> alarms() {
        Map<String, ShadowAlarmManager.ScheduledAlarm> alarms = new TreeMap<>();
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getAction(), alarm);
        }
        return alarms;
    }

    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.lormetix.daysanecdote_preferences", Context.MODE_PRIVATE);
    }

    /** The pager's page fragment for the given position, or null when it has none. */
    static MsgPageFragment page(MainActivity activity, int position) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MsgPageFragment
                    && fragment.getArguments().getInt("pageNum") == position) {
                return (MsgPageFragment) fragment;
            }
        }
        return null;
    }

    /** The text that the given page shows. */
    static String pageText(MainActivity activity, int position) {
        return ((TextView) page(activity, position).getView().findViewById(R.id.textView))
                .getText().toString();
    }

    static ViewPager pager(MainActivity activity) {
        return activity.findViewById(R.id.pager);
    }

    private static SQLiteDatabase database() {
        AppDatabase database = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        if (database.database == null || !database.database.isOpen()) {
            database.open();
        }
        return database.database;
    }

    /** Changes the app's database behind its back. */
    static void exec(String sql, Object... args) {
        database().execSQL(sql, args);
    }

    /** The rows of a query on the app's database, each row's columns as strings. */
    static List<String[]> rows(String sql, String... args) {
        List<String[]> rows = new ArrayList<>();
        try (Cursor cursor = database().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                String[] row = new String[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = cursor.getString(i);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    static String value(String sql, String... args) {
        List<String[]> rows = rows(sql, args);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    /** The data file's anecdotes by id: text, author and category id. */
    static Map<Long, String[]> dataFileAnecdotes() throws Exception {
        Map<Long, String[]> anecdotes = new TreeMap<>();
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(DATA_FILE)
                .getElementsByTagName("anecdote");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element anecdote = (Element) nodes.item(i);
            anecdotes.put(Long.parseLong(anecdote.getAttribute("id")), new String[] {
                    anecdote.getTextContent().trim(), anecdote.getAttribute("author"),
                    anecdote.getAttribute("category")});
        }
        return anecdotes;
    }
}
