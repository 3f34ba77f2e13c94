/*
 * Robolectric tests of the main screen that drive it by clicks, back presses, intents and activity
 * results, then check the pager, buttons, toasts, shared intents, lists and database rows. Most
 * tests fill the database with one launch, rewrite rows with SQL and then launch again, so the
 * pager order, favorite marks and grades that the second launch loads are known in advance. The
 * static helpers read state back through views, Robolectric shadows and the pager's adapter.
 * Several helpers wait on a condition because lists and database values are checked only after
 * they change following a click. Anecdote texts are compared by id with the texts in the data
 * file.
 */
package com.lormetix.daysanecdote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.android.internal.view.menu.MenuItemImpl;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AnecdoteTestBase {

    /** The anecdote at the given position, from the pager's own adapter. */
    private static MsgItem item(MainActivity activity, int position) {
        // The anecdote is read under the key "msg" from the arguments of the fragment that getItem
        // gives for that position.
        return ((FragmentStatePagerAdapter) pager(activity).getAdapter()).getItem(position)
                .getArguments().getParcelable("msg");
    }

    private static int iconOf(MainActivity activity, int buttonId) {
        // Robolectric's drawable shadow remembers which resource the drawable was made from, so
        // the button's icon is compared as an R.drawable id rather than by its pixels.
        return shadowOf(((ImageButton) activity.findViewById(buttonId)).getDrawable())
                .getCreatedFromResId();
    }

    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.titleText)).getText().toString();
    }

    private static ListView list(MainActivity activity, int layoutId) {
        // The list is looked up inside the given layout because the favorites layout and the
        // category layout each hold a list under the same android.R.id.list id.
        return activity.findViewById(layoutId).findViewById(android.R.id.list);
    }

    /** The list's rows once it has laid them out: the text of each row's given view. */
    private static String[] rowTexts(ListView list, int textId) {
        // Reading starts only once every adapter item has a child view. Rows are then taken by
        // child index, so the array follows the list's display order.
        waitFor(() -> list.getChildCount() == list.getCount());
        String[] texts = new String[list.getChildCount()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = ((TextView) list.getChildAt(i).findViewById(textId)).getText().toString();
        }
        return texts;
    }

    private static void clickRow(ListView list, int position) {
        // The row's view must exist before it is passed to performItemClick, which gets the same
        // view, position and id that a tap on that row would give.
        waitFor(() -> list.getChildCount() > position);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    private static void clickPopupItem(int index) {
        // Only the most recently shown popup is used, so this must follow the click that opened
        // it.
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        ((MenuItemImpl) menu.getItem(index)).invoke();
    }

    private static String toastText() {
        // The text is read from the textToast view inside the toast's own layout, not from a plain
        // toast message.
        Toast toast = ShadowToast.getLatestToast();
        return ((TextView) toast.getView().findViewById(R.id.textToast)).getText().toString();
    }

    private static String sharedText(MainActivity activity) {
        // Each call takes the next started activity off Robolectric's queue, so two shares in one
        // test are checked in order. The chooser must wrap a plain-text ACTION_SEND, and its
        // EXTRA_TEXT is returned.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Fills the database from the server, then leaves every anecdote shown ten times but one. */
    private static void storeWithLeastShown(long leastShownId) {
        launch();
        // The first test shows that launch counts the first page's show. Waiting until some show
        // count reaches 1 therefore makes the reset below come after that count.
        waitFor(() -> "1".equals(value("select max(shows) from msg")));
        // With one anecdote at 0 shows and every other at 10, the next launch puts that one on the
        // first page; the exec argument fills the ? placeholder.
        exec("update msg set shows = case when _id = ? then 0 else 10 end", leastShownId);
    }

    /** Starts on anecdote 3, which is a favorite of grade 2 beside anecdote 5, of grade 7. */
    private static MainActivity launchWithFavorites() {
        storeWithLeastShown(3);
        // Anecdote 5 gets grade 7 and anecdote 3 gets grade 2, and the favorites view is expected
        // to list 5 above 3.
        exec("update msg set favorite = 1, grade = case when _id = 5 then 7 else 2 end "
                + "where _id in (3, 5)");
        return launch();
    }

    @Test
    public void swipingToAPageCountsItsShowAndSetsItsFavoriteIcon() {
        storeWithLeastShown(3);
        // Anecdote 9 now sits between 3 (0 shows) and the rest (10 shows), so it lands on page 1,
        // and its favorite mark shows once that page is current.
        exec("update msg set favorite = 1, shows = 5 where _id = 9");
        MainActivity activity = launch();
        assertEquals(3, item(activity, 0).id);
        assertEquals(9, item(activity, 1).id);
        // Page 0 is anecdote 3, which is not a favorite here, so the plain icon shows.
        assertEquals(R.drawable.ic_favorite, iconOf(activity, R.id.btnFavorite));

        pager(activity).setCurrentItem(1);
        // Moving to page 1 raises anecdote 9's shows from 5 to 6.
        waitFor(() -> "6".equals(value("select shows from msg where _id = 9")));

        assertEquals(R.drawable.ic_favorite_like, iconOf(activity, R.id.btnFavorite));
        // Anecdote 3 keeps the single show counted at launch, and leaving its page adds none.
        assertEquals("1", value("select shows from msg where _id = 3"));
    }

    @Test
    public void theNextLoadPutsTheLeastShownFirst() throws Exception {
        storeWithLeastShown(7);

        MainActivity activity = launch();

        // Index 0 of a data file entry is the anecdote's text, and it must match the first page's
        // text.
        assertEquals(dataFileAnecdotes().get(7L)[0], pageText(activity, 0));
    }

    @Test
    public void theFavoriteButtonTogglesTheMarkBothWays() {
        MainActivity activity = launch();
        // The id is taken before clicking, so both waits look at the same anecdote row.
        long id = item(activity, 0).id;
        ListView favorites = list(activity, R.id.layoutFavorites);

        activity.findViewById(R.id.btnFavorite).performClick();
        waitFor(() -> "1".equals(value("select favorite from msg where _id = ?", "" + id)));
        // The favorites list picks up the change without being reopened.
        waitFor(() -> favorites.getCount() == 1);
        assertEquals("Added to favorites", toastText());
        assertEquals(R.drawable.ic_favorite_like, iconOf(activity, R.id.btnFavorite));

        // A second click on the same page undoes the mark, showing the opposite toast and the
        // plain icon.
        activity.findViewById(R.id.btnFavorite).performClick();
        waitFor(() -> "0".equals(value("select favorite from msg where _id = ?", "" + id)));
        waitFor(() -> favorites.getCount() == 0);
        assertEquals("Removed from favorites", toastText());
        assertEquals(R.drawable.ic_favorite, iconOf(activity, R.id.btnFavorite));
    }

    @Test
    public void shareSendsTheCurrentAnecdoteDeciphered() {
        MainActivity activity = launch();

        activity.findViewById(R.id.btnShare).performClick();

        // What is shared must equal the text that the first page displays.
        assertEquals(pageText(activity, 0), sharedText(activity));
    }

    @Test
    public void longPressShowsTheButtonsNameAsACentredToast() {
        MainActivity activity = launch();
        // The two arrays run in parallel. Each button's long press must report itself handled and
        // leave a centred toast carrying the name at the same index.
        int[] buttons = {R.id.btnShare, R.id.btnCategory, R.id.btnFavorite, R.id.btnFavorites};
        String[] names = {"Share", "Categories", "Favorite", "Favorites"};

        for (int i = 0; i < buttons.length; i++) {
            assertTrue(activity.findViewById(buttons[i]).performLongClick());
            assertEquals(names[i], toastText());
            assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
        }
    }

    @Test
    public void theFavoritesViewListsFavoritesByGradeAndSwitchesBack() throws Exception {
        MainActivity activity = launchWithFavorites();

        // Pressed once, this button opens the favorites view; pressed again, it returns to the
        // pager.
        activity.findViewById(R.id.btnFavorites).performClick();

        assertEquals("Favorites", title(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());
        // The favorite button for the current page hides along with the pager.
        assertEquals(View.GONE, activity.findViewById(R.id.btnFavorite).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutFavorites).getVisibility());
        String[] rows = rowTexts(list(activity, R.id.layoutFavorites), R.id.msgEntry);
        assertEquals(2, rows.length);
        // Anecdote 5 (grade 7) comes before anecdote 3 (grade 2).
        assertEquals(dataFileAnecdotes().get(5L)[0], rows[0]);
        assertEquals(dataFileAnecdotes().get(3L)[0], rows[1]);

        // The second press brings back the pager and its default title.
        activity.findViewById(R.id.btnFavorites).performClick();

        assertEquals("Day's anecdote", title(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutFavorites).getVisibility());
    }

    @Test
    public void aFavoritesRowOffersShareRemoveAndRemoveAll() throws Exception {
        MainActivity activity = launchWithFavorites();
        // The first page is anecdote 3, a favorite, so its icon shows the mark before anything is
        // removed.
        assertEquals(R.drawable.ic_favorite_like, iconOf(activity, R.id.btnFavorite));
        activity.findViewById(R.id.btnFavorites).performClick();
        ListView favorites = list(activity, R.id.layoutFavorites);

        // Row 0 is anecdote 5, the higher grade, and its popup offers Share, Remove and Remove all
        // in that order.
        clickRow(favorites, 0);
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertEquals("Share", menu.getItem(0).getTitle().toString());
        assertEquals("Remove", menu.getItem(1).getTitle().toString());
        assertEquals("Remove all", menu.getItem(2).getTitle().toString());
        clickPopupItem(0);
        assertEquals(dataFileAnecdotes().get(5L)[0], sharedText(activity));

        // Row 1 is anecdote 3, the page currently shown, so removing it also brings back the plain
        // icon on the pager's favorite button.
        clickRow(favorites, 1);
        clickPopupItem(1);
        assertEquals("0", value("select favorite from msg where _id = 3"));
        waitFor(() -> favorites.getCount() == 1);
        waitFor(() -> iconOf(activity, R.id.btnFavorite) == R.drawable.ic_favorite);
        // Only anecdote 5 is left, now on row 0.
        assertEquals(dataFileAnecdotes().get(5L)[0], rowTexts(favorites, R.id.msgEntry)[0]);

        clickRow(favorites, 0);
        // Remove all, reached here from row 0, clears every favorite in the table, and the list's
        // empty view then shows its message.
        clickPopupItem(2);
        waitFor(() -> favorites.getCount() == 0);
        assertEquals("0", value("select count(*) from msg where favorite = 1"));
        assertEquals(View.VISIBLE, favorites.getEmptyView().getVisibility());
        assertEquals("Nothing here yet", ((TextView) favorites.getEmptyView()).getText().toString());
    }

    @Test
    public void aCategoryFromTheListFiltersThePagerAndNamesTheTitle() {
        MainActivity activity = launch();

        activity.findViewById(R.id.btnCategory).performClick();

        assertEquals("Categories", title(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.buttonsBar).getVisibility());
        // Four rows are expected: the all-anecdotes row first, then the categories by name.
        ListView categories = list(activity, R.id.layoutCategoies);
        String[] names = rowTexts(categories, R.id.categoryName);
        assertEquals(List.of("Все анекдоты", "Про животных", "Про работу", "Про школу"),
                List.of(names));

        // Row 2 is "Про работу". The pager is rebuilt with the three anecdotes of category 4, and
        // the title takes the category's name.
        clickRow(categories, 2);
        // The null check keeps the condition from failing while no adapter is set.
        waitFor(() -> pager(activity).getAdapter() != null
                && pager(activity).getAdapter().getCount() == 3);
        assertEquals("Про работу", title(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
        for (int i = 0; i < 3; i++) {
            assertEquals(4, item(activity, i).category);
        }

        activity.findViewById(R.id.btnCategory).performClick();
        assertEquals("Все анекдоты", rowTexts(categories, R.id.categoryName)[0]);
        // Row 0 brings back the whole set, and the title returns to the default rather than taking
        // the row's name.
        clickRow(categories, 0);
        waitFor(() -> pager(activity).getAdapter() != null
                && pager(activity).getAdapter().getCount() == ANECDOTES_IN_DATA_FILE);
        assertEquals("Day's anecdote", title(activity));
    }

    @Test
    public void pickingAllAnecdotesKeepsTheFirstRowsNameAfterReturnFromSettings() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btnCategory).performClick();
        ListView categories = list(activity, R.id.layoutCategoies);
        clickRow(categories, 0);

        // Request code 100 with RESULT_CANCELED and no data is what the test name calls a return
        // from settings; the title and the first row's name must survive it.
        activity.onActivityResult(100, android.app.Activity.RESULT_CANCELED, null);

        assertEquals("Day's anecdote", title(activity));
        activity.findViewById(R.id.btnCategory).performClick();
        assertEquals("Все анекдоты", rowTexts(categories, R.id.categoryName)[0]);
    }

    @Test
    public void backClosesTheCategoryListAndFirstTheDrawer() {
        MainActivity activity = launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

        activity.findViewById(R.id.btnCategory).performClick();
        // With the category list open, back closes it and brings back the pager, the buttons bar
        // and the default title.
        activity.onBackPressed();

        assertEquals(View.GONE, activity.findViewById(R.id.layoutCategoies).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonsBar).getVisibility());
        assertEquals("Day's anecdote", title(activity));

        // The dragger image opens the drawer, and each check of its state comes after
        // settle(drawer).
        activity.findViewById(R.id.draggerImage).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(activity.findViewById(R.id.navigation_view)));
        // Back now closes the drawer and does not finish the activity.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(activity.findViewById(R.id.navigation_view)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aCategoryLinkOpensTheAppOnThatCategory() {
        // A view intent on a /cat/ link with a slug opens with the pager filtered to that slug's
        // category: four anecdotes, all of category 5.
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://jokes-server.example/cat/pro-zhivotnyh"))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class));

        assertEquals(4, pager(activity).getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(5, item(activity, i).category);
        }
    }

    @Test
    public void pagesFavoritesAndCategoriesTakeTheChosenFontSize() {
        storeWithLeastShown(3);
        exec("update msg set favorite = 1 where _id = 3");
        // The preference is stored as a string. With "12", the expected size is 34, checked on the
        // static fontSize and on each view's text size.
        preferences().edit().putString("font_size", "12").commit();
        MainActivity activity = launch();

        assertEquals(34f, MainActivity.fontSize, 0f);
        assertEquals(34f, ((TextView) page(activity, 0).getView().findViewById(R.id.textView))
                .getTextSize(), 0f);
        activity.findViewById(R.id.btnFavorites).performClick();
        ListView favorites = list(activity, R.id.layoutFavorites);
        // Anecdote 3 is the only favorite, so one row is awaited.
        waitFor(() -> favorites.getChildCount() == 1);
        assertEquals(34f, ((TextView) favorites.getChildAt(0).findViewById(R.id.msgEntry))
                .getTextSize(), 0f);
        // Favorites is closed first, then the categories are opened, so the category rows are
        // checked in their own list.
        activity.findViewById(R.id.btnFavorites).performClick();
        activity.findViewById(R.id.btnCategory).performClick();
        ListView categories = list(activity, R.id.layoutCategoies);
        waitFor(() -> categories.getChildCount() > 0);
        assertEquals(34f, ((TextView) categories.getChildAt(0).findViewById(R.id.categoryName))
                .getTextSize(), 0f);
    }

    @Test
    public void theCategoryListPutsAllFirstThenUsedCategoriesByNameWithoutTheTopRated() {
        launch();
        // The all-anecdotes category is renamed to a name that sorts after the others, yet it must
        // stay first.
        exec("update category set name = 'Я все' where slug = 'vse-anekdoti'");
        // This category has no anecdotes, and it must not appear in the result.
        exec("insert into category (_id, name, slug) values (6, 'Про спорт', 'pro-sport')");
        AppDatabase database = AppDatabase.getInstance(RuntimeEnvironment.getApplication());

        // loadCategories is called directly on the table, without the UI, and the list's string
        // form is compared.
        List<CategoryItem> categories =
                ((CategoryTable) database.findTable("category")).loadCategories(database);

        assertEquals("[Я все, Про животных, Про работу, Про школу]", categories.toString());
    }
}
