/*
 * Thread whose run shows an OK-only error dialog on the login callback's mgr, with the error title
 * and the given message, closed through DismissOnlyListener.
 */
package com.lanrovan.takepic;

final class ErrorAlertThread extends Thread
{
    private LoginResultCallback task;
    private String mMessage;

    ErrorAlertThread(LoginResultCallback task, String text)
    {
        this.task = task;
        mMessage = text;
    }

    public final void run()
    {
        AppUtil.showOkDialog( task.mgr, task.mgr.getString(R.string.txtAlertTitleError), mMessage, new DismissOnlyListener(this) );
    }
}
