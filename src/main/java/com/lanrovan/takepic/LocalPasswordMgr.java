/*
 * Runs a four-digit local PIN screen whose action depends on the "initMode" extra; the code marks
 * 0 as open, 1 as close, 2 as change and 3 as validate login. Keypad clicks in onClick go to
 * appendDigit, which builds inputPassword and calls updateView. updateView redraws the dots and,
 * once four digits are entered, checks or stores the PIN through the UserInfo singleton.
 * savedPassword holds the first entry while the user repeats a new PIN, and oldPasswordPhase marks
 * the step where change mode checks the old PIN. A forgotten PIN leads to a dialog with a name and
 * password form.
 */
package com.lanrovan.takepic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrovan.UserInfo;

public class LocalPasswordMgr extends LanrovanActivity implements View.OnClickListener
{
    /**
     * 启动本界面的intent
     * @param context
     * @param mode
     */
    public static Intent createIntent(final Context context, int mode)
    {
        Intent localPwIntent = new Intent(context, LocalPasswordMgr.class);
        localPwIntent.putExtra("initMode", mode);
        return localPwIntent;
    }

    /**
     * 清除本地密码设置
     */
    static void clearLocalPassword()
    {
        // Clears the stored PIN and the flag that asks for one, then saves both.
        UserInfo.getInstance().setLocalPassword("");
        UserInfo.getInstance().setNeedLocalPassword(false);
        UserInfo.getInstance().save();
    }

    private String inputPassword = "";

    /**
     * The first of two matching entries when setting a new PIN; an empty string means the first
     * entry is still awaited.
     */
    private String savedPassword = "";

    /**
     * Read once in onCreate; -1 means the extra was missing.
     */
    private int mode;

    private TextView hintText;

    private ImageView pswDot1;

    private ImageView pswDot2;

    private ImageView pswDot3;

    private ImageView pswDot4;

    private ImageView[] pswDots;

    /**
     * 修改密码时，是否处于验证旧密码阶段
     */
    private boolean oldPasswordPhase = false;

    /**
     * 更新输入密码显示
     * @param num
     */
    private void updateView(int num)
    {
        // Returns early until onCreate has built pswDots.
        if ((pswDots == null) || (pswDots.length <= 0)) {
            return;
        }
        if (num <= 0) {
            hintText.setVisibility(View.VISIBLE);
            for (ImageView dot : pswDots) {
                dot.setVisibility(View.GONE);
            }
        }
        else {
            hintText.setVisibility(View.GONE);
        }
        // Shows one dot per entered digit; num 2 shows the first two dots and hides the last two.
        for (int j = 0; j < 4; ++j) {
            if (j < num) {
                pswDots[j].setVisibility(View.VISIBLE);
            }
            else {
                pswDots[j].setVisibility(View.GONE);
            }
        }
        // Fewer than four digits only redraws. The resets below call updateView(0), which stops
        // here, so they do not recurse.
        if ((num < 4) || (inputPassword == null) || (inputPassword.length() == 0)) {
            return;
        }
        UserInfo ui = UserInfo.getInstance();
        // 根据Activity初始设置的mode处理完成输入后的操作
        switch (mode) {
        case 0: // open password
            // Two-step setup: the first four digits go to savedPassword and the user is asked
            // again. If the repeat matches, the PIN is stored and enabled. If not, savedPassword
            // is cleared and the break leads to the shared reset, so setup starts over from the
            // first entry.
            if ((savedPassword != null) && (savedPassword.length() > 0)) {
                if (inputPassword.equals(savedPassword)) {
                    ui.setNeedLocalPassword(true);
                    ui.setLocalPassword(inputPassword);
                    ui.save();
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
                else {
                    savedPassword = "";
                }
            }
            else {
                savedPassword = inputPassword;
                inputPassword = "";
                updateView(0);
                hintText.setText(R.string.PSWInputLocalAgain);
                return;
            }
            break;
        case 1: // close password
            // Closing needs the current PIN; on a match the PIN and its flag are cleared,
            // otherwise the user retries.
            if (inputPassword.equals(ui.getLocalPassword())) {
                ui.setNeedLocalPassword(false);
                ui.setLocalPassword("");
                ui.save();
                setResult(RESULT_OK);
                finish();
                return;
            }
            else { // try again
                inputPassword = "";
                updateView(0);
                hintText.setText(R.string.PSWUnmatched);
                return;
            }
        case 2:  // change password
            // First the old PIN must match, which moves on to new-PIN entry; a wrong old PIN goes
            // to the final else and stays in the old-PIN step.
            if ((oldPasswordPhase == true)
                    && (inputPassword.equals(ui.getLocalPassword()))) {
                oldPasswordPhase = false;
                inputPassword = "";
                updateView(0);
                hintText.setText(R.string.PSWInputNewLocal);
                return;
            }
            else if (oldPasswordPhase == false) {
                // After the old PIN is accepted, the new PIN follows the same two-entry rule as
                // mode 0.
                if ((savedPassword != null) && (savedPassword.length() > 0)) {
                    if (inputPassword.equals(savedPassword)) {
                        ui.setNeedLocalPassword(true);
                        ui.setLocalPassword(inputPassword);
                        ui.save();
                        setResult(RESULT_OK);
                        finish();
                        return;
                    }
                    else {
                        savedPassword = "";
                    }
                }
                else {
                    savedPassword = inputPassword;
                    inputPassword = "";
                    updateView(0);
                    hintText.setText(R.string.PSWInputLocalAgain);
                    return;
                }
            }
            else {
                inputPassword = "";
                updateView(0);
                hintText.setText(R.string.PSWUnmatched);
                return;
            }
            break;
        case 3: // validate login
            // Login only reports RESULT_OK on a match and changes nothing stored.
            if (inputPassword.equals(ui.getLocalPassword())) {
                setResult(RESULT_OK);
                finish();
                return;
            }
            inputPassword = "";
            updateView(0);
            hintText.setText(R.string.PSWUnmatched);
            return;
        default:
            return;
        }
        // try again
        inputPassword = "";
        updateView(0);
        hintText.setText(R.string.PSWUnmatched);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
        case R.id.btn1:
            appendDigit("1");
            break;
        case R.id.btn2:
            appendDigit("2");
            break;
        case R.id.btn3:
            appendDigit("3");
            break;
        case R.id.btn4:
            appendDigit("4");
            break;
        case R.id.btn5:
            appendDigit("5");
            break;
        case R.id.btn6:
            appendDigit("6");
            break;
        case R.id.btn7:
            appendDigit("7");
            break;
        case R.id.btn8:
            appendDigit("8");
            break;
        case R.id.btn9:
            appendDigit("9");
            break;
        case R.id.btn0:
            appendDigit("0");
            break;
        case R.id.btnDel:
            // Delete on an empty entry does nothing; otherwise it drops the last digit and
            // redraws.
            if ((inputPassword != null) && (inputPassword.length() > 0)) {
                inputPassword = inputPassword.substring(0,
                        inputPassword.length() - 1);
                updateView(inputPassword.length());
            }
            break;
        case R.id.btnBack:
            finish();
            break;
        case R.id.forgetLocalPassword:
            // The dialog's buttons are handled by resetClickListener.
            AppUtil.showDialogWithTitle(
                    this,
                    getString(R.string.PSWForgetAlertTitle),
                    getString(R.string.PSWForgetSynReset),
                    R.string.PSWResetLocal,
                    R.string.txtCancel,
                    resetClickListener);
            break;
        }
    }

