/*
 * Tests the app's background work: the boot receiver's alarms, the notifier and updater services,
 * and the ad view's handling of connectivity broadcasts. The local hour is set by swapping the
 * default time zone, which selects the day or night path. Services are created through Robolectric
 * and awaited until they stop themselves. storeUpTo fills the database through a normal launch and
 * then trims it, so the updater sees the removed anecdotes as new. Alarms, notifications and
 * preferences are read back through Robolectric shadows and the base class helpers.
 */
package com.lormetix.daysanecdote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class BackgroundJobsTest extends AnecdoteTestBase {
    /** Makes the local time of day the given hour, through the default time zone. */
    private static void localHour(int hour) {
        // The offset is the wanted hour minus the current UTC hour. Example: wanting 12 at UTC 20
        // gives -8, so GMT-08:00. Wanting 3 at UTC 20 gives -17, which is below -12, so add 24 to
        // get 7; then 20+7 = 27, which is 3 o'clock.
        int offset = hour - Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                .get(Calendar.HOUR_OF_DAY);
        offset = offset < -12 ? offset + 24 : (offset > 14 ? offset - 24 : offset);
        // %+03d always writes a sign and two digits, so -8 becomes "GMT-08:00" and 7 becomes
        // "GMT+07:00".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Builds and creates the service as Android does, and waits until it stops itself. */
    private static <T extends Service> T run(Class<T> type) {
        // Only create() is called, so the test relies on the service starting its work and its
        // stopSelf from there; waitFor fails after 30 seconds otherwise.
        T service = Robolectric.buildService(type).create().get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    /** Stores the server's anecdotes, then forgets those after the given id and the update time. */
    private static void storeUpTo(long lastId) {
        launch();
        // Rows above lastId are dropped so the updater fetches them again as new. Resetting "last"
        // to 0 lets later checks tell whether the updater saved a new time.
        exec("delete from msg where _id > ?", lastId);
        preferences().edit().putLong("last", 0).commit();
    }

    @Test
    public void onBootItSchedulesTheNotifierAtTheChosenIntervalAndTheUpdater() {
        // "notify" is a choice index, not hours: "3" gives a two-hour interval, while "1"
        // schedules no notifier, as the checks below show.
        preferences().edit().putString("notify", "3").commit();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered through the main looper, so poll until both alarms exist;
        // alarms() keys them by their intents' actions, here the service class names.
        waitFor(() -> alarms().size() == 2);

        assertEquals(2 * AlarmManager.INTERVAL_HOUR,
                alarms().get(MsgNotifierService.class.getName()).getIntervalMs());
        assertEquals(2 * AlarmManager.INTERVAL_HOUR,
                alarms().get(MsgUpdaterService.class.getName()).getIntervalMs());

        preferences().edit().putString("notify", "1").commit();
        // Calling onReceive directly runs it at once, with no wait. The updater keeps its fixed
        // two-hour interval whatever "notify" holds.
        new BootReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(alarms().get(MsgNotifierService.class.getName()));
        assertEquals(2 * AlarmManager.INTERVAL_HOUR,
                alarms().get(MsgUpdaterService.class.getName()).getIntervalMs());
    }

    @Test
    public void anyOtherBroadcastSchedulesNothing() {
        // A broadcast other than boot completion must leave the alarm list empty.
        new BootReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(Intent.ACTION_TIME_CHANGED));

        assertTrue(alarms().isEmpty());
    }

    @Test
    public void theNotifierPostsItsReminderInTheDaytimeAndStops() {
        // Noon counts as daytime and 3 o'clock as night; the exact bounds are not tested.
        localHour(12);

        run(MsgNotifierService.class);

        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Time to read an anecdote!", text(notification));
        assertEquals(R.drawable.ic_stat_joker_white, notification.getSmallIcon().getResId());
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theNotifierIsSilentAtNightAndStops() {
        localHour(3);

        run(MsgNotifierService.class);

        assertTrue(notifications().isEmpty());
    }

    @Test
    public void theUpdaterStoresNewAnecdotesEncipheredTellsOfThemAndSavesTheTime()
            throws Exception {
        // The rows with ids above 8 are dropped, so the updater must bring back the rest of the
        // 12.
        storeUpTo(8);
        localHour(12);

        run(MsgUpdaterService.class);

        Map<Long, String[]> expected = dataFileAnecdotes();
        for (String[] row : rows("select _id, entry, author, category from msg where _id > 8")) {
            String[] anecdote = expected.get(Long.parseLong(row[0]));
            assertEquals(anecdote[0], CIPHER.decrypt(row[1]));
            assertEquals(anecdote[1], row[2]);
            assertEquals(anecdote[2], row[3]);
        }
        assertEquals("12", value("select count(*) from msg"));
        assertEquals(1, notifications().size());
        assertEquals("New anecdotes are available", text(notifications().get(0)));
        // The updater saves its time once it has fetched, within the same minute of slack.
        assertEquals(System.currentTimeMillis(), preferences().getLong("last", 0), 60_000);
    }

    @Test
    public void theNewsNeedsTheDaytimeAndTheSetting() {
        storeUpTo(8);
        localHour(3);
        // At night the updater still stores the new rows but posts nothing.
        run(MsgUpdaterService.class);
        assertEquals("12", value("select count(*) from msg"));
        assertTrue(notifications().isEmpty());

        exec("delete from msg where _id > 8");
        localHour(12);
        // In daytime with "new_msg_notification" off, the rows arrive again with no notification,
        // so the news needs both conditions.
        preferences().edit().putBoolean("new_msg_notification", false).commit();
        run(MsgUpdaterService.class);
        assertEquals("12", value("select count(*) from msg"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void theUpdaterRefreshesAnecdotesItHasKeepingShowsGradeAndMarkWithoutNews()
            throws Exception {
        storeUpTo(12);
        // Distinct values on anecdote 3 make it visible whether the refresh keeps them.
        exec("update msg set shows = 7, grade = 4, favorite = 1 where _id = 3");
        localHour(12);
        stopServerNow();
        // A server that sends back an anecdote the app already holds, with new text.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("<items><item id=\"3\"><entry>Новый текст</entry><author>Аня</author>"
                    + "<category>4</category></item></items>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        run(MsgUpdaterService.class);

        String[] row = rows("select entry, author, shows, grade, favorite from msg where _id = 3")
                .get(0);
        assertEquals("Новый текст", CIPHER.decrypt(row[0]));
        assertEquals("Аня", row[1]);
        // The text and author are replaced, but shows, grade and favorite survive. With nothing
        // new, the count stays 12 and no news is posted.
        assertEquals(List.of("7", "4", "1"), List.of(row[2], row[3], row[4]));
        assertEquals("12", value("select count(*) from msg"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void withTheServerDownTheUpdaterKeepsTheTimeAndStops() {
        storeUpTo(8);
        stopServerNow();

        run(MsgUpdaterService.class);

        assertEquals("8", value("select count(*) from msg"));
        // The default -1 tells a missing key from the 0 that storeUpTo wrote; 0 means the time was
        // kept.
        assertEquals(0, preferences().getLong("last", -1));
    }

    @Test
    public void theAdViewIsSetUpByAConnectivityBroadcastAndAsksForAnAdOnlyOnline() {
        MainActivity activity = launch();
        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        PublisherAdView adView = activity.findViewById(R.id.adView);

        // A null active network means offline. The test expects the app's listener to be set once
        // this broadcast is handled, with the view still GONE.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> adListener(adView) != null);
        assertEquals(View.GONE, adView.getVisibility());

        // Watch the requests: the app's own listener still answers them.
        AdListener appListener = adListener(adView);
        // One-element arrays let the anonymous listener below change these counters.
        int[] requests = {0};
        int[] visibilityAtRequest = {-1};
        // Each ad request ends in onAdFailedToLoad here. The wrapper counts the request and notes
        // the view's visibility at that moment before handing the call on.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                requests[0]++;
                visibilityAtRequest[0] = adView.getVisibility();
                appListener.onAdFailedToLoad(errorCode);
            }
        });

        // With a connected Wi-Fi network the app is online, shows the view and then asks for an
        // ad.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> requests[0] == 1);
        assertEquals(View.VISIBLE, visibilityAtRequest[0]);
        // After the failure has been passed on, the view must be hidden again.
        assertEquals(View.GONE, adView.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // idle() delivers the broadcast; the count stays one, so the app asks for nothing while
        // offline.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, requests[0]);
        assertFalse(adView.getVisibility() == View.VISIBLE);
    }

    /** The listener that the app gave the ad view. */
    private static AdListener adListener(PublisherAdView adView) {
        try {
            // Reads the view's private field by reflection; any reflection failure becomes an
            // AssertionError so the test fails.
            Field field = PublisherAdView.class.getDeclaredField("adListener");
            field.setAccessible(true);
            return (AdListener) field.get(adView);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
