/*
 * Parses news records from a sync response and, on success, stores the response's last modify time
 * as the news base modify time. Only elements tagged k, in any case, become NewsRecords and mark
 * the result retryable; other tags give null. onFinish saves before delegating to
 * SyncHandler.onFinish, which runs even when saving throws.
 */
package com.lanrovan.sync;

import android.util.Log;

import com.lanrovan.UserInfo;
import com.lanrovan.data.NewsRecord;
import com.lanrovan.data.XmlRecord;

import org.w3c.dom.Element;

public final class NewsSyncTask extends SyncHandler
{	
	@Override
	protected final XmlRecord parseRecord(String tag, Element element)
	{
		if (tag == null || element == null)
		{
			return null;
		}

		XmlRecord record = null;

		if (tag.equalsIgnoreCase("k"))
		{
			result.retryable = true;
			record = NewsRecord.fromElement(element);
		}

		return record;
	}

	@Override
	protected final void onFinish()
	{
		if (this.result.success)
		{
			try
			{
				UserInfo.getInstance().setNewsBaseModifyTime(result.lastModifyTime);
				UserInfo.getInstance().save();
			}
			catch (Exception e)
			{
				if (e.getMessage() != null)
				{
					Log.e("XmlParserNewsTask", "postAction exception: " + e.getMessage());
				}
			}
		}

		super.onFinish();
	}
}
