/*
 * Maps a checked bottom tab button to the owner's tabIndex (home 0, statement 1, detail 2, setting
 * 3), then redraws the tabs.
 */
package com.lanrovan.takepic;

import android.widget.CompoundButton;

final class TabCheckedListener implements
CompoundButton.OnCheckedChangeListener {
	TabCheckedListener(Lanrovan365 owner) {
		this.owner = owner;
	}
	
	private Lanrovan365 owner;
	
	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.equals(owner.rbHome) && isChecked)
			owner.tabIndex = 0;
		else if (buttonView.equals(owner.rbStatement) && isChecked)
			owner.tabIndex = 1;
		else if (buttonView.equals(owner.rbDetail) && isChecked)
			owner.tabIndex = 2;
		else if (buttonView.equals(owner.rbSetting) && isChecked)
			owner.tabIndex = 3;
		// Runs on every change, unchecks included; an uncheck leaves tabIndex as it was.
		owner.showTab(false);
	}
}
