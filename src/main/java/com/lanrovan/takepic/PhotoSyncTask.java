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
     * Each entry of ai is an index into owner.items; returns how many indices were passed in.
     */
    private Integer doInBackground(Integer ai[])
    {
        int i = ai.length;
        // 遍历明细，同步本地缺失的图片
        for(int j = 0; !cancelled && j < i && j < owner.items.size(); j++)
        {
            SyncState state = (SyncState)owner.items.get(ai[j].intValue());
            if(state.items != null && state.items.size() > 0)
            {
            	int imgCount = state.items.size();
            	// Storage state is read once per item.
            	String mediaState = Environment.getExternalStorageState();
                for(int k = 0; !cancelled && k < imgCount && k < state.items.size(); k++)
                {
                    if(state.items.get(k) instanceof ImageRecord && !((ImageRecord)state.items.get(k)).hasFile())
                    {
                    	// 仅当SD卡被挂载时，才能进行同步
                    	if(!mediaState.equalsIgnoreCase("mounted"))
                    		break;
                        final ArrayList imageList = state.items;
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
                            catch(InterruptedException interruptedexception)
                            {
                                // cancel(true) interrupts the wait; onCancelled comes only after this method returns.
                                cancelled = true;
                                interruptedexception.printStackTrace();
                            }
                        }
                        // A thumbnail gone from the server was dropped from the list, so the next
                        // one now stands at k.
                        if(state.items.size() < imgCount)
                        {
                            imgCount--;
                            k--;
                        }
                    }
                }
            }
        }

        return Integer.valueOf(i);
    }

    protected final Object doInBackground(Object aobj[])
    {
        return doInBackground((Integer[])aobj);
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
