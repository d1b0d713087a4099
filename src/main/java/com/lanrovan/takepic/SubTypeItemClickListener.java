/*
 * Passes the tapped row's position to the sub-type screen's editor; the row id and view are not
 * used.
 */
package com.lanrovan.takepic;

import android.view.View;
import android.widget.AdapterView;

final class SubTypeItemClickListener implements AdapterView.OnItemClickListener {
    private SettingSubTypeMgr activity;

    SubTypeItemClickListener(SettingSubTypeMgr activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        activity.openSubTypeEditor(position);
    }
}
