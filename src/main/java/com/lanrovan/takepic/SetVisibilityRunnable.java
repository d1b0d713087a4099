package com.lanrovan.takepic;

/**
 * Carries a visibility value so the hint view change can be run later as a Runnable.
 */
final class SetVisibilityRunnable implements Runnable {
    private SoftIntroduce view;
    private int visibility;

    SetVisibilityRunnable(SoftIntroduce softIntroduce, int i) {
        this.view = softIntroduce;
        this.visibility = i;
    }

    @Override
    public final void run() {
        this.view.hintView.setVisibility(this.visibility);
    }
}
