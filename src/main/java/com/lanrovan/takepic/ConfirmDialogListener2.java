/*
 * Dialog click handler that calls the home tab's startSync(true) only for the positive button; the
 * negative button and any other button do nothing.
 */
package com.lanrovan.takepic;

import android.content.DialogInterface;

/** 按下确认按钮时开始同步 */
final class ConfirmDialogListener2 implements  DialogInterface.OnClickListener
{
	private HomeTab owner;
    ConfirmDialogListener2(HomeTab host)
    {
        this.owner = host;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        switch(which)
        {
        case DialogInterface.BUTTON_POSITIVE:
            owner.startSync(true);
            break;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
            break;
        }
    }
}
