/*
 * Handles the sub-type screen's two buttons. Add opens InputType with the parent record id under
 * "Parent_Record_Id" and request code 0, so the result returns with code 0. Back finishes the
 * screen. Other views are ignored.
 */
package com.lanrovan.takepic;

import android.content.Intent;
import android.view.View;

final class SubTypeClickListener implements View.OnClickListener {
    private SettingSubTypeMgr activity;

    SubTypeClickListener(SettingSubTypeMgr activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (v.equals(activity.addButton)) {
            Intent intent = new Intent(activity, InputType.class);
            intent.putExtra("Parent_Record_Id", activity.parentId);
            activity.startActivityForResult(intent, 0);
        } else if (v.equals(activity.backButton)) {
            activity.finish();
        }
    }
}
