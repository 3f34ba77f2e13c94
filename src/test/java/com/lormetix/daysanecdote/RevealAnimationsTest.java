/*
 * Robolectric tests of RevealAnimations against a Material circular-reveal layout, whose subclass
 * records when its reveal cache is built and destroyed. Each test attaches that view to a real
 * activity. One test runs the created animator with the created listener on the main looper and
 * checks the final reveal circle. The other checks that creating an animator fails when the view
 * has no reveal info.
 */
package com.lormetix.daysanecdote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import app.ui.animation.RevealAnimations;
import com.google.android.material.circularreveal.CircularRevealFrameLayout;
import com.google.android.material.circularreveal.CircularRevealWidget;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RevealAnimationsTest {

    /** Material's reveal layout, noting when its cache is built and destroyed. */
    static class RevealView extends CircularRevealFrameLayout {
        /**
         * These flags are set by the overrides below, so the test can see whether the listener
         * reached start and end.
         */
        boolean started;
        boolean ended;

        RevealView(Context context) {
            super(context);
        }

        @Override public void buildCircularRevealCache() { started = true; super.buildCircularRevealCache(); }
        @Override public void destroyCircularRevealCache() { ended = true; super.destroyCircularRevealCache(); }
    }

    private RevealView attachedView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RevealView view = new RevealView(activity);
        activity.setContentView(view);
        // Idling the main looper lets the activity attach and lay out the view before any
        // animation.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void theAnimatorMovesTheRevealInfoToTheTargetCircleAndTellsStartAndEnd() {
        RevealView view = attachedView();
        // A zero circle gives the animator a starting radius; the other test shows that creation
        // throws without one.
        view.setRevealInfo(new CircularRevealWidget.RevealInfo(0f, 0f, 0f));

        Animator animator = RevealAnimations.createRevealAnimator(view, 10.5f, 20f, 30f);
        animator.addListener(RevealAnimations.createRevealListener(view));
        animator.start();
        // Two seconds of looper time are given for the animator to run through to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The listener built the cache at start and destroyed it at end.
        assertTrue(view.started);
        assertTrue(view.ended);
        CircularRevealWidget.RevealInfo revealInfo = view.getRevealInfo();
        assertEquals(10.5f, revealInfo.centerX, 0f);
        assertEquals(20f, revealInfo.centerY, 0f);
        assertEquals(30f, revealInfo.radius, 0f);
    }

    @Test
    public void withoutARevealInfoThereIsNoStartRadius() {
        RevealView view = attachedView();

        assertThrows(IllegalStateException.class,
                () -> RevealAnimations.createRevealAnimator(view, 1f, 2f, 3f));
    }
}
