/*
 * Load-state listener that shows the loading bar and hides the right button while loading,
 * tracking the state in the owner's downloading flag.
 */
package com.lanrovan.takepic;

import android.view.View;

final class ViewToggleListener implements LoadStateListener {
	ViewToggleListener(Lanrovan365 owner) {
		this.owner = owner;
	}
	private Lanrovan365 owner;
	
	@Override
	public final void onLoadStart() {
		owner.loadingBar.setVisibility(View.VISIBLE);
		owner.btnRight.setVisibility(View.GONE);
		owner.downloading = true;
	}
	
	@Override
	public final void onLoadEnd() {
		// The right button comes back only while the detail fragment is current; otherwise it
		// stays hidden.
		if (owner.currentFragment == owner.detailFragment) {
			owner.btnRight.setVisibility(View.VISIBLE);
		}
		owner.loadingBar.setVisibility(View.GONE);
		owner.downloading = false;
	}
}
