/*
 * Handles the result of the home tab's news sync: it always posts a UI update first, logs the note
 * of a failed result, and after a successful retryable result shows a notification for the
 * TBL_NEWS record with the highest id, if one loads. A null result only triggers the UI update.
 */
package com.lanrovan.takepic;

import android.util.Log;

import com.lanrovan.data.DataRecord;
import com.lanrovan.data.NewsRecord;
import com.lanrovan.sync.ResultInfo;
import com.lanrovan.sync.SyncResultListener;

final class NewsLoadCallback implements SyncResultListener
{
	private HomeTab owner;
    NewsLoadCallback(HomeTab host)
    {
        this.owner = host;
    }
    
    public final void onResult(ResultInfo info)
    {
        owner.postUiUpdate();
    	
        if(info != null && !info.success)
            Log.e("HomeTab", info.note);
        if (info != null && info.success && info.retryable)
        {
        	int newsId = DataRecord.maxId("TBL_NEWS");
        	NewsRecord record = NewsRecord.loadById(newsId);
        	if (record != null)
        		AppUtil.showNewsNotification(owner.context, record);

        }
    }
}
