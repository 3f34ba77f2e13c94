package com.lormetix.daysanecdote;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host: the README's start command runs it (its name
 * keeps it out of the tests). It starts MainActivity as the launcher intent does, lets its
 * loading finish, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() {
        MainActivity activity = AnecdoteTestBase.launch();
        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.titleText)).getText());
        ViewPager pager = AnecdoteTestBase.pager(activity);
        MsgPageFragment page = AnecdoteTestBase.page(activity, pager.getCurrentItem());
        if (page == null) {
            System.out.println("Page: (none)");
        } else {
            System.out.println("Page " + (pager.getCurrentItem() + 1) + " of "
                    + pager.getAdapter().getCount() + ": "
                    + AnecdoteTestBase.pageText(activity, pager.getCurrentItem()));
            System.out.println("Author: "
                    + ((TextView) page.getView().findViewById(R.id.textFooter)).getText());
        }
    }
}
