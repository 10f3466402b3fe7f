/*
 * Runs a two-stage card flip. First the old view rotates from 0 to 90 degrees about the
 * container's vertical centre line. When that ends, a posted runnable hides the old view, shows
 * the new one and rotates it from -90 to 0. Both stages use FlipAnimation, which builds a
 * perspective matrix from the parent's size, and the caller's listener is attached only to the
 * second stage.
 */
package app.imaging;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

/**
 * Card flip between two views that fill the same container.
 */
public class FlipTransition {

    /**
     * Length of each stage in milliseconds, so a full flip takes 600 ms.
     */
    private static final long HALF_DURATION = 300;

    /**
     * The old view turns away around its vertical axis; then it is hidden, the new view becomes
     * visible and turns in. The listener hears the turn-in animation, so its onAnimationEnd comes
     * when the whole flip has ended.
     */
    public static void startFlip(final ViewGroup container, final View oldView, final View newView,
            Animation.AnimationListener listener) {
        // Built before the first stage starts so the runnable below can start it. The
        // accelerate-then-decelerate interpolators make the flip fastest around the edge-on
        // midpoint.
        final Animation turnIn = new FlipAnimation(-90, 0);
        turnIn.setDuration(HALF_DURATION);
        turnIn.setInterpolator(new DecelerateInterpolator());
        turnIn.setAnimationListener(listener);

        Animation turnAway = new FlipAnimation(0, 90);
        turnAway.setDuration(HALF_DURATION);
        turnAway.setInterpolator(new AccelerateInterpolator());
        // Stays turned away (edge on) until the views are swapped.
        turnAway.setFillAfter(true);
        turnAway.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The swap is posted: the end is reported while the old view is being drawn.
                container.post(new Runnable() {
                    @Override
                    public void run() {
                        oldView.setVisibility(View.GONE);
                        newView.setVisibility(View.VISIBLE);
                        newView.startAnimation(turnIn);
                    }
                });
            }
        });
        oldView.startAnimation(turnAway);
    }

    /**
     * Rotates a view around the vertical centre line of its parent, with perspective.
     */
    private static class FlipAnimation extends Animation {
        private final float fromDegrees, toDegrees;
        private float centerX, centerY, depth;

        FlipAnimation(float fromDegrees, float toDegrees) {
            this.fromDegrees = fromDegrees;
            this.toDegrees = toDegrees;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // The views fill the container, whose size is known even while a view is still GONE.
            centerX = parentWidth / 2f;
            centerY = parentHeight / 2f;
            // The perspective divisor, kept at least 1 so a zero-width parent does not divide by
            // zero in applyTransformation.
            depth = Math.max(parentWidth, 1);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // interpolatedTime runs from 0 to 1, so turnAway at 0.5 gives 45 degrees and turnIn at
            // 0.5 gives -45.
            double radians = Math.toRadians(fromDegrees + (toDegrees - fromDegrees) * interpolatedTime);
            // x' = x cos / (1 + x sin / depth): the side turning away shrinks toward the centre.
            Matrix matrix = t.getMatrix();
            // At 90 degrees cos is 0, so every x collapses onto the centre line and the view is
            // edge on; at 0 degrees the matrix is the identity.
            matrix.setValues(new float[] {
                    (float) Math.cos(radians), 0, 0,
                    0, 1, 0,
                    (float) Math.sin(radians) / depth, 0, 1 });
            // The rotation is built about the origin, so points are shifted to put the centre at
            // the origin first and shifted back afterwards.
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }
}
