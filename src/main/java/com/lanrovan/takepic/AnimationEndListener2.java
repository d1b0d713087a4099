/*
 * Forwards only the end of an animation to the fragment's listener; start and repeat are ignored.
 */
package com.lanrovan.takepic;

import android.view.animation.Animation;

/**
 * Reports the type popup shown once its show animation has finished.
 */
final class AnimationEndListener2 implements Animation.AnimationListener {
    private PhotoEditFragment owner;

    AnimationEndListener2(PhotoEditFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {

    }

    @Override
    public final void onAnimationStart(Animation animation) {

    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // With no listener set, the end goes unreported.
        if (owner.listener != null)
            owner.listener.onShown();
    }
}
