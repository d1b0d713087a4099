package com.lanrovan.takepic;

import android.content.Context;
import android.os.Handler;

import com.lanrovan.sync.ResultInfo;
import com.lanrovan.sync.SyncResultListener;

final class NetCheckListener implements SyncResultListener {

	private NetCheckReceiver owner;
	private Context context;
	
	NetCheckListener(NetCheckReceiver owner, Context context) {
		this.owner=owner;
		this.context = context;
	}

	@Override
	public final void onResult(ResultInfo result) {
		// Only failures, or a null result, are reported, on the UI thread. The receiver's context
		// need not be the activity.
		if (result == null || !result.success) {
			new Handler(context.getMainLooper()).post(new ErrorMessageRunnable(this,result));
		}
	}
}
