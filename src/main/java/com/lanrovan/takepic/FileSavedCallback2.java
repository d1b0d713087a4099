/*
 * Once a file is ready, hands it with the owning listener's activity to AppUtil.installApk.
 */
package com.lanrovan.takepic;

import java.io.File;

final class FileSavedCallback2 implements FileReadyCallback {
	private VersionUpdateListener owner;

	FileSavedCallback2(VersionUpdateListener owner) {
		this.owner = owner;
	}

	@Override
	public final void onFileReady(File file) {
		AppUtil.installApk(file, owner.activity);
	}
}
