/*
 * Forwards each picked item's id and name to the ChooseTargetPopup's listener, and does nothing
 * while that listener is null.
 */
package com.lanrovan.takepic;

final class ProxyCallback implements ItemPickListener {
    private ChooseTargetPopup owner;

    ProxyCallback(ChooseTargetPopup owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemPicked(int id, String name) {
        if (owner.listener != null)
            owner.listener.onItemChosen(id, name);
    }
}
