/*
 * Fling listener for the chooser's wheel. It selects the entry under the touch point, scaled to
 * the wheel view's current size, and then redraws the wheel.
 */
package com.lanrovan.takepic;

import com.lanrovan.takepic.widget.OnFlingListener;

final class GraphScrollListener implements OnFlingListener {
	
	private ChooseTargetPopup host;
	
	GraphScrollListener(ChooseTargetPopup aHost) {
		host = aHost;
	}
	
	@Override
	public final void onFling(float x, float y) {
		
		if (host.adapter != null) {
			host.adapter.selectByTouch(x, y, host.wheelView.getWidth(), host.wheelView.getHeight());
		}
		// Redraws even when there is no adapter, so wheelView must be set whenever a fling
		// arrives.
		host.wheelView.invalidate();
	}
}
