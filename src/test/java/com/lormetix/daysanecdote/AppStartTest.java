/*
 * Checks how MainActivity starts against the local anecdote server that the base class runs. It
 * covers the main screen's visible and hidden parts, and the first load: categories and anecdotes
 * are stored with enciphered text, an update time is saved, and the page shown raises one row's
 * show count. With the server stopped, a later start shows the stored rows and keeps the saved
 * time.
 */
package com.lormetix.daysanecdote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

public class AppStartTest extends AnecdoteTestBase {

    @Test
    public void startsAndShowsItsMainScreen() {
        MainActivity activity = launch();

        assertEquals("Day's anecdote",
                ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
        for (int id : new int[] {R.id.pager, R.id.buttonsBar, R.id.btnFavorites, R.id.btnCategory,
                R.id.btnFavorite, R.id.btnShare}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.layoutFavorites).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutCategoies).getVisibility());
    }

    @Test
    public void firstLaunchStoresTheServersAnecdotesEncipheredAndShowsThemDeciphered()
            throws Exception {
        // The base class puts back the default zone after each test, so this offset holds for this
        // test only.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        MainActivity activity = launch();

        // "last" holds the update time in epoch milliseconds; a minute of slack covers the time
        // between the app's write and this read.
        assertEquals(System.currentTimeMillis(), preferences().getLong("last", 0), 60_000);
        assertEquals("5", value("select count(*) from category"));
        assertEquals("pro-shkolu", value("select slug from category where _id=3"));
        Map<Long, String[]> expected = dataFileAnecdotes();
        List<String[]> stored = rows("select _id, entry, author, category from msg order by _id");
        assertEquals(ANECDOTES_IN_DATA_FILE, stored.size());
        for (String[] row : stored) {
            String[] anecdote = expected.get(Long.parseLong(row[0]));
            // Stored text must differ from the plain text, yet CIPHER must turn it back into
            // exactly that text.
            assertNotEquals(anecdote[0], row[1]);
            assertEquals(anecdote[0], CIPHER.decrypt(row[1]));
            assertEquals(anecdote[1], row[2]);
            assertEquals(anecdote[2], row[3]);
        }

        assertEquals(ANECDOTES_IN_DATA_FILE, pager(activity).getAdapter().getCount());
        String shown = pageText(activity, 0);
        // The show count is written on a background thread after the page appears, so poll until
        // some row reaches one before counting rows.
        waitFor(() -> "1".equals(value("select max(shows) from msg")));
        List<String[]> shownRows = rows("select _id from msg where shows=1");
        assertEquals(1, shownRows.size());
        assertEquals(expected.get(Long.parseLong(shownRows.get(0)[0]))[0], shown);
        // Only the shown row was counted, so 11 of the 12 rows keep zero.
        assertEquals(String.valueOf(ANECDOTES_IN_DATA_FILE - 1),
                value("select count(*) from msg where shows=0"));
    }

    @Test
    public void withTheServerDownItShowsWhatTheDatabaseHolds() throws Exception {
        launch();
        // The first launch fills the database, so after the stop the second launch has only the
        // stored rows.
        stopServerNow();
        // A marker time; a successful fetch on the next launch would overwrite it.
        preferences().edit().putLong("last", 1000).commit();

        MainActivity activity = launch();

        assertEquals(1000, preferences().getLong("last", 0));
        assertEquals(ANECDOTES_IN_DATA_FILE, pager(activity).getAdapter().getCount());
        boolean shownFromData = false;
        for (String[] anecdote : dataFileAnecdotes().values()) {
            // Which anecdote comes first is not fixed here, only that page 0 shows one of the data
            // file's texts.
            shownFromData |= anecdote[0].equals(pageText(activity, 0));
        }
        assertTrue(shownFromData);
    }
}
