package com.lormetix.daysanecdote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import app.ui.animation.RevealAnimations;
import app.ui.animation.Revealable;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RevealAnimationsTest {

    /** The caller's part: a view that holds its reveal circle. */
    static class RevealView extends View implements Revealable {
        RevealInfo revealInfo;
        boolean started;
        boolean ended;

        RevealView(Context context) {
            super(context);
        }

        @Override public RevealInfo getRevealInfo() { return revealInfo; }
        @Override public void setRevealInfo(RevealInfo revealInfo) { this.revealInfo = revealInfo; }
        @Override public void onRevealStart() { started = true; }
        @Override public void onRevealEnd() { ended = true; }
    }

    private RevealView attachedView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RevealView view = new RevealView(activity);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void theAnimatorMovesTheRevealInfoToTheTargetCircleAndTellsStartAndEnd() {
        RevealView view = attachedView();
        view.revealInfo = new Revealable.RevealInfo(0f, 0f, 0f);

        Animator animator = RevealAnimations.createRevealAnimator(view, 10.5f, 20f, 30f);
        animator.addListener(RevealAnimations.createRevealListener(view));
        animator.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(view.started);
        assertTrue(view.ended);
        assertEquals(10.5f, view.revealInfo.centerX, 0f);
        assertEquals(20f, view.revealInfo.centerY, 0f);
        assertEquals(30f, view.revealInfo.radius, 0f);
    }

    @Test
    public void withoutARevealInfoThereIsNoStartRadius() {
        RevealView view = attachedView();

        assertThrows(IllegalStateException.class,
                () -> RevealAnimations.createRevealAnimator(view, 1f, 2f, 3f));
    }
}
