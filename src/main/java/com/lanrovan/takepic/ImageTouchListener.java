/*
 * Mirrors wheel gestures onto the photo edit fragment's sub-type adapter: start and end clear the
 * pressed state, a fling presses at its point, and each change redraws the sub wheel.
 */
package com.lanrovan.takepic;

import com.lanrovan.takepic.widget.OnWheelGestureListener;

final class ImageTouchListener implements OnWheelGestureListener {
	private PhotoEditFragment owner;

	ImageTouchListener(PhotoEditFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void onStart() {
		// If the adapter or the wheel is absent, the gesture is ignored; each call passes the
		// wheel's current width and height along.
		if(owner.subAdapter != null && owner.subWheel != null) {
			owner.subAdapter.setPressedAt(false, 
					owner.subWheel.getWidth(), owner.subWheel.getHeight());
			owner.subWheel.invalidate();
		}
	}

	@Override
	public final void onFling(float x, float y) {
		if(owner.subAdapter != null && owner.subWheel != null) {
			owner.subAdapter.pressAt(x, y, true, 
					owner.subWheel.getWidth(), owner.subWheel.getHeight());
			owner.subWheel.invalidate();
		}
	}

	@Override
	public final void onEnd() {
		if(owner.subAdapter != null && owner.subWheel != null) {
			owner.subAdapter.setPressedAt(false, 
					owner.subWheel.getWidth(), owner.subWheel.getHeight());
			owner.subWheel.invalidate();
		}
	}

}
