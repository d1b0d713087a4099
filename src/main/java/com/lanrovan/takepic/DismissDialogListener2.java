/*
 * Dismisses the dialog for any button; the feedback screen itself stays open.
 */
package com.lanrovan.takepic;

import android.content.DialogInterface;

final class DismissDialogListener2 implements android.content.DialogInterface.OnClickListener {
    private SettingFeedback activity;

    DismissDialogListener2(SettingFeedback activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
