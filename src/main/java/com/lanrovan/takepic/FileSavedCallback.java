/*
 * Installs the received file as an APK through the activity held by the dialog listener, and does
 * nothing when it is given a null file.
 */
package com.lanrovan.takepic;

import java.io.File;

final class FileSavedCallback implements FileReadyCallback {
    private SdCardDialogListener dialogListener;

    FileSavedCallback(SdCardDialogListener sdCardDialogListener) {
        this.dialogListener = sdCardDialogListener;
    }

    @Override
    public final void onFileReady(File file) {
        if (file != null) {
            AppUtil.installApk(file, this.dialogListener.activity);
        }
    }
}
