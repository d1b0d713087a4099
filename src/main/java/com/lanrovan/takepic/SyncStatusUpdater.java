/*
 * When the owner is logged in, requeries its statistics cursor, reloads counts and updates the
 * status text and backup button. It shows pictures pending, a count of records pending, or
 * everything synced with the button hidden.
 */
package com.lanrovan.takepic;

import android.view.View;

final class SyncStatusUpdater implements Runnable {
	private HomeTab owner;

	SyncStatusUpdater(HomeTab owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		if (!owner.notLoggedIn) {
			owner.statCursor.requery();
			owner.loadCounts();
			// Negative counts match no branch and leave the text and button unchanged.
			if (owner.recordCount == 0
					&& owner.picCount > 0) {
				owner.statusText.setText(R.string.txtSyncPics);
				owner.backupButton.setVisibility(View.VISIBLE);
			} else if (owner.recordCount > 0) {
				owner.statusText.setText(String.format(
						owner.context.getResources().getString(
								R.string.txtSyncRecords),
						owner.recordCount));
				owner.backupButton.setVisibility(View.VISIBLE);
			} else if (owner.recordCount == 0
					&& owner.picCount == 0) {
				owner.statusText.setText(R.string.txtSyncOver);
				owner.backupButton.setVisibility(View.INVISIBLE);
			}
		}
	}
}
