package com.lanrovan.takepic;

import android.os.AsyncTask;
import android.view.View;

final class NearbyLoadMoreTask extends AsyncTask<Integer, Integer, Object> {
	private ChooseTargetNearBy owner;

	NearbyLoadMoreTask(ChooseTargetNearBy nearBy) {
		owner = nearBy;
	}

	@Override
	protected final Object doInBackground(Integer... params) {
		// Runs off the UI thread; the caller must already have advanced page.
		ChooseTargetNearBy.loadPage(owner, owner.page, owner.searchQuery);
		return true;
	}

	@Override
	protected final void onPostExecute(Object result) {
		owner.listView.invalidateViews();
		owner.titleView.setVisibility(View.VISIBLE);
		owner.progressBar.setVisibility(View.INVISIBLE);
		owner.searchButton.setEnabled(true);
		owner.findViewById(R.id.btnUpdate).setEnabled(true);
	}

	@Override
	protected final void onPreExecute() {
		ChooseTargetNearBy.prepareLoad(owner);

		owner.titleView.setVisibility(View.INVISIBLE);
		owner.progressBar.setVisibility(View.VISIBLE);
		// Search and refresh stay disabled until onPostExecute, so neither button (nor the
		// load-more row) can start a second load while this one runs.
		owner.searchButton.setEnabled(false);
		owner.findViewById(R.id.btnUpdate).setEnabled(false);
	}
}
