/*
 * Handles scroll and fling gestures for the zoom gallery. It works through the touch handler's
 * gallery reference and updates the gallery's shared state: offsets, scrollCount and
 * gestureHandled. A drag moves the image offset, then wakes the renderer to redraw it. A fling
 * works out how far the current image must scroll, then hands that distance to snapToEdge to
 * animate.
 */
package com.lanrovan.takepic.widget;

import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.MotionEvent;

final class GalleryGestureListener extends GestureDetector.SimpleOnGestureListener {

    private ZoomGalleryTouchHandler touchHandler;
    private ZoomGallery gallery;
    
    GalleryGestureListener(ZoomGalleryTouchHandler touchHandler, ZoomGallery gallery){
        super();        
        this.touchHandler = touchHandler;
        this.gallery = gallery;
    }

    @Override
    public final boolean onFling(MotionEvent downEvent, MotionEvent upEvent, float velocityX, float velocityY) {
        // Marks the gesture as handled and rebuilds the current image's on-screen rectangle from
        // its zoomed bitmap plus the current offsets, so the edge tests below see where it is
        // drawn now.
        touchHandler.gallery.gestureHandled = true;
        Bitmap currentBitmap = touchHandler.gallery.zoomBitmap(
                touchHandler.gallery.adapter.getBitmap(touchHandler.gallery.currentIndex),
                touchHandler.gallery.currentIndex, true);
        
        touchHandler.gallery.currentRect = touchHandler.gallery.computeRect(
                currentBitmap, touchHandler.gallery.zoomLevel == 1);
        ZoomGallery.offsetRect(
                touchHandler.gallery.currentRect, touchHandler.gallery.offsetX, touchHandler.gallery.offsetY);
        
        int distanceLeft = touchHandler.gallery.currentRect.left;
        int distanceRight = touchHandler.gallery.viewWidth - touchHandler.gallery.currentRect.right;
        
        // Picks a scroll distance from which edge shows empty space. A small gap, or one at either
        // end of the list, is pulled back flush. A gap of at least gallery.gap brings in the
        // neighbouring image. For example, with viewWidth 480 and gap 50, left 30 gives -30, while
        // left 200 on a later image gives 480 - 200 = 280.
        if (distanceLeft > 0 && (distanceLeft < touchHandler.gallery.gap
                || touchHandler.gallery.currentIndex <= 0)) {
            touchHandler.gallery.scrollCount = -touchHandler.gallery.currentRect.left;
        } else if (distanceRight > 0 && (distanceRight < touchHandler.gallery.gap
                || touchHandler.gallery.currentIndex >= touchHandler.gallery.adapter.getCount() - 1)) {
            touchHandler.gallery.scrollCount = distanceRight;
        } else if (distanceLeft >= touchHandler.gallery.gap && touchHandler.gallery.currentIndex > 0) {
            touchHandler.gallery.scrollCount = touchHandler.gallery.viewWidth - distanceLeft;                    
        } else if (distanceRight >= touchHandler.gallery.gap && touchHandler.gallery.currentIndex
                < touchHandler.gallery.adapter.getCount() - 1) {
            touchHandler.gallery.scrollCount = distanceRight - touchHandler.gallery.viewWidth;
        } else {
            // No edge is exposed, so the fling is not consumed and nothing snaps.
            return false;
        }
        
        touchHandler.snapToEdge();
        return true;
    }

    @Override
    public final boolean onScroll(MotionEvent downEvent, MotionEvent currentEvent,
            float distanceX, float distanceY) {
        touchHandler.gallery.gestureHandled = true;
        // Horizontal drag always moves the offset, so the image can be pulled past its edges for
        // the fling and scroll logic to resolve.
        touchHandler.gallery.offsetX += distanceX;

        // Vertical panning only applies when zoomed. Each step is taken only if the shifted top
        // edge stays above 0, or the shifted bottom edge stays below viewHeight, so no blank band
        // appears.
        if (touchHandler.gallery.zoomLevel > 1) {
            if (distanceY < 0 && touchHandler.gallery.currentRect.top - distanceY < 0)
                touchHandler.gallery.offsetY += distanceY;
            else if (distanceY > 0 &&
                    touchHandler.gallery.currentRect.bottom - distanceY > touchHandler.gallery.viewHeight)
                touchHandler.gallery.offsetY += distanceY;
        }
        
        touchHandler.gallery.wakeRenderer();
        return true;
    }

}
