/*
 * Handles a dialog button press: only the positive button dismisses the dialog and then calls
 * downloadImage on the InputOutgo form for the position fixed at construction, while every other
 * button does nothing.
 */
package com.lanrovan.takepic;

import android.content.DialogInterface;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {

    private InputOutgo outgo;

    private int position;

    DeleteConfirmListener(InputOutgo outgo, int position) {
        this.outgo = outgo;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            dialog.dismiss();
            this.outgo.downloadImage(position);
            break;
        }
    }
}
