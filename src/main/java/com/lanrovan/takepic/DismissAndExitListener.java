/*
 * Dismisses the dialog and then finishes the feedback screen, whichever button was pressed.
 */
package com.lanrovan.takepic;

import android.content.DialogInterface;

final class DismissAndExitListener implements android.content.DialogInterface.OnClickListener {
    private SettingFeedback activity;

    DismissAndExitListener(SettingFeedback activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
