/*
 * Forwards wheel gestures from PhotoEditFragment's mainWheel to its mainAdapter, passing the
 * wheel's current width and height with each call and then invalidating the wheel so it redraws.
 * Every callback does nothing while either the adapter or the wheel is null.
 */
package com.lanrovan.takepic;

import com.lanrovan.takepic.widget.OnWheelGestureListener;

final class GestureListener implements OnWheelGestureListener
{
    private PhotoEditFragment owner;
    GestureListener(PhotoEditFragment host)
    {
        owner = host;
    }

    public final void onStart()
    {
        if(owner.mainAdapter != null && owner.mainWheel != null)
        {
            // onStart and onEnd make the same call, clearing the pressed state when a gesture
            // begins and when it ends, so only onFling marks a press.
            owner.mainAdapter.setPressedAt(false, owner.mainWheel.getWidth(), owner.mainWheel.getHeight());
            owner.mainWheel.invalidate();
        }
    }

    public final void onFling(float x, float y)
    {
        if(owner.mainAdapter != null && owner.mainWheel != null)
        {
            owner.mainAdapter.pressAt(x, y, true, owner.mainWheel.getWidth(), owner.mainWheel.getHeight());
            owner.mainWheel.invalidate();
        }
    }

    public final void onEnd()
    {
        if(owner.mainAdapter != null && owner.mainWheel != null)
        {
            owner.mainAdapter.setPressedAt(false, owner.mainWheel.getWidth(), owner.mainWheel.getHeight());
            owner.mainWheel.invalidate();
        }
    }
}
