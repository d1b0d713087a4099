/*
 * Account settings screen. With no stored username it shows the sign-in form; otherwise it shows
 * the current account read-only, with exit and re-login buttons. Signing in hands the trimmed
 * credentials to the shared SyncManager with an AccountSyncListener and shows a progress bar, and
 * finish removes that listener again. A result for request code 13 that is OK and carries data
 * closes this screen with OK. Touches that no view consumes hide the forgot-password prompt.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrovan.UserProfileDao;
import com.lanrovan.UserInfo;
import com.lanrovan.sync.SyncManager;
import com.lanrovan.sync.SyncResultListener;
import com.lanrovan.util.PasswordEncoder;

public class SettingUserMgr extends LanrovanActivity {

    private View.OnTouchListener touchListener = new HidePopupOnTouchListener(this);

    private View.OnClickListener clickListener = new SettingUserMgrClickListener(this);

    EditText etUserName;

    EditText etPassword;

    View progressBar;

    LinearLayout promptForForgetPsw;

    ScrollView configUserLine;

    // 已经配置过帐号？
    LinearLayout userHaveConfiged;

    SyncManager accountManager;

    SyncResultListener accountListener;

    DialogInterface.OnClickListener dialogListener = new ConfirmDialogListener(this);

    DialogInterface.OnClickListener exitDialogListener = new SettingUserMgrDismissListener(this);

    private DialogInterface.OnClickListener reloginDialogListener = new SettingUserMgrSaveDialogListener(this);

    /**
     * Starts with the sign-in form, then switches to the signed-in layout when UserInfo holds a
     * non-empty username. All buttons and the forgot-password prompt share one click listener.
     */
    final void initViews() {
        setContentView(R.layout.setting_user_mgr);

        etUserName = (EditText) findViewById(R.id.etUserName);
        // Caps the username at 320 characters, whether typed or pasted.
        etUserName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(320) });
        etPassword = (EditText) findViewById(R.id.etPassword);

        etUserName.setOnTouchListener(touchListener);
        etPassword.setOnTouchListener(touchListener);

        Button btnSave = (Button) this.findViewById(R.id.btnOK);
        btnSave.setOnClickListener(clickListener);

        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setText(R.string.txtBack);
        btnBack.setOnClickListener(clickListener);
        TextView title = (TextView) findViewById(R.id.tvTitle);
        title.setText(R.string.settingUser);

        findViewById(R.id.btnRegister).setOnClickListener(clickListener);
        findViewById(R.id.btnReLogin).setOnClickListener(clickListener);

        findViewById(R.id.forgetPassword).setOnClickListener(clickListener);

        progressBar = findViewById(R.id.progressBar);
        promptForForgetPsw = (LinearLayout) findViewById(R.id.promptForForgetPsw);
        promptForForgetPsw.setOnClickListener(clickListener);

        userHaveConfiged = (LinearLayout) findViewById(R.id.userHaveConfiged);
        configUserLine = (ScrollView) findViewById(R.id.configUserLine);

        userHaveConfiged.setVisibility(View.GONE);
        configUserLine.setVisibility(View.VISIBLE);

        configUserLine.setOnTouchListener(new HidePopupOnDownListener(this));

        if (UserInfo.getInstance().getUsername() != null && UserInfo.getInstance().getUsername().length() > 0) {
            userHaveConfiged.setVisibility(View.VISIBLE);
            configUserLine.setVisibility(View.GONE);

            EditText curUserName = (EditText) findViewById(R.id.curUserName);
            curUserName.setText(UserInfo.getInstance().getUsername());
            curUserName.setEnabled(false);
            curUserName.setFocusable(false);
            // btnBack is reused here to restyle the Register button as the red exit button; the
            // real Back button keeps the text and listener set earlier.
            btnBack = (Button) findViewById(R.id.btnRegister);
            btnBack.setBackgroundResource(R.drawable.btn_delete_red_corner);
            btnBack.setText(R.string.txtExit);
            // In the signed-in layout only re-login and exit remain as actions.
            btnSave.setVisibility(View.GONE);
            findViewById(R.id.btnReLogin).setVisibility(View.VISIBLE);
        }

    }

    // Stores the account locally and, if enabled, starts a sync before closing.
    void saveAccount(String userName, String password) {
        // Both values are trimmed. The password is stored only in encoded form, and the token is
        // emptied so no token from an earlier account is kept.
        if (userName != null && password != null) {
            UserInfo.getInstance().setUsername(userName.trim());
            UserInfo.getInstance().setPassword(PasswordEncoder.encode(password.trim()));
            UserInfo.getInstance().setToken("");
            UserInfo.getInstance().save();
            UserProfileDao.setLongProperty("MultiPhoneAccount", 1L);
            // The result is set before finish, so the caller gets OK with this screen's starting
            // intent. When auto-sync is on, the shared SyncManager is reset and then started with
            // a progress handler and a result callback bound to this activity; finish follows at
            // once without waiting for the sync.
            setResult(Activity.RESULT_OK, getIntent());
            if (AppUtil.isAutoSyncEnabled()) {
                SyncManager syncManager = SyncManager.getInstance();
                syncManager.reset();
                syncManager.setProgressHandler(AppUtil.createSyncHandler(this));
                syncManager.addListener(new SettingUserMgrResultCallback(this));
                syncManager.start();
            }
            finish();
        }
    }

    /**
     * Registers a new AccountSyncListener in mode 1 on the shared SyncManager, applies the given
     * option with false as the second option, then prepares and starts it. The listener is stored
     * so that finish can remove it; finish removes only the listener stored last.
     */
    void startSync(boolean option) {
        accountListener = new AccountSyncListener(this, 1);
        accountManager = SyncManager.getInstance();
        accountManager.addListener(accountListener);
        accountManager.setOptions(option, false);
        accountManager.prepare();
        accountManager.start();
    }

    /**
     * Both fields are checked after trimming, the username first. An empty field is cleared, which
     * also removes any whitespace, and shakes with a prompt. With both present, the account is set
     * on the shared SyncManager and the sync starts; the keyboard is hidden, progress is shown,
     * and the outcome arrives through an AccountSyncListener in mode 0.
     */
    void login() {
        String userName = etUserName.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        if (userName != null && userName.length() > 0) {
            if (password != null && password.length() > 0) {
                accountListener = new AccountSyncListener(this, 0, userName, password);
                accountManager = SyncManager.getInstance();
                accountManager.setAccount(userName, password, true);
                accountManager.addListener(accountListener);
                accountManager.start();
                AppUtil.hideKeyboard(this, etUserName);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                etPassword.setText("");
                AppUtil.playAnimationByResId(this, null, R.anim.shake, etPassword, R.string.txtEmptyPassword);
            }
        } else {
            etUserName.setText("");
            AppUtil.playAnimationByResId(this, null, R.anim.shake, etUserName, R.string.txtEmptyUserName);
        }
    }

    @Override
    public void finish() {
        // Detaches the account listener before closing, so the singleton SyncManager stops calling
        // back into this finished activity.
        if (accountManager != null && accountListener != null) {
            accountManager.removeListener(accountListener);
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result that carries data counts; request code 13 then passes OK on to this
        // screen's caller and closes it.
        if (Activity.RESULT_OK == resultCode && data != null) {
            switch (requestCode) {
            case 13:
                this.setResult(Activity.RESULT_OK, getIntent());
                finish();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false so the touch is not consumed; its only effect is hiding the prompt while
        // it is shown.
        if (promptForForgetPsw.isShown()) {
            promptForForgetPsw.setVisibility(View.GONE);
        }
        return false;
    }

}
