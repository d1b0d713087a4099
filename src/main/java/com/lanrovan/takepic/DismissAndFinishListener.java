/*
 * On any button, closes the dialog first and then ends the SettingFeedback screen.
 */
package com.lanrovan.takepic;

import android.content.DialogInterface;

final class DismissAndFinishListener implements android.content.DialogInterface.OnClickListener {
    private SettingFeedback activity;

    DismissAndFinishListener(SettingFeedback activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
