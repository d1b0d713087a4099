/*
 * Closes the SettingCopyRight activity it was built with whenever the view it listens to is
 * clicked.
 */
package com.lanrovan.takepic;

import android.view.View;

final class CloseOnClickListener implements View.OnClickListener {
    private SettingCopyRight copyRight;

    CloseOnClickListener(SettingCopyRight copyRight) {
        this.copyRight = copyRight;
    }

    @Override
    public final void onClick(View view) {
        copyRight.finish();
    }
}
