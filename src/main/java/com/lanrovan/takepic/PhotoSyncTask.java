package com.lanrovan.takepic;

import android.os.AsyncTask;
import android.os.Environment;

import com.lanrovan.data.Attachment;
import com.lanrovan.data.ImageRecord;
import com.lanrovan.sync.SyncManager;

import java.util.ArrayList;

/**
 * Walks the given item indices and, one at a time, downloads images that have no local file.
 */
final class PhotoSyncTask
    extends AsyncTask
{
    final MonthlyDetailTab owner;
    PhotoSyncTask(MonthlyDetailTab fragment)
    {
        owner = fragment;
    }

    /**
     * Each entry of positions is an index into owner.items; returns how many indices were passed in.
     */
    private Integer doInBackground(Integer positions[])
    {
        int count = positions.length;
        // 遍历明细，同步本地缺失的图片
        for(int j = 0; !cancelled && j < count && j < owner.items.size(); j++)
        {
            SyncState row = owner.items.get(positions[j].intValue());
            if(row.attachments != null && row.attachments.size() > 0)
            {
            	int imgCount = row.attachments.size();
            	// Storage state is read once per item.
            	String mediaState = Environment.getExternalStorageState();
                for(int k = 0; !cancelled && k < imgCount && k < row.attachments.size(); k++)
                {
                    if(row.attachments.get(k) instanceof ImageRecord && !((ImageRecord)row.attachments.get(k)).hasFile())
                    {
                    	// 仅当SD卡被挂载时，才能进行同步
                    	if(!mediaState.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
                    		break;
                        final ArrayList imageList = row.attachments;
                        final int index = k;
                        SyncManager syncmanager = SyncManager.getInstance();
                        // cancelled is checked under the lock that onCancelled uses, so a cancel
                        // before this point skips the wait rather than blocking forever. The
                        // request goes out under the lock too, so its listener's notify cannot
                        // come before the wait.
                        synchronized(lock)
                        {
                            syncmanager.addListener(new ThumbnailLogListener(this));
                            syncmanager.downloadThumbnail(((Attachment)imageList.get(index)).getUuid(), new DownloadTaskListener(this, imageList, index));
                            syncmanager.start();
                            try
                            {
                                if(!cancelled)
                                    lock.wait();
                            }
                            catch(InterruptedException e)
                            {
                                // cancel(true) interrupts the wait; onCancelled comes only after this method returns.
                                cancelled = true;
                                e.printStackTrace();
                            }
                        }
                        // A thumbnail gone from the server was dropped from the list, so the next
                        // one now stands at k.
                        if(row.attachments.size() < imgCount)
                        {
                            imgCount--;
                            k--;
                        }
                    }
                }
            }
        }

        return Integer.valueOf(count);
    }

    protected final Object doInBackground(Object params[])
    {
        return doInBackground((Integer[])params);
    }

    /**
     * Setting the flag and notifying under the lock wakes a waiting download loop so it exits.
     */
    protected final void onCancelled()
    {
        synchronized(lock)
        {
            cancelled = true;
            lock.notifyAll();
        }
        super.onCancelled();
    }

    protected final void onPreExecute()
    { }

    boolean cancelled = false;
    Object lock = new Object();
}
