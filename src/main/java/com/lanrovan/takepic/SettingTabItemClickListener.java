/*
 * Opens the activity named by the tapped settings item's class name, with request code 14 for the
 * user item and 0 for the rest.
 */
package com.lanrovan.takepic;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

final class SettingTabItemClickListener implements AdapterView.OnItemClickListener {
	private SettingsTab owner;

	SettingTabItemClickListener(SettingsTab owner) {
		this.owner = owner;
	}

	@Override
	public final void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
		// null check
		if (view == null) {
			return;
		}

		// An unknown class name throws ClassNotFoundException, which is caught and printed, so the
		// tap does nothing.
		try {
			SettingItem item = (SettingItem) owner.settingList.getItemAtPosition(pos);
			if (item != null) {
				Intent intent = new Intent(owner.activity, Class.forName(item.className));
				if(item.title == R.string.settingUser) {
					owner.activity.startActivityForResult(intent, 14);
				} else {
					owner.activity.startActivityForResult(intent, 0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
