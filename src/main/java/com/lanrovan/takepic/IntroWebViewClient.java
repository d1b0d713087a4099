/*
 * Ties the intro page's loading progress to its hint view: each page start posts VISIBLE and each
 * page finish posts GONE through the activity's postUiState.
 */
package com.lanrovan.takepic;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class IntroWebViewClient extends WebViewClient {
    private SoftIntroduce introduce;

    IntroWebViewClient(SoftIntroduce softIntroduce) {
        this.introduce = softIntroduce;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        // Hides the loading hint once the page finishes.
        this.introduce.postUiState(View.GONE);
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        // Shows the hint as soon as loading starts.
        this.introduce.postUiState(View.VISIBLE);
        super.onPageStarted(webView, url, bitmap);
    }

    /**
     * URL handling is left to the base WebViewClient, which returns false, so the web view keeps
     * loading each link itself.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return super.shouldOverrideUrlLoading(webView, url);
    }
}
