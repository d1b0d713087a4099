/*
 * Runnable that shows the login screen's password-reset success dialog with an OK button, 0 in
 * place of a second button, and the screen's own dialog click listener.
 */
package com.lanrovan.takepic;

final class PasswordResetSuccessRunnable
    implements Runnable
{
    private LoginResultCallback task;
    PasswordResetSuccessRunnable(LoginResultCallback task)
    {
        this.task = task;
    }

    public final void run()
    { AppUtil.showConfirmDialog(task.mgr, R.string.txtAlertTitleInfo, R.string.PSWResetSucceedPrompt, R.string.txtOK, 0, task.mgr.dialogClickListener); }
}
