/*
 * Static helpers that animate a view's alpha in or out over one fixed duration, and switch its
 * visibility so that a faded-out view stops taking layout space.
 */
package me.organize.android.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Fades views in and out.
 */
public final class Animator {

    /**
     * Length of both fades, in milliseconds.
     */
    private static final long DURATION_MS = 300;

    private Animator() {
    }

    /**
     * Shows a hidden view with a fade. A fade-out still running is stopped first.
     */
    public static void fadeIn(View view) {
        view.clearAnimation();
        // A view that is already visible is left alone, so calling this again does not restart the
        // fade.
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            // The animation only changes how the view is drawn; the visibility is already VISIBLE,
            // so the view takes its space at once.
            AlphaAnimation animation = new AlphaAnimation(0f, 1f);
            animation.setDuration(DURATION_MS);
            view.startAnimation(animation);
        }
    }

    /**
     * Fades a visible view out and then hides it (GONE). A null view is ignored.
     */
    public static void fadeOut(final View view) {
        if (view != null && view.getVisibility() == View.VISIBLE) {
            AlphaAnimation animation = new AlphaAnimation(1f, 0f);
            animation.setDuration(DURATION_MS);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The view is hidden only after the fade ends, so it stays drawn while fading;
                    // a view that was not VISIBLE at the call is never animated or changed.
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.startAnimation(animation);
        }
    }
}
