/*
 * Subclasses supply the layout id, the view setup, refresh and selection handling, and attachTo
 * drives them. A subclass must set queryInfo before getState or setState is called, since both
 * copy the period's start and end through it.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A page of the statistics tab: it inflates its layout into the tab's page host, runs a query
 * described by queryInfo, and tells statListener when its period changes.
 */
public abstract class StatTab {
	protected Activity activity;
	protected View contentView;
	protected int layoutId;
	protected QueryInfo queryInfo;
	protected UpdateListener statListener;

	public StatTab(Activity host) {
		activity = host;
	}

	protected abstract int getLayoutId();

	public abstract void initViews();

	public abstract void refresh();

	public abstract void onSelect(int requestCode);

	/**
	 * The host is cleared first; the page's view is inflated once and re-added on later calls.
	 */
	public final void attachTo(LinearLayout host) {
		// Clearing the host first also detaches this page's view if it is already in the same
		// host, so addView gets a view without a parent.
		host.removeAllViews();
		layoutId = getLayoutId();
		if (contentView == null) {
			// With attachToRoot false, the view is inflated but not attached; addView below
			// attaches it with fill-parent parameters.
			contentView = LayoutInflater.from(activity).inflate(layoutId, host, false);
		}
		host.addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		// initViews runs on every attach, not only the first, so it has to cope with a view that
		// is being reused.
		initViews();
	}

	public final void startAnimation() {
		contentView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
	}

	public final void setRefreshCallback(UpdateListener listener) {
		statListener = listener;
	}

	public final QueryInfo getQueryInfo() {
		return queryInfo;
	}

	/**
	 * The period shown, so that the other page opens on the same one.
	 */
	public final PagingState getState() {
		// Only the start and end are copied; the other QueryInfo fields stay with this page.
		PagingState state = new PagingState(this);
		state.startTime = queryInfo.startTime;
		state.endTime = queryInfo.endTime;
		return state;
	}

	public final void setState(PagingState state) {
		queryInfo.startTime = state.startTime;
		queryInfo.endTime = state.endTime;
	}

	public final void handleResult(int requestCode) {
		onSelect(requestCode);
	}
}
