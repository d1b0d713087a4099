/*
 * Closes the intro screen when its back button is clicked, then clears the web view's cache and
 * history and drops the activity's reference to it; clicks on other views are ignored.
 */
package com.lanrovan.takepic;

import android.view.View;

final class IntroCloseClickListener implements View.OnClickListener {
    private SoftIntroduce introduce;

    IntroCloseClickListener(SoftIntroduce softIntroduce) {
        this.introduce = softIntroduce;
    }

    @Override
    public final void onClick(View view) {
        if (view.equals(this.introduce.btnBack)) {
            this.introduce.finish();
            this.introduce.webView.clearCache(true);
            this.introduce.webView.clearHistory();
            this.introduce.webView = null;
        }
    }
}
