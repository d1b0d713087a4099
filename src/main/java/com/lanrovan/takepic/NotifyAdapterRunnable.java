/*
 * Runnable for the UI thread that tells the sync task owner's adapter, if one exists, that its
 * data changed.
 */
package com.lanrovan.takepic;

final class NotifyAdapterRunnable implements Runnable {
	NotifyAdapterRunnable(PhotoSyncTask owner) {
		this.owner = owner;
	}
	
	private PhotoSyncTask owner;
	
	@Override
	public final void run() {
		if (owner.owner.adapter != null) {
			owner.owner.adapter.notifyDataSetChanged();
		}
	}
}
