/*
 * Downloads an APK over HTTP and shows its progress in a notification. promptDownload and
 * promptUpdate first ask the user through AppUtil dialogs, and their listeners take over from
 * there. startDownload builds a fresh instance, posts a notification under id 3 with a custom
 * progress layout, and starts a DownloadThread on that instance. downloadFile streams the response
 * into filePath, updates the byte counters as it goes, and sends status messages to the instance's
 * handler: 0 for progress, and 1 once the download ends, whether it succeeded or failed.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import com.lanrovan.data.VersionItem;
import com.lanrovan.util.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

public final class ApkDownloader
{
    /**
     * Fixed local path of the location service APK, built once in the static block from
     * AppUtil.appDir.
     */
    static final String apkPath;

    /**
     * Wraps the code in a new Message and queues it on handler, so DownloadProgressHandler handles
     * it on the thread that owns the handler's looper, not inside the read loop.
     */
    private void sendStatus(int code)
    {
        Message message = new Message();
        message.what = code;
        handler.sendMessage(message);
    }

    /**
     * Makes sure the storage directory exists and deletes any earlier file at apkPath before
     * asking, so a leftover file is gone before the user chooses; SdCardDialogListener handles the
     * answer.
     */
    public static void promptDownload(Activity activity)
    {
        AppUtil.ensureStorageDir();
        File file = new File(apkPath);
        if(file.exists())
            file.delete();
        AppUtil.showAlertDialog(activity, R.string.txtTargetNearbyDownload, R.string.txtDownload, R.string.txtCancel, new SdCardDialogListener(activity));
    }

    /**
     * versions must hold at least one VersionItem; only the first is shown, and its version and
     * description fill the two placeholders of newVersionDes.
     */
    public static void promptUpdate(Activity activity, ArrayList versions)
    {
        VersionItem version = (VersionItem)versions.get(0);
        Resources resources = activity.getResources();
        AppUtil.showDialogWithTitle(activity, resources.getString(R.string.newVersionTitle), resources.getString(R.string.newVersionDes, new Object[] {
            version.version, version.description
        }), R.string.txtUpdateNow, R.string.txtCancel, new VersionUpdateListener(activity, version));
    }

    /**
     * Each call creates its own instance, so the byte counters and downloadSucceeded start from
     * zero and false for every download.
     */
    public static void startDownload(Context context, String url, String file, FileReadyCallback callback )
    {
        ApkDownloader downloader = new ApkDownloader();
        downloader.url = url;
        downloader.filePath = file;
        downloader.context = context;
        // A broadcast PendingIntent for an empty Intent, used only as the notification's content
        // intent.
        downloader.pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(), 0);
        downloader.callback = callback;
        NotificationManager notificationmanager =
            (NotificationManager)downloader.context.getSystemService(Context.NOTIFICATION_SERVICE);
        downloader.notification = new Notification(R.drawable.icon, downloader.context.getResources().getString(R.string.downloadingFile), System.currentTimeMillis());
        downloader.notification.setLatestEventInfo(downloader.context, "", "",
            downloader.pendingIntent);
        downloader.notification.contentView =
            new RemoteViews(downloader.context.getPackageName(), R.layout.notification_progress);
        // Cancelling id 3 before notifying clears a notification left by an earlier download, so
        // the new one replaces it.
        notificationmanager.cancel(3);
        notificationmanager.notify(3, downloader.notification);
        (new DownloadThread(downloader)).start();
    }

    /**
     * Returns true only when getApplicationInfo finds the fixed package name; the exception thrown
     * for a missing package is swallowed and leaves the result false.
     */
    public static boolean isLocationServiceInstalled(Activity host)
    {
    	boolean bInstalled = false;
        ApplicationInfo info = null;
        try
        {
        	info = host.getPackageManager().getApplicationInfo("com.lanrovan365.locationService", 0);
        	if (info != null)
        		bInstalled = true;
        } catch (Exception ex)
        {
        }
        
        return bInstalled;
    }


    /**
     * Returns the written file on success, and null on failure or when serverAddr is null; after a
     * failure the partial file has already been deleted.
     */
    protected final File downloadFile(String serverAddr)
    {
        File outputFile = null;
        InputStream inputstream;
        FileOutputStream fileoutputstream;
        HttpResponse httpresponse;
        inputstream = null;
        fileoutputstream = null;
        outputFile = null;
        if(serverAddr != null) {
            outputFile = new File(filePath);
            fileoutputstream = null;
            inputstream = null;
            HttpPost request = null;
			try {
				int idx1 = serverAddr.indexOf("://");
				int idx2 = -1;

				if (idx1 > 0)
					idx2 = serverAddr.indexOf("/", idx1 + 3);
				String path = null;
				if ((idx1 > 0) && (idx2 > 0))
					path = serverAddr.substring(idx2);
				else
					path = serverAddr;
				
				request = new HttpPost(path);
				// The full address is passed separately as a URI next to the path-only request,
				// with a 60000 ms limit.
				httpresponse = NetworkUtil.executeRequest(URI.create(serverAddr), request, 60000);
		        int iRespCode = httpresponse.getStatusLine().getStatusCode();
		        // Any status other than 200 is thrown, so it reaches the catch block and takes the
		        // same cleanup as an I/O failure.
		        if (iRespCode != 200)
		        	throw new HttpException("getResponseCode=" + iRespCode);              
		        
				inputstream = httpresponse.getEntity().getContent(); 
		        Header header = httpresponse.getFirstHeader("Content-Length");
		        // Without a Content-Length header a fixed fallback total is used, so progress is
		        // measured against that value rather than the real size.
		        totalBytes = (header != null ? Long.parseLong(header.getValue()) : 0x1869fL);
				fileoutputstream = new FileOutputStream(outputFile);
				// The first progress message goes out before any byte is read, so the display can
				// start at zero.
				sendStatus(0);
		        byte buffer[] = new byte[10240];
		        // Progress is reported about every 102400 bytes rather than on every 10240-byte
		        // read.
		        int baseCount = 102400;
		        // The loop ends when read returns -1 at end of stream, and also on a read of 0.
		        for(int r = 0; (r = inputstream.read(buffer)) > 0; ) {
		        	downloadedBytes += r;
		        	chunkBytes += r;
		        	fileoutputstream.write(buffer, 0, r);
		        	if(chunkBytes >= baseCount) {
		        		// Subtracting instead of zeroing carries the remainder forward: 98304 +
		        		// 10240 = 108544, less 102400 leaves 6144 toward the next report.
		        		chunkBytes -= baseCount;
		        		sendStatus(0);
		        	}
		        }

	        	downloadSucceeded = true;
	        	// Status 1 is sent after both success and failure; downloadSucceeded is set just
	        	// before it, so the handler can tell the two apart.
	        	sendStatus(1);
		                
			} catch (Exception e) {
				e.printStackTrace();
	            downloadSucceeded = false;
	            // The partial file is removed, so a broken download never leaves a file at
	            // filePath.
	            outputFile.delete();
	            sendStatus(1);
	            outputFile = null;
			} finally {
	            // Both streams are closed in finally whatever happened, and errors from close are
	            // ignored so they cannot replace the result.
	            if(fileoutputstream != null) {
	            	try{fileoutputstream.close();} catch (Exception ex){}
	            }
	            if(inputstream != null) {
	            	try{inputstream.close();} catch (Exception ex){}
	            }			    
			}
        }

        return outputFile;
    }

    long totalBytes;
    long downloadedBytes;
    private long chunkBytes;
    Notification notification;
    Context context;
    private PendingIntent pendingIntent;
    String url;
    private String filePath;
    boolean downloadSucceeded;
    FileReadyCallback callback;
    private Handler handler;

    static 
    {
        apkPath = AppUtil.appDir + "/LanrovanLocationService.apk";
    }

    public ApkDownloader()
    {
        // Every field starts empty; startDownload fills url, filePath, context, pendingIntent,
        // callback and notification after construction, and only handler is built here.
        totalBytes = 0L;
        downloadedBytes = 0L;
        chunkBytes = 0L;
        notification = null;
        context = null;
        pendingIntent = null;
        url = "";
        filePath = "";
        downloadSucceeded = false;
        callback = null;
        handler = new DownloadProgressHandler(this);
    }
}
