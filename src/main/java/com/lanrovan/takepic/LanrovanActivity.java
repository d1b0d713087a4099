/*
 * Base activity: onCreate applies AppTheme before the platform onCreate so it takes effect, asks
 * for no title bar, then calls MyApp.init. The constructor sets both flags to true. When the user
 * leaves, the stored latitude and longitude are reset to 0.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class LanrovanActivity extends Activity {

    private boolean applyTheme;

    private boolean hideTitle;

    public LanrovanActivity() {
        applyTheme = true;
        hideTitle = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (applyTheme) {
            super.setTheme(R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);
        if (hideTitle) {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        MyApp.init(this);
    }

    @Override
    protected void onUserLeaveHint() {
        MyApp.latitude = 0.0;
        MyApp.longitude = 0.0;
        super.onUserLeaveHint();
    }

}
