package com.lanrovan.takepic;

import android.app.Activity;
import android.content.Context;

import com.lanrovan.sync.ResultInfo;
import com.lanrovan.sync.SyncResultListener;

final class NetCheckListener implements SyncResultListener {

	private NetCheckReceiver owner;
	private Context context;
	
	NetCheckListener(NetCheckReceiver owner, Context c) {
		this.owner=owner;
		this.context = c;
	}

	@Override
	public final void onResult(ResultInfo sr) {
		// Only failures, or a null result, are reported, on the UI thread. The context must be an
		// Activity.
		if (sr == null || !sr.success) {
			((Activity) context).runOnUiThread(new ErrorMessageRunnable(this,sr));
		}
	}
}
