package app.ui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

/**
 * Reveal animation creator for {@link Revealable}.
 */
public final class RevealAnimations {

    /**
     * Creates the animation that moves the reveal info of the given Revealable to the target
     * circle and, on Lollipop and above, plays a circular reveal of its view at the same time.
     *
     * @param revealable A reference to the Revealable whose targets will be animated.
     * @param centerX Center of the reveal circle, specified in pixels relative to the left
     *                boundary of the target view.
     * @param centerY Center of the reveal circle, specified in pixels relative to the top
     *                boundary of the target view.
     * @param radius Target radius of the reveal circle, specified in pixels.
     * @return The created animator.
     */
    public static Animator createRevealAnimator(Revealable revealable, float centerX,
        float centerY, float radius) {

        // The object animator of this reveal info.
        ObjectAnimator revealInfoAnimator = ObjectAnimator.ofObject(
            revealable,
            Revealable.RevealProperties.REVEAL_INFO, /* property */
            Revealable.RevealEvaluators.REVEAL_EVALUATOR, /* evaluator */
            new Revealable.RevealInfo(centerX, centerY, radius));

        // Only create and play the circular reveal animator on Lollipop and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The circular reveal starts from the radius the Revealable holds now, so it is read
            // before either animator runs. The center is cast to int for the view, e.g. 10.7
            // becomes 10, while the reveal info keeps the float.
            Revealable.RevealInfo revealInfo = revealable.getRevealInfo();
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
     * Creates a basic listener to call {@link Revealable#onRevealEnd()} and
     * {@link Revealable#onRevealStart()} on animation start and end.
     */
    public static Animator.AnimatorListener createRevealListener(final Revealable revealable) {
        // The adapter leaves cancel and repeat as no-ops; a cancelled animation still reaches
        // onAnimationEnd, so onRevealEnd runs then too.
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                revealable.onRevealEnd();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                revealable.onRevealStart();
            }
        };
    }
}
