/*
 * Closes the dialog when any button is pressed and does nothing else.
 */
package com.lanrovan.takepic;

import android.content.DialogInterface;

final class DismissOnlyListener implements android.content.DialogInterface.OnClickListener {
    private ErrorAlertThread thread;

    DismissOnlyListener(ErrorAlertThread errorAlertThread) {
        thread = errorAlertThread;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
