/*
 * Relays an update by calling onRefresh on the fragment's listener, and skips the call while that
 * listener is null.
 */
package com.lanrovan.takepic;

final class RefreshCallback implements UpdateListener {
    private StatOutgoFragment owner;

    RefreshCallback(StatOutgoFragment statOutgoFragment) {
        this.owner = statOutgoFragment;
    }

    @Override
    public final void onUpdate() {
        if (this.owner.listener != null) {
            this.owner.listener.onRefresh();
        }
    }
}
