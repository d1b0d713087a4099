/*
 * Routes clicks on the main-type settings screen: the OK button opens InputMainType for a result
 * with request code 0, the back button finishes the activity, and any other view does nothing.
 */
package com.lanrovan.takepic;

import android.content.Intent;
import android.view.View;

final class MainTypeButtonClickListener implements View.OnClickListener {
    private SettingMainTypeMgr activity;

    MainTypeButtonClickListener(SettingMainTypeMgr settingMainTypeMgr) {
        this.activity = settingMainTypeMgr;
    }

    @Override
    public final void onClick(View view) {
        if (view.getId() == R.id.btnOK) {
            this.activity.startActivityForResult(new Intent(this.activity, InputMainType.class), 0);
        } else if (view.getId() == R.id.btnBack) {
            this.activity.finish();
        }
    }
}
