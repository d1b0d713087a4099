package com.lanrovan.takepic;

import com.lanrovan.sync.ResultInfo;

/**
 * Sends the feedback request on its own thread, using the host's activity.
 */
final class SettingFeedbackThread extends Thread {

	private FeedbackResponseListener host;
	private ResultInfo feedback;
	
	SettingFeedbackThread(FeedbackResponseListener host, ResultInfo result){
		this.host = host;
		this.feedback = result;
	}
	
	@Override
	public final void run(){
		SettingFeedback.onFeedbackResult(host.activity, feedback);
	}
}
