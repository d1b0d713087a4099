/*
 * Refreshable that copies the detail fragment's title into the main screen's title view.
 */
package com.lanrovan.takepic;

final class TotalTextUpdater implements Refreshable {
	TotalTextUpdater(Lanrovan365 owner) {
		this.owner = owner;
	}
	private Lanrovan365 owner;

	@Override
	public final void refresh() {
		owner.tvTitle.setText(owner.detailFragment.getTitle());
	}
}
