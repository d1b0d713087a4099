/*
 * Switches the statistics fragment to tab 0 by setting its tabIndex first and then calling showTab
 * with that index and true.
 */
package com.lanrovan.takepic;

import android.view.View;

final class ModeZeroClickListener implements View.OnClickListener {
    private StatOutgoFragment owner;

    ModeZeroClickListener(StatOutgoFragment statOutgoFragment) {
        this.owner = statOutgoFragment;
    }

    @Override
    public final void onClick(View view) {
        this.owner.tabIndex = 0;
        this.owner.showTab(this.owner.tabIndex, true);
    }
}
