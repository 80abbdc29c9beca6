/*
 * Implements all four Animator.AnimatorListener callbacks as no-ops, so an anonymous subclass can
 * go wherever a full listener is required and override, for example, only onAnimationEnd.
 */
package de.tordevo.rocket.view.touch;

import android.animation.Animator;

/**
 * Animator listener with empty callbacks, so subclasses override only what they need.
 */
public class SimpleAnimatorListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
