/*
 * Lets the user type feedback, up to a limit of 500 tracked by InputLengthWatcher, and sends it
 * through the shared SyncManager. An OK click checks the limit and that the text is not empty. It
 * then submits at once, or, if requireLogin returns false, leaves submission to onActivityResult
 * with request code 2. Submitting shows a progress bar, queues the text, registers a
 * FeedbackResponseListener and starts the manager. onFeedbackResult hides the bar and shows a
 * success or error dialog, and finish removes the listener from the manager when the screen
 * closes.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrovan.UserInfo;
import com.lanrovan.sync.SyncManager;
import com.lanrovan.sync.ResultInfo;
import com.lanrovan.sync.SyncResultListener;

public class SettingFeedback extends LanrovanActivity implements View.OnClickListener {
	private EditText feedbackInput = null;
	private String feedbackText = null;
	private Button backButton;
	private Button okButton;
	private DialogInterface.OnClickListener alertClickListener = new DismissAndExitListener(this);

	private SyncResultListener feedbackCallback;
	private SyncManager feedbackRequest;

	View progressBar;

	/**
	 * feedbackText must already hold the text captured in onClick. A fresh listener is added after
	 * sendFeedback queues the text but before startIfIdle, so it is registered by the time the
	 * manager starts.
	 */
	private void submitFeedback() {
		// 准备接收通知
		feedbackCallback = new FeedbackResponseListener(SettingFeedback.this);
		AppUtil.hideKeyboard(this, feedbackInput);
		progressBar.setVisibility(android.view.View.VISIBLE);
		feedbackRequest = SyncManager.getInstance();
		feedbackRequest.sendFeedback(feedbackText);
		feedbackRequest.addListener(feedbackCallback);
		feedbackRequest.startIfIdle();
	}

	/**
	 * Static handler that receives the screen explicitly. It hides the progress bar first, so the
	 * bar is gone after either outcome.
	 */
	static void onFeedbackResult(SettingFeedback feedback, ResultInfo result) {
		feedback.progressBar.setVisibility(android.view.View.GONE);
		boolean loggedIn = AppUtil.isLoggedIn();
		String userName = UserInfo.getInstance().getUsername();
		// logged in without a user name gets the anonymous prompt
		int promptId = loggedIn && (userName == null || userName.length() <= 0)
				? R.string.feedbackSuccessPromptAnonymous
				: R.string.feedbackSuccessPrompt;
		// On success the dialog uses DismissAndFinishListener, so confirming closes the screen. On
		// failure DismissDialogListener2 is used instead and the result's note is shown, or a
		// fixed message when the result is null.
		if (result != null && result.success) {
			AppUtil.showOkDialog(feedback, feedback.getString(R.string.txtAlertTitleInfo),
					feedback.getString(promptId), new DismissAndFinishListener(feedback));
		} else {
			String message = result == null ? "null result!" : result.note;
			AppUtil.showOkDialog(feedback, feedback.getString(R.string.txtAlertTitleError), message,
					new DismissDialogListener2(feedback));
		}
	}

	@Override
	public void finish() {
		// Both fields are null until submitFeedback has run, so closing before any submission
		// skips the removal.
		if (feedbackRequest != null && feedbackCallback != null) {
			feedbackRequest.removeListener(feedbackCallback);
		}
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 2 with RESULT_OK submits; other codes and results are ignored. The
		// text captured in onClick is sent as is, not read again from the input.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 2: {
				submitFeedback();
				break;
			}
			}
		}
	}

	public void onClick(View clickedView) {
		switch (clickedView.getId()) {
		case R.id.btnBack: {
			finish();
			break;
		}
		case R.id.btnOK: {
			// When the text is over the limit the click does nothing here.
			if (wordCounter.isWithinLimit()) {
				feedbackText = feedbackInput.getEditableText().toString();

				// An empty input shakes the field, shows the empty-feedback prompt and stops
				// without submitting.
				if (feedbackText == null || feedbackText.length() == 0) {
					AppUtil.playAnimationByResId(this, null, R.anim.shake, feedbackInput,
							R.string.txtEmptyFeedback);
					break;
				}
				// When requireLogin returns false nothing is sent now; submission can resume later
				// through onActivityResult.
				if (AppUtil.requireLogin(this)) {
					submitFeedback();
				}
			}
			break;
		}
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_feedback);

		TextView textCountPrompt = (TextView) findViewById(R.id.textCountPrompt);
		feedbackInput = (EditText) findViewById(R.id.etFeedback);
		// wordCounter must exist before any click, because onClick calls isWithinLimit on it. It
		// is given textCountPrompt and the limit of 500.
		wordCounter = new InputLengthWatcher(this, textCountPrompt, 500);
		feedbackInput.addTextChangedListener(wordCounter);

		progressBar = findViewById(R.id.progressBar);

		backButton = (Button) findViewById(R.id.btnBack);
		backButton.setText(R.string.txtBack);
		backButton.setOnClickListener(this);

		okButton = (Button) findViewById(R.id.btnOK);
		okButton.setOnClickListener(this);

		TextView title = (TextView) findViewById(R.id.tvTitle);
		title.setText(R.string.txtSettingFeedback);
	}

	private InputLengthWatcher wordCounter;
}
