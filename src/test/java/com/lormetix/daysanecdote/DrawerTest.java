/*
 * Tests the navigation drawer and the screens it opens: the four menu items, the about dialog with
 * its buttons, the settings screen, and the rate and exit items. It also checks that settings take
 * effect when MainActivity receives the result, and the tables that map "notify" to alarm
 * intervals and "font_size" to text sizes. choose taps the drawer handle and settles the slide
 * both ways. dialog and viewed read back the fragment or the intent that the app produced.
 */
package com.lormetix.daysanecdote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

public class DrawerTest extends AnecdoteTestBase {
    private static final String STORE_PAGE =
            "https://play.google.com/store/apps/details?id=com.lormetix.daysanecdote";

    /** Opens the drawer from its handle and picks the item, as a user taps it. */
    private static void choose(MainActivity activity, int itemId) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        // Tapping the handle must open the drawer. settle runs the slide to its end so
        // isDrawerOpen reports the final state, and picking an item must close the drawer again.
        activity.findViewById(R.id.draggerImage).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(navigation));
        navigation.getMenu().performIdentifierAction(itemId, 0);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(navigation));
    }

    private static Dialog dialog(MainActivity activity, String tag) {
        // A dialog fragment is added by a transaction that runs later, so poll by its tag until it
        // exists.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag))
                .getDialog();
    }

    private static String viewed(MainActivity activity) {
        // getNextStartedActivity removes the intent it returns, so each call reads the activity
        // started by one click.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void theDrawerListsAboutSettingsRateAndExit() {
        MainActivity activity = launch();
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();

        assertEquals(4, menu.size());
        assertEquals("About", menu.getItem(0).getTitle().toString());
        assertEquals("Settings", menu.getItem(1).getTitle().toString());
        assertEquals("Rate", menu.getItem(2).getTitle().toString());
        assertEquals("Exit", menu.getItem(3).getTitle().toString());
    }

    @Test
    public void aboutShowsVersionAndCountAndOpensRatingLicencesAndPolicy() {
        MainActivity activity = launch();

        choose(activity, R.id.action_about);
        Dialog about = dialog(activity, "about");

        assertEquals("1.0", ((TextView) about.findViewById(R.id.versionEditText)).getText().toString());
        // 12 is the number of anecdotes stored from the data file.
        assertEquals("12",
                ((TextView) about.findViewById(R.id.numAnecdotesEditText)).getText().toString());
        about.findViewById(R.id.rateBtn).performClick();
        assertEquals(STORE_PAGE, viewed(activity));
        about.findViewById(R.id.btnPolicy).performClick();
        assertEquals("http://apps.example/privacy_policy.html", viewed(activity));
        about.findViewById(R.id.btnLibs).performClick();
        // The licences dialog's WebView is found by searching its window's view tree.
        WebView licences = webView(dialog(activity, "licences").getWindow().getDecorView());
        assertEquals("file:///android_asset/licenses.html", shadowOf(licences).getLastLoadedUrl());
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // Depth-first search in child order: it returns the first WebView found, or null when a
        // branch has none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void settingsShowTheChosenEntriesAndTheirChangesApplyOnReturn() {
        MainActivity activity = launch();
        choose(activity, R.id.action_settings);
        // Robolectric only records the start, so the test builds SettingsActivity itself from the
        // recorded intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());

        SettingsActivity settings =
                Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentByTag("Settings");
        ListPreference notify = fragment.findPreference("notify");
        ListPreference fontSize = fragment.findPreference("font_size");
        // Before any choice, the summaries show the defaults: no notifier and 16 sp.
        assertEquals("Off", notify.getSummary().toString());
        assertEquals("16 sp", fontSize.getSummary().toString());
        pick(notify, "4");
        pick(fontSize, "12");
        assertEquals("Every 4 hours", notify.getSummary().toString());
        // Choice "12" gives 10 + 2 * 12 = 34 sp.
        assertEquals("34 sp", fontSize.getSummary().toString());
        ActionBar actionBar = settings.getSupportActionBar();
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(settings.isFinishing());

        // Even a cancelled result with no data makes MainActivity reread the preferences and
        // reschedule.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);

        assertEquals(4 * AlarmManager.INTERVAL_HOUR,
                alarms().get(MsgNotifierService.class.getName()).getIntervalMs());
        assertEquals(2 * AlarmManager.INTERVAL_HOUR,
                alarms().get(MsgUpdaterService.class.getName()).getIntervalMs());
        // Poll until page 0 exists again before reading its size.
        waitFor(() -> page(activity, 0) != null);
        assertEquals(34f, ((TextView) page(activity, 0).getView().findViewById(R.id.textView))
                .getTextSize(), 0f);
    }

    /** A choice in the list's dialog, as the dialog makes it. */
    private static void pick(ListPreference preference, String value) {
        // Like the list dialog, the value is stored only if the change listener accepts it.
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
    }

    @Test
    public void backClosesTheSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.onBackPressed();

        assertTrue(settings.isFinishing());
    }

    @Test
    public void theIntervalAndFontSizeMappingsApplyOnReturnFromSettings() {
        MainActivity activity = launch();
        // Intervals in hours by notify - 1: choice 1 means no alarm, and choices 2 to 6 give 1, 2,
        // 4, 6 and 24 hours.
        long[] intervals = {0, 1, 2, 4, 6, 24};
        for (int notify = 1; notify <= 6; notify++) {
            preferences().edit().putString("notify", String.valueOf(notify)).commit();
            // Each simulated return from settings makes the app apply the current preferences
            // again.
            activity.onActivityResult(100, Activity.RESULT_CANCELED, null);
            ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(MsgNotifierService.class.getName());
            if (intervals[notify - 1] == 0) {
                assertNull(alarm);
            } else {
                assertEquals(intervals[notify - 1] * AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
            }
        }
        for (int size = 0; size <= 13; size++) {
            preferences().edit().putString("font_size", String.valueOf(size)).commit();
            activity.onActivityResult(100, Activity.RESULT_CANCELED, null);
            // Choices 1 to 12 give 10 + 2n sp (1 gives 12, 12 gives 34); 0 and 13 fall back to 16.
            // fontSize is static, so it is read straight from the class.
            float expected = (size >= 1 && size <= 12) ? 10 + 2 * size : 16;
            assertEquals(expected, MainActivity.fontSize, 0f);
        }
    }

    @Test
    public void rateOpensTheStorePageAndExitFinishes() {
        MainActivity activity = launch();

        choose(activity, R.id.action_rate);
        assertEquals(STORE_PAGE, viewed(activity));

        choose(activity, R.id.action_exit);
        // Exit must finish the activity.
        assertTrue(activity.isFinishing());
    }
}
