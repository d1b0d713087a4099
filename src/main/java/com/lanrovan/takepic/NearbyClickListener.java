/*
 * Handles the nearby screen's buttons: back closes it, refresh and search empty the list and
 * reload from page one, and clear empties the search box.
 */
package com.lanrovan.takepic;

import android.view.View;

final class NearbyClickListener implements View.OnClickListener {
	private ChooseTargetNearBy owner;

	NearbyClickListener(ChooseTargetNearBy nearBy) {
		owner = nearBy;
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft: // back
			owner.finish();
			break;
		case R.id.btnUpdate: // refresh
			// Refresh drops any typed query, so page one reloads unfiltered.
			owner.items.clear();
			owner.page = 1;
			owner.searchQuery = "";
			owner.loadLocations();
			break;
		case R.id.btnSearch: // search
			AppUtil.hideKeyboard(owner, owner.searchEdit);
			owner.items.clear();
			owner.page = 1;
			// The query is read only after the list is reset, so every search starts from page
			// one.
			owner.searchQuery = owner.searchEdit.getText().toString();
			owner.loadLocations();
			break;
		case R.id.btnClearNearby: // clear search text
			if (owner.searchEdit.getText() != null && owner.searchEdit.getText().length() > 0) {
				owner.searchEdit.setText("");
			}
			break;
		default:
			break;
		}
	}
}
