package app.ui.animation;

import android.animation.TypeEvaluator;
import android.util.Property;

/**
 * A view that can be revealed by {@link RevealAnimations}: it holds the current reveal circle and
 * is told when the reveal starts and ends.
 */
public interface Revealable {

    /**
     * The reveal circle: its center, in pixels relative to the view, and its radius.
     */
    class RevealInfo {
        public final float centerX;
        public final float centerY;
        public final float radius;

        public RevealInfo(float centerX, float centerY, float radius) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
        }
    }

    /**
     * The properties that an animator can drive on a Revealable.
     */
    final class RevealProperties {
        public static final Property<Revealable, RevealInfo> REVEAL_INFO =
            new Property<Revealable, RevealInfo>(RevealInfo.class, "revealInfo") {
                @Override
                public RevealInfo get(Revealable revealable) {
                    return revealable.getRevealInfo();
                }

                @Override
                public void set(Revealable revealable, RevealInfo revealInfo) {
                    revealable.setRevealInfo(revealInfo);
                }
            };
    }

    /**
     * The evaluators that interpolate reveal values.
     */
    final class RevealEvaluators {
        /**
         * Moves the center and the radius linearly from the start circle to the end circle.
         */
        public static final TypeEvaluator<RevealInfo> REVEAL_EVALUATOR =
            new TypeEvaluator<RevealInfo>() {
                @Override
                public RevealInfo evaluate(float fraction, RevealInfo start, RevealInfo end) {
                    return new RevealInfo(
                        start.centerX + (end.centerX - start.centerX) * fraction,
                        start.centerY + (end.centerY - start.centerY) * fraction,
                        start.radius + (end.radius - start.radius) * fraction);
                }
            };
    }

    RevealInfo getRevealInfo();

    void setRevealInfo(RevealInfo revealInfo);

    void onRevealStart();

    void onRevealEnd();
}
