/*
 * Calls refreshBackupDate on the settings tab reached through the callback.
 */
package com.lanrovan.takepic;

final class RefreshRunnable implements Runnable {
	private RefreshCallback2 owner;

	RefreshRunnable(RefreshCallback2 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.owner.refreshBackupDate();
	}
}
