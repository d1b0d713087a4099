/*
 * Refresh listener that copies the statement fragment's title into the main screen's title view.
 */
package com.lanrovan.takepic;

final class MainTitleUpdater implements RefreshListener {
	MainTitleUpdater(Lanrovan365 owner) {
		this.owner = owner;
	}
	private Lanrovan365 owner;
	
	@Override
	public final void onRefresh() {
		owner.tvTitle.setText(owner.statementFragment.getTitle());
	}
}
