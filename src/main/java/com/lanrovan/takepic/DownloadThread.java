/*
 * Background thread that downloads the downloader's url. If that succeeds and a callback is set,
 * it passes the resulting file to onFileReady.
 */
package com.lanrovan.takepic;

import java.io.File;

final class DownloadThread extends Thread {
	
	private ApkDownloader download;
	
	DownloadThread(ApkDownloader aDownload) {
		super();
		download = aDownload;
	}
	
	@Override
	public final void run() {
		
		try {
			
			// download the file.
			File file = download.downloadFile(download.url);
			
			// execute callback.
			if (download.callback != null) {
				download.callback.onFileReady(file);
			}
		}
		catch (Exception e) {
			// Any failure, including one thrown by the callback, is only printed. If the download
			// itself fails, onFileReady is never called.
			e.printStackTrace();
		}
	}
}
