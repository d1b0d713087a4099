/*
 * Routes clicks on the trade-target settings screen: the OK button opens InputTradeTarget for a
 * result with request code 0, the back button finishes the activity, and any other view does
 * nothing.
 */
package com.lanrovan.takepic;

import android.content.Intent;
import android.view.View;

final class TradeTargetButtonClickListener implements View.OnClickListener {
    private SettingTradeTargetMgr owner;

    TradeTargetButtonClickListener(SettingTradeTargetMgr settingTradeTargetMgr) {
        this.owner = settingTradeTargetMgr;
    }

    @Override
    public final void onClick(View view) {
        if (view.getId() == R.id.btnOK) {
            this.owner.startActivityForResult(new Intent(this.owner, InputTradeTarget.class), 0);
        } else if (view.getId() == R.id.btnBack) {
            this.owner.finish();
        }
    }
}
