package com.lanrovan.takepic;

import android.view.animation.Animation;

/**
 * Only the end of the animation matters. It reports the popup shown once the show animation has
 * finished, not when it starts.
 */
final class AnimationEndListener implements Animation.AnimationListener {
    private ChooseTargetPopup owner;

    AnimationEndListener(ChooseTargetPopup owner) {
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
        if (owner.listener != null)
            owner.listener.onStart();
    }
}
