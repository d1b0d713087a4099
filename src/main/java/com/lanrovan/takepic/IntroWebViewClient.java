package com.lanrovan.takepic;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class IntroWebViewClient extends WebViewClient {
    private SoftIntroduce introduce;

    IntroWebViewClient(SoftIntroduce softIntroduce) {
        this.introduce = softIntroduce;
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        // Hides the loading hint once the page finishes (8 is View.GONE).
        this.introduce.postUiState(8);
    }

    @Override
    public final void onPageStarted(WebView webView, String str, Bitmap bitmap) {
        // Shows the hint (0 is View.VISIBLE) as soon as loading starts.
        this.introduce.postUiState(0);
        super.onPageStarted(webView, str, bitmap);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String str) {
        // Defers to the default behaviour, so the web view loads links itself.
        return super.shouldOverrideUrlLoading(webView, str);
    }
}
