/*
 * Sets the intro activity's hint view to the visibility given at construction each time it runs,
 * so it can be queued as a Runnable.
 */
package com.lanrovan.takepic;

final class SetVisibilityRunnable implements Runnable {
    private SoftIntroduce owner;
    private int visibility;

    SetVisibilityRunnable(SoftIntroduce softIntroduce, int visibility) {
        this.owner = softIntroduce;
        this.visibility = visibility;
    }

    @Override
    public final void run() {
        this.owner.hintView.setVisibility(this.visibility);
    }
}
