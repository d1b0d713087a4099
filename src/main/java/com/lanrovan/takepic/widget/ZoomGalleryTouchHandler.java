/*
 * Turns touch events on a ZoomGallery into gestures and, on release, into a snap scroll. The snap
 * aligns the current image with a view edge or moves it by a whole view width toward a neighbour.
 * A GestureDetector with long press turned off sees each event first, and only events it leaves
 * unhandled reach the release logic. snapToEdge runs the Scroller over gallery.scrollCount pixels
 * in 400 ms and posts start and end messages through the handler. The handler and the gesture
 * listener both get this object and share its scroller, offset and handler fields.
 */
package com.lanrovan.takepic.widget;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

public final class ZoomGalleryTouchHandler
{
    final ZoomGallery gallery;
    Handler handler;
    private GestureDetector detector;
    private Context context;
    Scroller scroller;
    private final  int msgScrollEnd;
    private final  int msgScrollStart;
    int offset;

    public ZoomGalleryTouchHandler(ZoomGallery gallery, Context context)
    {
        this.gallery = gallery;
        // Message codes 0 for scroll start and 1 for scroll end.
        msgScrollStart = 0;
        msgScrollEnd = 1;
        this.handler = new GalleryScrollHandler(this);
        detector = new GestureDetector(context, new GalleryGestureListener(this, gallery));
        detector.setIsLongpressEnabled(false);
        this.scroller=new Scroller(context);
        this.context = context;
    }

    private void sendScrollMessage(int what)
    {
        // Removing both codes first leaves only the newest queued, so a start that has not yet
        // been handled is dropped when an end follows it.
        handler.removeMessages(msgScrollStart);
        handler.removeMessages(msgScrollEnd);
        handler.sendEmptyMessage(what);
    }

    /**
     * Scrolls only when scrollCount is beyond ±1 px. It stops any running scroll and resets offset
     * so progress counts from the new start. The end message is sent in every case.
     */
    final void snapToEdge()
    {
        if (Math.abs(gallery.scrollCount) > 1)
        {
            final int distance = gallery.scrollCount;
            scroller.forceFinished(true);
            this.offset = 0;
            scroller.startScroll(0, 0, distance, 0, 400);
            sendScrollMessage(msgScrollStart);
            if (!gallery.gliding)
            {
                gallery.gliding = true;
            }
        }
        sendScrollMessage(msgScrollEnd);
    }

    public final void stopScroll(){
        scroller.forceFinished(true);
    }

    public final boolean onTouchEvent(MotionEvent event){
        boolean handled = false;
        // With no adapter or no images, nothing is handled and false is returned.
        if (gallery.adapter != null && gallery.adapter.getCount() > 0)
        {
            if (detector.onTouchEvent(event)){
                handled = true;
            }
            else {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:{
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:{
                        break;
                    }
                    default: {
                        // All actions other than down and move end up here and return true, but
                        // only ACTION_UP computes a snap.
                        if (event.getAction() == MotionEvent.ACTION_UP)
                        {
                            // leftEdge is the space between the view's left side and the image's
                            // left side, and rightEdge the space on the right; negative means the
                            // image extends past that side.
                            final int leftEdge = gallery.currentRect.left;
                            final int rightEdge = gallery.viewWidth - gallery.currentRect.right;

                            // Example: view 480 wide, image from 30 to 510, gap 40: leftEdge 30 is
                            // below the gap, so scrollCount is -30. The same happens for any
                            // positive leftEdge on the first image.
                            if (leftEdge > 0 && (leftEdge < gallery.gap || gallery.currentIndex <= 0))
                            {
                                gallery.scrollCount = -gallery.currentRect.left;
                            }
                            else if (rightEdge > 0 && (rightEdge < gallery.gap || gallery.currentIndex >= gallery.adapter.getCount() - 1))
                            {
                                gallery.scrollCount = rightEdge;
                            }
                            else if (leftEdge < gallery.gap || gallery.currentIndex <= 0 )
                            {
                                if (rightEdge >= gallery.gap && gallery.currentIndex < gallery.adapter.getCount() - 1)
                                {
                                    // Example: rightEdge 200 with gap 40 and a later image present
                                    // gives 200 - 480 = -280.
                                    gallery.scrollCount = rightEdge - gallery.viewWidth;
                                }
                                else
                                {
                                    // The image covers both sides, so no snap starts and false is
                                    // returned; the break skips the handled = true below.
                                    handled = false;
                                    break;
                                }
                            }
                            else
                            {
                                // Example: leftEdge 200 with gap 40 and an image before this one
                                // gives 480 - 200 = 280.
                                gallery.scrollCount = gallery.viewWidth - leftEdge;
                            }
                            snapToEdge();
                        }
                        handled = true;
                    }
                }
            }
        }
        return handled;
    }
}
