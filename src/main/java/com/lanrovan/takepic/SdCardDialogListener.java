/*
 * Handles the positive button of a download dialog. If external storage is not mounted, it shows a
 * message. Otherwise it starts downloading the configured URL to ApkDownloader.apkPath, with a
 * FileSavedCallback built from this listener.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.content.DialogInterface;

import com.lanrovan.AppConfig;

// 下载对话框响应事件.
final class SdCardDialogListener implements DialogInterface.OnClickListener {
	
	final Activity activity;
	
	SdCardDialogListener(Activity aActivity) {
		activity = aActivity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// Storage is checked before anything starts, so no download begins without a place to
			// save it.
			if (!AppUtil.isExternalStorageMounted()) {
				AppUtil.playAnimationByResId(activity, null, 0, null, R.string.noSDCard);
			}
			else {
				String downloadUrl = AppConfig.getInstance().getDownloadUrl();
				
				// start downloading.
				ApkDownloader.startDownload(activity, 
						downloadUrl,
						ApkDownloader.apkPath, 
						new FileSavedCallback(this));
			}
			break;
		}
	}
}
