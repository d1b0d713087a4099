/*
 * Ignores the user agent, content disposition, MIME type and length. Only the URL goes into an
 * ACTION_VIEW intent started from the SoftIntroduce screen, and whichever app handles it does the
 * fetching.
 */
package com.lanrovan.takepic;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

/**
 * A download link on the recommended-apps page is handed to the system, which fetches the file.
 */
final class IntroDownloadListener implements DownloadListener {
	private SoftIntroduce introduce;

	IntroDownloadListener(SoftIntroduce softIntroduce) {
		this.introduce = softIntroduce;
	}

	@Override
	public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
			long contentLength) {
		introduce.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
