package com.lanrovan.takepic.widget;

import android.os.Handler;
import android.os.Message;

/**
 * Animates WheelScroller's Scroller one frame per message, along the axis chosen by
 * owner.horizontal. Each frame passes the change in position to the listener's onScroll, then
 * reposts itself until the Scroller finishes. At that point message 0 calls finishScroll, which
 * starts the settle phase as message 1. Message 1 then ends with endScroll.
 */
final class ScrollMessageHandler extends Handler {

    private WheelScroller owner;

    ScrollMessageHandler(WheelScroller scroller) {
        super();
        owner = scroller;
    }

    @Override
    public final void handleMessage(Message message) {
        owner.scroller.computeScrollOffset();
        int currX = owner.scroller.getCurrX();
        int currY = owner.scroller.getCurrY();
        int delta;

        if (owner.horizontal) {
            // Delta is last minus current; lastX 0 and currX 12 report -12.
            delta = owner.lastX - currX;
            owner.lastX = currX;
        } else {
            delta = owner.lastY - currY;
            owner.lastY = currY;
        }

        if (delta != 0)
            owner.listener.onScroll(delta);

        if (owner.horizontal) {
            if (Math.abs(currX - owner.scroller.getFinalX()) <= 0) {
                currX = owner.scroller.getFinalX();
                owner.scroller.forceFinished(true);
            }
        } else if (Math.abs(currY - owner.scroller.getFinalY()) <= 0) {
            currY = owner.scroller.getFinalY();
            owner.scroller.forceFinished(true);
        }

        if (!owner.scroller.isFinished()) {
            // Keeps the same message kind so the running phase continues.
            owner.handler.sendEmptyMessage(message.what);
        } else if (message.what == 0) {
            owner.finishScroll();
        } else {
            owner.endScroll();
        }
    }
}
