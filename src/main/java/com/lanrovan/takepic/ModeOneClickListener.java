/*
 * Switches the statistics fragment to tab 1 by setting its tabIndex first and then calling showTab
 * with that index and true.
 */
package com.lanrovan.takepic;

import android.view.View;

final class ModeOneClickListener implements View.OnClickListener {
    private StatOutgoFragment owner;

    ModeOneClickListener(StatOutgoFragment statOutgoFragment) {
        this.owner = statOutgoFragment;
    }

    @Override
    public final void onClick(View view) {
        this.owner.tabIndex = 1;
        this.owner.showTab(this.owner.tabIndex, true);
    }
}
