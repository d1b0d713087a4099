/*
 * Click handler that forwards every click to the owner's detail fragment through handleClick.
 */
package com.lanrovan.takepic;

import android.view.View;

final class ToolbarClickListener implements View.OnClickListener {
	ToolbarClickListener(Lanrovan365 owner) {
		this.owner = owner;
	}
	private Lanrovan365 owner;
	
	@Override
	public final void onClick(View v) {
		owner.detailFragment.handleClick();
	}
}
