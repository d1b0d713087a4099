/*
 * Passes the tapped row's position unchanged to the owner's openTargetEditor; the clicked view and
 * row id are ignored.
 */
package com.lanrovan.takepic;

import android.view.View;
import android.widget.AdapterView;

final class TradeTargetItemClickListener implements AdapterView.OnItemClickListener {
    private SettingTradeTargetMgr owner;

    TradeTargetItemClickListener(SettingTradeTargetMgr settingTradeTargetMgr) {
        this.owner = settingTradeTargetMgr;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        this.owner.openTargetEditor(position);
    }
}
