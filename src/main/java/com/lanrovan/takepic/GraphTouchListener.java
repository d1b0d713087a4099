package com.lanrovan.takepic;

import com.lanrovan.takepic.widget.OnWheelGestureListener;

/**
 * Turns wheel gestures into the adapter's pressed state and redraws after each change. Both start
 * and end clear the press. A fling marks the entry at the touch point as pressed. Every call does
 * nothing if the adapter or the wheel view is missing.
 */
final class GraphTouchListener implements OnWheelGestureListener {
	
	private ChooseTargetPopup host;
	
	GraphTouchListener(ChooseTargetPopup aHost) {
		host = aHost;
	}
	
	@Override
	public final void onStart() {
		
		if (host.adapter != null && host.wheelView != null) {
			// Passes false with the view size to reset any press left over from an earlier
			// gesture.
			host.adapter.pressAt(
				false, 
				host.wheelView.getWidth(), 
				host.wheelView.getHeight());
			host.wheelView.invalidate();
		}
	}
	
	@Override
	public final void onFling(float x, float y) {
		
		if (host.adapter != null && host.wheelView != null) {
			// The true flag marks the entry at (x, y) as pressed, measured against the wheel's
			// width and height.
			host.adapter.pressByTouch(
				x, y, true, 
				host.wheelView.getWidth(), 
				host.wheelView.getHeight());
			host.wheelView.invalidate();
		}
	}
	
	@Override
	public final void onEnd() {
		
		if (host.adapter != null && host.wheelView != null) {
			// Clears the press again so no entry stays highlighted after the gesture ends.
			host.adapter.pressAt(
				false,
				host.wheelView.getWidth(), 
				host.wheelView.getHeight());
			host.wheelView.invalidate();
		}
	}
}
