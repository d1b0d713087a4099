/*
 * Runs the account registration screen: onCreate binds the inputs and points both buttons at one
 * click listener, and submitRegistration checks the fields before asking SyncManager to register.
 * Checks run in a fixed order, email, user name, then password, and only the first failing field
 * is cleared or shaken with its message. AccountRegisterCallback is set as the SyncManager
 * listener, and onRegisterResult hides the progress view and shows either a success dialog tied to
 * alertClickListener or an error dialog. saveRegisteredUser stores the trimmed name and encoded
 * password in UserInfo.
 */
package com.lanrovan.takepic;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrovan.UserProfileDao;
import com.lanrovan.UserInfo;
import com.lanrovan.sync.ResultInfo;
import com.lanrovan.sync.SyncManager;
import com.lanrovan.util.PasswordEncoder;

public class AccountRegister  extends com.lanrovan.takepic.LanrovanActivity
{
    EditText userNameField;
    EditText passwordField;
    EditText passwordConfirmField;
    EditText emailField;
    View progressBar;
    /**
     * shakeAnimation is replaced by whatever playAnimationByResId returns, so each later failure
     * hands the previous animation back in.
     */
    Animation shakeAnimation;
    
    /**
     * The three listeners are built with this activity; the static helpers below take it as an
     * argument and read its fields directly.
     */
    private View.OnClickListener buttonClickListener = new AccountRegisterButtonListener(this);
    private DialogInterface.OnClickListener dialogClickListener = new AccountRegisterCancelListener(this);
    private DialogInterface.OnClickListener alertClickListener = new AccountRegisterConfirmListener(this);

    // Validates the input fields and, if all are valid, starts the registration request
    static void submitRegistration(AccountRegister register)
    {
        String userName = register.userNameField.getText().toString();
        String password = register.passwordField.getText().toString();
        String passwordConfirm = register.passwordConfirmField.getText().toString();
        String email = register.emailField.getText().toString();
        // An email of only spaces counts as empty, so the field is cleared and txtEmptyEmail
        // shown.
        if (email != null && email.trim().length() > 0)
        {
            if (!AppUtil.isValidEmail(email))
            {
                register.shakeAnimation = AppUtil.playAnimationByResId(register, register.shakeAnimation, R.anim.shake, register.emailField, R.string.txtInvalidEmail);
            }
            else if (userName != null && userName.length() > 0)
            {
                if (!AppUtil.isWordText(userName))
                {
                    register.shakeAnimation = AppUtil.playAnimationByResId(register, register.shakeAnimation, R.anim.shake, register.userNameField, R.string.invalidUserName);
                }
                else if (password != null && password.length() > 0)
                {
                    if (!AppUtil.isNonBlank(password))
                    {
                        register.shakeAnimation = AppUtil.playAnimationByResId(register, register.shakeAnimation, R.anim.shake, register.passwordField, R.string.invalidPassword);
                    }
                    else if (password.length() < 6)
                    {
                        register.shakeAnimation = AppUtil.playAnimationByResId(register, register.shakeAnimation, R.anim.shake, register.passwordField, R.string.invalidPasswordSize);
                    }
                    else if (password.compareTo(passwordConfirm) != 0)
                    {
                        register.shakeAnimation = AppUtil.playAnimationByResId(register, register.shakeAnimation, R.anim.shake, register.passwordConfirmField, R.string.txtConfimPassword);
                    }
                    else
                    {
                        // The progress view stays visible until onRegisterResult sets it to GONE.
                        register.progressBar.setVisibility(View.VISIBLE);
                        AppUtil.hideKeyboard(register, register.userNameField);
                        SyncManager manager = SyncManager.getInstance();
                        String trimmedUserName = register.userNameField.getText().toString().trim();
                        String trimmedPassword = register.passwordField.getText().toString().trim();
                        // The user name and password are trimmed before they are handed over,
                        // while the email is passed as typed.
                        manager.setRegisterInfo(register.getResources().getText(R.string.txtTransformData).toString(), trimmedUserName, trimmedPassword,
                                register.emailField.getText().toString(), true);
                        manager.setListener(new AccountRegisterCallback(register));
                        manager.start();
                    }
                }
                else
                {
                    register.passwordField.setText("");
                    register.shakeAnimation = AppUtil.playAnimationByResId(register, register.shakeAnimation, R.anim.shake, register.passwordField, R.string.txtEmptyPassword);
                }
            }
            else
            {
                register.userNameField.setText("");
                register.shakeAnimation = AppUtil.playAnimationByResId(register, register.shakeAnimation, R.anim.shake, register.userNameField, R.string.txtEmptyUserName);
            }
        }
        else
        {
            register.emailField.setText("");
            register.shakeAnimation = AppUtil.playAnimationByResId(register, register.shakeAnimation, R.anim.shake, register.emailField, R.string.txtEmptyEmail);
        }
    }

    static void onRegisterResult(AccountRegister register, ResultInfo result)
    {
        register.progressBar.setVisibility(View.GONE);
        if (result != null && result.success)
        {
            AppUtil.showOkDialog(register, register.getString(R.string.registerSucceedTitle),
                    register.getString(R.string.registerSucceedPrompt), register.alertClickListener);
        }
        else
        {
            // A null result shows the literal text null result!, otherwise the text of
            // result.note.
            String message = result == null ? "null result!" : result.note;
            AppUtil.showOkDialog(register, register.getString(R.string.txtAlertTitleError), message, new DismissDialogListener(register));
        }
    }

    /**
     * Stores the same trimmed name and password that submitRegistration sent, the password passed
     * through PasswordEncoder.encode, and empties the token and session key before saving.
     */
    static void saveRegisteredUser(AccountRegister register)
    {
        UserInfo userInfo = UserInfo.getInstance();
        userInfo.setUsername(register.userNameField.getText().toString().trim());
        userInfo.setPassword(PasswordEncoder.encode(register.passwordField.getText().toString().trim()));
        userInfo.setToken("");
        userInfo.setSessionKey("");
        userInfo.save();
        UserProfileDao.setLongProperty("MultiPhoneAccount", 1L);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_register);
		userNameField = (EditText)findViewById(R.id.etUserName);
        // User names are capped at 20 characters as they are typed.
        userNameField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
		passwordField = (EditText)findViewById(R.id.etPassword);
		passwordConfirmField = (EditText)findViewById(R.id.etPasswordConfirm);
        emailField = (EditText)findViewById(R.id.etEmail);
        progressBar = findViewById(R.id.progressBar);
        String email = UserInfo.getInstance().getEmail();
        // A stored email prefills the field and moves focus to the user name.
        if (email != null && email.length() > 0)
        	{
        	   emailField.setText(email);
        	   userNameField.requestFocus();
        	}
        ((TextView)findViewById(R.id.tvTitle)).setText(R.string.RegisterUserTitle);
        findViewById(R.id.btnOK).setOnClickListener(buttonClickListener);
        ((TextView)findViewById(R.id.btnBack)).setText(R.string.txtBack);
        findViewById(R.id.btnBack).setOnClickListener(buttonClickListener);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back ends the screen with RESULT_CANCELED and the launching intent, and returning true
		// stops the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			setResult(RESULT_CANCELED,getIntent());
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
