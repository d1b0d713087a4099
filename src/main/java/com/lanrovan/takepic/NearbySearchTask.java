/*
 * Loads one page of nearby locations off the UI thread, using the owner's current page and query.
 * Before the load it prepares the owner, hides the list behind a hint and disables refresh and
 * search. Afterwards it shows the results, swaps the list back in and re-enables both buttons.
 */
package com.lanrovan.takepic;

import android.os.AsyncTask;
import android.view.View;

final class NearbySearchTask extends AsyncTask<Integer, Integer, Object> {
	private ChooseTargetNearBy owner;

	NearbySearchTask(ChooseTargetNearBy nearBy) {
		owner = nearBy;
	}

	@Override
	protected final Object doInBackground(Integer... params) {
		ChooseTargetNearBy.loadPage(owner, owner.page, owner.searchQuery);
		return true;
	}

	@Override
	protected final void onPostExecute(Object result) {
		ChooseTargetNearBy.showResults(owner);

		owner.listView.setVisibility(View.VISIBLE);
		owner.listHintView.setVisibility(View.GONE);
		
		View refresh = owner.findViewById(R.id.btnUpdate);
		View search = owner.findViewById(R.id.btnSearch);
		refresh.setEnabled(true);
		search.setEnabled(true);
	}

	@Override
	protected final void onPreExecute() {
		ChooseTargetNearBy.prepareLoad(owner);

		owner.listView.setVisibility(View.GONE);
		owner.listHintView.setVisibility(View.VISIBLE);

		View refresh = owner.findViewById(R.id.btnUpdate);
		View search = owner.findViewById(R.id.btnSearch);
		// Keeping both buttons disabled until onPostExecute stops a second load from starting
		// while this one runs.
		refresh.setEnabled(false);
		search.setEnabled(false);
	}
}
