package app.ui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

import com.google.android.material.circularreveal.CircularRevealWidget;

/**
 * Reveal animation creator for a {@link CircularRevealWidget}.
 */
public final class RevealAnimations {

    /**
     * Creates the animation that moves the reveal info of the given widget to the target
     * circle and, on Lollipop and above, plays a circular reveal of its view at the same time.
     *
     * @param revealable A reference to the widget whose targets will be animated.
     * @param centerX Center of the reveal circle, specified in pixels relative to the left
     *                boundary of the target view.
     * @param centerY Center of the reveal circle, specified in pixels relative to the top
     *                boundary of the target view.
     * @param radius Target radius of the reveal circle, specified in pixels.
     * @return The created animator.
     */
    public static Animator createRevealAnimator(CircularRevealWidget revealable, float centerX,
        float centerY, float radius) {

        // The object animator of this reveal info.
        ObjectAnimator revealInfoAnimator = ObjectAnimator.ofObject(
            revealable,
            CircularRevealWidget.CircularRevealProperty.CIRCULAR_REVEAL, /* property */
            CircularRevealWidget.CircularRevealEvaluator.CIRCULAR_REVEAL, /* evaluator */
            new CircularRevealWidget.RevealInfo(centerX, centerY, radius));

        // Only create and play the circular reveal animator on Lollipop and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The circular reveal starts from the radius the widget holds now, so it is read
            // before either animator runs. The center is cast to int for the view, e.g. 10.7
            // becomes 10, while the reveal info keeps the float.
            CircularRevealWidget.RevealInfo revealInfo = revealable.getRevealInfo();
            if (revealInfo == null) {
                // Without a current RevealInfo there is no start radius for the circular reveal.
                throw new IllegalStateException(
                    "Caller must set a non-null RevealInfo before calling this.");
            }

            // The circular reveal animator for this view
            Animator circularRevealAnim = ViewAnimationUtils.createCircularReveal(
                (View) revealable, /* view */
                (int) centerX, /* centerX */
                (int) centerY, /* centerY */
                revealInfo.radius, /* start radius */
                radius /* end radius */);

            // Callers get a single Animator either way; starting this set starts both animators at
            // once.
            AnimatorSet animatorSet = new AnimatorSet();
            // Both the reveal info and circular reveal animations should happen
            // simultaneously
            animatorSet.playTogether(revealInfoAnimator, circularRevealAnim);
            return animatorSet;
        } else {
            // Below Lollipop only the reveal info is animated; no circular reveal is created for
            // the view.
            return revealInfoAnimator;
        }
    }

    /**
     * Creates a basic listener to call {@link CircularRevealWidget#destroyCircularRevealCache()} and
     * {@link CircularRevealWidget#buildCircularRevealCache()} on animation start and end.
     */
    public static Animator.AnimatorListener createRevealListener(final CircularRevealWidget revealable) {
        // The adapter leaves cancel and repeat as no-ops; a cancelled animation still reaches
        // onAnimationEnd, so the cache is destroyed then too.
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                revealable.destroyCircularRevealCache();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                revealable.buildCircularRevealCache();
            }
        };
    }
}
