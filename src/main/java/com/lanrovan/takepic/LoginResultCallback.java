/*
 * Handles the result of the login request started by the password reset dialog. A null or failed
 * result shows an error alert on the UI thread. A successful result saves the new encoded password
 * in UserInfo, clears the local password, and then shows the reset-success runnable on the UI
 * thread.
 */
package com.lanrovan.takepic;

import com.lanrovan.UserInfo;
import com.lanrovan.sync.ResultInfo;
import com.lanrovan.sync.SyncResultListener;

final class LoginResultCallback implements SyncResultListener {
    final LocalPasswordMgr mgr;
    private String password;

    LoginResultCallback(LocalPasswordMgr localPasswordMgr, String password) {
        this.mgr = localPasswordMgr;
        this.password = password;
    }

    @Override
    public final void onResult(ResultInfo resultInfo) {
        if (resultInfo == null || !resultInfo.success) {
            this.mgr.runOnUiThread(new ErrorAlertThread(this, resultInfo == null ? "null result!" : resultInfo.note));
            return;
        }
        // The password is set before save(), so the saved record includes it.
        UserInfo.getInstance().setPassword(this.password);
        UserInfo.getInstance().save();
        LocalPasswordMgr.clearLocalPassword();
        this.mgr.runOnUiThread(new PasswordResetSuccessRunnable(this));
    }
}
