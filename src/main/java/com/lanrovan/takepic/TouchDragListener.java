/*
 * Fling listener that selects the item under the fling point through PhotoEditFragment's
 * mainAdapter, using the wheel's current size, and then redraws the wheel; both must be set before
 * a fling arrives.
 */
package com.lanrovan.takepic;

import com.lanrovan.takepic.widget.OnFlingListener;

final class TouchDragListener implements OnFlingListener
{
    private PhotoEditFragment owner;
    TouchDragListener(PhotoEditFragment host)
    {
        owner = host;
    }

    public final void onFling(float x, float y)
    {
        owner.mainAdapter.selectAt(x, y, owner.mainWheel.getWidth(), owner.mainWheel.getHeight());
        owner.mainWheel.invalidate();
    }
}