    /**
     * 默认数字点击事件处理，增加密码最后一位，并修改显示
     * @param num
     */
    private void appendDigit(String num)
    {
        // Digits past the fourth are ignored; the fourth digit makes updateView run the mode's
        // check.
        if (inputPassword.length() < 4) {
            inputPassword += num;
            updateView(inputPassword.length());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        mode = intent.getIntExtra("initMode", -1);
        // A missing mode starts the finish, but the layout below is still set up.
        if (mode == -1) {
            finish();
        }
        setContentView(R.layout.local_password_mgr);
        hintText = (TextView) findViewById(R.id.tvPswHint);
        Button backBtn = (Button) findViewById(R.id.btnBack);
        backBtn.setText(R.string.txtBack);
        backBtn.setOnClickListener(this);
        Button btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setVisibility(View.GONE);
        TextView title = (TextView) findViewById(R.id.tvTitle);
        title.setText(R.string.PSWLocalTitle);
        TextView forgetTxt = (TextView) findViewById(R.id.forgetLocalPassword);
        forgetTxt.setOnClickListener(this);
        // Only modes 3 and unknown keep the forgot-PIN link visible, and mode 3 also hides Back so
        // that step cannot be skipped.
        switch (mode) {
        case 0: // open password
            forgetTxt.setVisibility(View.GONE);
            break;
        case 2: // change password
            hintText.setText(R.string.PSWInputOldLocal);
            forgetTxt.setVisibility(View.GONE);
            oldPasswordPhase = true;
            break;
        case 1: // close password
            forgetTxt.setVisibility(View.GONE);
            break;
        case 3: // validate login
            backBtn.setVisibility(View.GONE);
            break;
        default:
            break;
        }
        ((LinearLayout) findViewById(R.id.btn0)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.btn1)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.btn2)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.btn3)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.btn4)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.btn5)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.btn6)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.btn7)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.btn8)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.btn9)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.btnDel)).setOnClickListener(this); // delete button clicked
        pswDot1 = (ImageView) findViewById(R.id.localPassWord1);
        pswDot2 = (ImageView) findViewById(R.id.localPassWord2);
        pswDot3 = (ImageView) findViewById(R.id.localPassWord3);
        pswDot4 = (ImageView) findViewById(R.id.localPassWord4);
        // The array must exist before updateView(0), which returns early while it is null.
        pswDots = new ImageView[] { pswDot1, pswDot2, pswDot3, pswDot4 };

        updateView(0);
    }

    /**
     * Field initializers run when the object is created, so both listeners exist before onCreate
     * despite their place in the class.
     */
    private DialogInterface.OnClickListener resetClickListener =
        new LocalPasswordCheckListener(this);

    DialogInterface.OnClickListener dialogClickListener =
        new LocalPasswordCloseListener(this);

    @Override
    protected Dialog onCreateDialog(int id)
    {
        super.onCreateDialog(id);
        Dialog dialog = null;
        switch (id) {
        // Id 11 builds a dialog with empty name and password fields, which go to
        // ResetPasswordClickListener on the positive button; other ids return null.
        case 11: // reset local password
            LayoutInflater factory = LayoutInflater.from(this);
            View resetLogin = factory.inflate(R.layout.user_login, null);
            EditText inputName = (EditText) resetLogin.findViewById(R.id.input_name);
            EditText inputPsw = (EditText) resetLogin.findViewById(R.id.input_password);
            inputName.setText("");
            inputPsw.setText("");
            dialog =
                new AlertDialog.Builder(this).setView(resetLogin)
                    .setTitle(R.string.PSWResetLocal)
                    .setPositiveButton(R.string.PSWResetString,
                            new ResetPasswordClickListener(this,
                                    inputName,
                                    inputPsw))
                    .setNegativeButton(R.string.txtCancel, null)
                    .create();
            break;
        }
        return dialog;
    }

} // class end
