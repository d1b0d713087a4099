package com.lanrovan.takepic;

import com.lanrovan.sync.ResultInfo;

/**
 * Reports the feedback result to the host's activity; posted to the UI thread as a Runnable.
 */
final class SettingFeedbackThread extends Thread {

	private FeedbackResponseListener host;
	private ResultInfo result;
	
	SettingFeedbackThread(FeedbackResponseListener host, ResultInfo result){
		this.host = host;
		this.result = result;
	}
	
	@Override
	public final void run(){
		SettingFeedback.onFeedbackResult(host.activity, result);
	}
}
