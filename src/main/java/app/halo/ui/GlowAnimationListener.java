/*
 * Connects a ValueAnimator to a StatusIconView by writing each frame's value into view.level.
 */
package app.halo.ui;

import android.animation.ValueAnimator;

/** Drives a city pin's pulsing glow: each animation frame sets the glow level and redraws. */
public final class GlowAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final StatusIconView view;

    public GlowAnimationListener(StatusIconView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        // The animated value must be a Float, as a float animator gives; any other type throws
        // ClassCastException.
        this.view.level = (Float) animator.getAnimatedValue();
        // invalidate asks for a redraw, so the new level shows on the next frame.
        this.view.invalidate();
    }
}
