/*
 * Handles the confirm button of a password reset dialog. It checks the entered name and password
 * first. If the encoded entry matches the stored password, it clears the local password at once;
 * otherwise it asks SyncManager for a login and leaves the outcome to LoginResultCallback. Each
 * rejected input shows a prompt animation instead.
 */
package com.lanrovan.takepic;

import android.content.DialogInterface;
import android.widget.EditText;

import com.lanrovan.UserInfo;
import com.lanrovan.sync.SyncManager;
import com.lanrovan.util.PasswordEncoder;

final class ResetPasswordClickListener implements DialogInterface.OnClickListener {
    private LocalPasswordMgr activity;
    private EditText userNameInput;
    private EditText passwordInput;

    ResetPasswordClickListener(LocalPasswordMgr localPasswordMgr, EditText userNameInput, EditText passwordInput) {
        this.activity = localPasswordMgr;
        this.userNameInput = userNameInput;
        this.passwordInput = passwordInput;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        String inputUserName = this.userNameInput.getText().toString();
        String inputPassword = this.passwordInput.getText().toString();
        String username = UserInfo.getInstance().getUsername();
        String email = UserInfo.getInstance().getEmail();
        // Blank or all-space input counts as empty. The name is checked before the password, so
        // only one prompt shows at a time.
        if (inputUserName == null || inputUserName.trim().length() <= 0) {
            AppUtil.playAnimationByResId(this.activity, null, 0, null, R.string.txtEmptyUserName);
        } else if (inputPassword == null || inputPassword.trim().length() <= 0) {
            AppUtil.playAnimationByResId(this.activity, null, 0, null, R.string.txtEmptyPassword);
        } else if (inputUserName.trim().equalsIgnoreCase(username) || inputUserName.trim().equalsIgnoreCase(email)) {
            String encodedPassword = PasswordEncoder.encode(inputPassword.trim());
            // A match with the stored encoded password needs no network call, and the confirm
            // dialog reuses the activity's dialogClickListener.
            if (encodedPassword.equals(UserInfo.getInstance().getPassword())) {
                LocalPasswordMgr.clearLocalPassword();
                AppUtil.showConfirmDialog(this.activity, R.string.txtAlertTitleInfo, R.string.PSWResetSucceedPrompt, R.string.txtOK, 0, this.activity.dialogClickListener);
                return;
            }
            // The listener is added after requestLogin and before startIfIdle, so it is already
            // registered when the sync can start.
            SyncManager syncManager = SyncManager.getInstance();
            syncManager.requestLogin(inputUserName.trim(), encodedPassword, true);
            syncManager.addListener(new LoginResultCallback(this.activity, encodedPassword));
            syncManager.startIfIdle();
        } else {
            AppUtil.playAnimationByResId(this.activity, null, 0, null, R.string.PSWLoginUserNotSame);
        }
    }
}
