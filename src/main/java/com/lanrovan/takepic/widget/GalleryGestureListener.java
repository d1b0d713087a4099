package com.lanrovan.takepic.widget;

import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Pans the image on drag. On fling, it picks a scrollCount and hands it to snapToEdge.
 */
final class GalleryGestureListener extends GestureDetector.SimpleOnGestureListener {

    private ZoomGalleryTouchHandler state;
    private ZoomGallery gallery;
    
    GalleryGestureListener(ZoomGalleryTouchHandler inputState, ZoomGallery gallery){
        super();        
        state = inputState;
        this.gallery = gallery;
    }

    @Override
    public final boolean onFling(MotionEvent downEvent, MotionEvent upEvent, float vX, float vY) {
        state.gallery.gestureHandled = true;
        Bitmap currentBitmap = state.gallery.zoomBitmap(
                state.gallery.adapter.getBitmap(state.gallery.currentIndex),
                state.gallery.currentIndex, true);
        
        // Rebuilds currentRect from the bitmap plus the current offsets, so the edge distances
        // below match what is on screen.
        state.gallery.currentRect = state.gallery.computeRect(
                currentBitmap, state.gallery.zoomLevel == 1);
        ZoomGallery.offsetRect(
                state.gallery.currentRect, state.gallery.offsetX, state.gallery.offsetY);
        
        int distanceLeft = state.gallery.currentRect.left;
        int distanceRight = state.gallery.viewWidth - state.gallery.currentRect.right;
        
        // Order matters. A gap smaller than gap, or any gap at the first or last image, snaps
        // flush back to the edge. A larger gap with a neighbour scrolls the rest of a view width.
        // For example, viewWidth 480 with left 100 gives scrollCount 380.
        if (distanceLeft > 0 && (distanceLeft < state.gallery.gap
                || state.gallery.currentIndex <= 0)) {
            state.gallery.scrollCount = -state.gallery.currentRect.left;
        } else if (distanceRight > 0 && (distanceRight < state.gallery.gap
                || state.gallery.currentIndex >= state.gallery.adapter.getCount() - 1)) {
            state.gallery.scrollCount = distanceRight;
        } else if (distanceLeft >= state.gallery.gap && state.gallery.currentIndex > 0) {
            state.gallery.scrollCount = state.gallery.viewWidth - distanceLeft;                    
        } else if (distanceRight >= state.gallery.gap && state.gallery.currentIndex
                < state.gallery.adapter.getCount() - 1) {
            state.gallery.scrollCount = distanceRight - state.gallery.viewWidth;
        } else {
            // Returns false when no edge shows a gap, leaving the position as it is.
            return false;
        }
        
        state.snapToEdge();
        return true;
    }

    @Override
    public final boolean onScroll(MotionEvent downEvent, MotionEvent currentEvent,
            float distanceX, float distanceY) {
        state.gallery.gestureHandled = true;
        // Horizontal panning always applies. Vertical panning applies only when zoomed in, and
        // only while the moved edge stays outside the view.
        state.gallery.offsetX += distanceX;

        if (state.gallery.zoomLevel > 1) {
            if (distanceY < 0 && state.gallery.currentRect.top - distanceY < 0)
                state.gallery.offsetY += distanceY;
            else if (distanceY > 0 &&
                    state.gallery.currentRect.bottom - distanceY > state.gallery.viewHeight)
                state.gallery.offsetY += distanceY;
        }
        
        state.gallery.wakeRenderer();
        return true;
    }

}
