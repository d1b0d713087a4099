/*
 * Handles an update dialog by dismissing it. For the positive button, it downloads the version's
 * content URL to an apk file in external storage, with a FileSavedCallback2 built from this
 * listener.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;

import com.lanrovan.data.VersionItem;

// 升级对话框响应事件.
final class VersionUpdateListener implements DialogInterface.OnClickListener {
	
	final Activity activity;
	private VersionItem version;
	
	VersionUpdateListener(Activity aActivity, VersionItem aVersion) {
		activity = aActivity;
		version = aVersion;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		// dismiss dialog.
		dialog.dismiss();
		
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			
			// download.
			ApkDownloader.startDownload(
				activity, 
				version.content, 
				Environment.getExternalStorageDirectory() + "/Ledger" + version.version + ".apk", 
				new FileSavedCallback2(this));
			break;
		}
	}
}
