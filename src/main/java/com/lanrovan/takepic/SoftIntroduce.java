/*
 * Shows a recommendation web page in a WebView with JavaScript enabled, after deleting expired
 * rows from TBL_FRIENDLYLINK. Without a network it shows a prompt and closes at once. Back steps
 * through the page history before it leaves the screen.
 */
package com.lanrovan.takepic;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.lanrovan.AppConfig;
import com.lanrovan.FrameManager;
import com.lanrovan.util.NetworkUtil;

import java.util.Date;

public class SoftIntroduce extends LanrovanActivity {

	WebView webView;

	View hintView;

	Button btnBack;

	/**
	 * Format placeholder 1 takes the platform and placeholder 2 takes the channel code.
	 */
	private String softRecommendUrl = FrameManager.serverUrl + "/wap/softRecommend.jsp?platform=%1$s&mc=%2$s";

	private View.OnClickListener backListener = new IntroCloseClickListener(this);

	/**
	 * Hands the visibility to a SetVisibilityRunnable and runs it on the UI thread, so callers on
	 * other threads can use it.
	 */
	void postUiState(int visibility) {
		runOnUiThread(new SetVisibilityRunnable(this, visibility));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// enddate is compared in seconds, so the millisecond clock is divided by 1000. This runs
		// before the network check, so the cleanup happens even when the screen closes at once.
		FrameManager.getInstance().getDatabase().execSQL(String.format("delete from %s where enddate < %d", "TBL_FRIENDLYLINK", new Date().getTime() / 1000));
		setContentView(R.layout.soft_introduce);

		if (!NetworkUtil.isNetworkAvailable()) {
			AppUtil.playAnimationByResId(this, null, -1, null, R.string.txtNoNetworkPrompt);
			finish();
		} else {
			btnBack = (Button) findViewById(R.id.btnBack);
			btnBack.setText(R.string.txtBack);
			btnBack.setOnClickListener(backListener);
			findViewById(R.id.btnOK).setVisibility(View.GONE);
			TextView title = (TextView) findViewById(R.id.tvTitle);
			title.setText(R.string.txtSoftIntroduce);
			hintView = findViewById(R.id.hint);

			webView = (WebView) this.findViewById(R.id.webView);
			webView.setWebViewClient(new IntroWebViewClient(this));
			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			webView.loadUrl(String.format(softRecommendUrl, FrameManager.platform, AppConfig.getInstance().getChannelCode()));
			webView.setDownloadListener(new IntroDownloadListener(this));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back is consumed while the page has history; otherwise default handling applies, which
		// closes the screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

}
