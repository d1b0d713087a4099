/*
 * Passes the tapped list position unchanged to SettingMainTypeMgr.openMainTypeEditor, together
 * with the owning activity; the clicked view and row id are ignored.
 */
package com.lanrovan.takepic;

import android.view.View;
import android.widget.AdapterView;

final class MainTypeItemClickListener implements AdapterView.OnItemClickListener {
    private SettingMainTypeMgr activity;

    MainTypeItemClickListener(SettingMainTypeMgr settingMainTypeMgr) {
        this.activity = settingMainTypeMgr;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        SettingMainTypeMgr.openMainTypeEditor(this.activity, position);
    }
}
