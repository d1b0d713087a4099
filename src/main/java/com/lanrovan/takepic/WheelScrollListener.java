/*
 * Fling listener for the sub-type wheel: it asks the sub adapter to select at the given point
 * within the wheel's size, then redraws the wheel.
 */
package com.lanrovan.takepic;

import com.lanrovan.takepic.widget.OnFlingListener;

final class WheelScrollListener implements OnFlingListener {
	
	WheelScrollListener(PhotoEditFragment owner) {
		this.owner = owner;
	}
	
	private PhotoEditFragment owner;
	
	@Override
	public final void onFling(float x, float y) {
			
		owner.subAdapter.selectAt(x, y, owner.subWheel.getWidth(),
				owner.subWheel.getHeight());
		owner.subWheel.invalidate();
	}
}
