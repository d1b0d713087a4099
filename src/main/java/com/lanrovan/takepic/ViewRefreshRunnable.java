/*
 * Refreshes the pie chart controller: redraws its list, feeds queryItems to the chart and redraws
 * it, skipping any null view, then refreshes tab enabled state.
 */
package com.lanrovan.takepic;

final class ViewRefreshRunnable implements Runnable {
	private PieChartController owner;

	ViewRefreshRunnable(PieChartController controller) {
		owner = controller;
	}

	@Override
	public final void run() {
		// rebuild list
		if (owner.listView != null) {
			owner.listView.invalidateViews();
		}

		// refresh chart
		if (owner.pieView != null) {
			owner.pieView.setData(owner.queryItems);
			owner.pieView.invalidate();
		}

		owner.refreshTabEnabled();
	}
}
