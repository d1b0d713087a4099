/*
 * Shows one image at a time from a GalleryImageProvider on a SurfaceView, with zoom levels 1, 2
 * and 4, and shows part of the neighbouring image when the current one is panned aside. Drawing
 * runs on a thread started in surfaceCreated: run waits on that thread object until wakeRenderer
 * sets frameReady, then renderFrame scales the current bitmap through zoomBitmap, places it with
 * computeRect and offsetRect, and copies it with drawCentered. Scaled bitmaps are cached in two
 * entries, one for the current image and one for a neighbour. setCurrent waits for a frame in
 * progress, since both it and renderFrame lock the view.
 */
package com.lanrovan.takepic.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ZoomGallery extends SurfaceView implements SurfaceHolder.Callback, Runnable {


    /**
     * Cleared to end the render loop and set again when a new surface is created.
     */
    private boolean running = true;
    /**
     * Set to request a frame; run clears it before drawing, so a request made during drawing
     * yields one more frame.
     */
    private boolean frameReady = true;

    /**
     * 1, 2 or 4; at 1 the current image is fitted to the view by aspect ratio.
     */
    int zoomLevel = 1;
    private int zoomStep = 2;

    private SurfaceHolder surfaceHolder = null;

    private Thread renderThread;

    int currentIndex = 0;
    /**
     * Where the current image was last placed in view coordinates, pan included.
     */
    Rect currentRect = new Rect();
    /**
     * Pan of the current image; it is subtracted from the image's rectangle, so positive values
     * move it left or up.
     */
    int offsetX = 0;
    int offsetY = 0;
    private Paint paint = new Paint();

    GalleryImageProvider adapter;

    private OnIndexChangedListener selectListener;
    /**
     * Scaled neighbour image; currentTile holds the scaled current image together with its zoom
     * level.
     */
    private GalleryBitmapEntry cachedTile;
    private GalleryBitmapEntry currentTile;

    int viewWidth;
    int viewHeight;
    /**
     * A third of the surface width, recomputed on each surface change.
     */
    int gap;
    boolean gliding;
    int scrollCount;
    private ZoomGalleryTouchHandler touchHandler;
    boolean gestureHandled;

    /**
     * Clamps the index into 0 to count-1, drops both cached bitmaps, and resets zoom and pan, then
     * optionally redraws and notifies. Returns the clamped index, e.g. 9 with 4 images gives 3;
     * with no images it gives 0. Requires an adapter.
     */
    synchronized int setCurrent(int index, boolean isNotify, boolean refresh) {
        currentIndex = index;

        if (currentIndex > adapter.getCount() - 1)
            currentIndex = adapter.getCount() - 1;
        if (currentIndex < 0) currentIndex = 0;

        currentTile = null;
        cachedTile = null;

        zoomLevel = 1;

        offsetX = 0;
        offsetY = 0;

        if (refresh) wakeRenderer();

        if (isNotify && selectListener != null) {
            selectListener.onIndexChanged(currentIndex);
        }

        return currentIndex;
    }


    /**
     * Returns src itself when unzoomed and already within the view. Otherwise it returns a scaled
     * copy, reused from the matching cache entry when the index matches and, for the current
     * image, the zoom too.
     */
    Bitmap zoomBitmap(Bitmap src, int index, boolean current) {
        if (src == null)
            throw new NullPointerException("ZoomGallery can't zoom a NULL src bitmap!");

        Bitmap bitmap = src;
        if (zoomLevel == 1 &&
                src.getWidth() <= viewWidth && src.getHeight() <= viewHeight) {
            bitmap = src;
        } else {
            GalleryBitmapEntry entry = current ? currentTile : cachedTile;
            if (entry != null && entry.bitmap != null && entry.index == index) {
                if (!current || (zoomLevel == entry.zoomLevel)) {
                    return entry.bitmap;
                }
            }

            float nScale;
            if (current) nScale = zoomLevel;
            else nScale = 1.0f;

            int nSrcW = src.getWidth();
            int nSrcH = src.getHeight();

            Log.i("ZoomGallery", "nSrcW = " + String.valueOf(nSrcW) +
                    "nSrcH = " + String.valueOf(nSrcH));

            // Oversized images are fitted by their tighter side, e.g. 4000x3000 in a 1000x1000
            // view gives 1000 / 4000 = 0.25 at zoom 1, or 0.5 at zoom 2.
            if (nSrcW > viewWidth || nSrcH > viewHeight) {
                if (nSrcW * viewHeight < nSrcH * viewWidth) {
                    nScale = nScale * viewHeight / nSrcH;
                } else {
                    nScale = nScale * viewWidth / nSrcW;
                }
            }

            Matrix matrix = new Matrix();
            matrix.postScale(nScale, nScale);

            try {
                // A failed copy is logged and leaves a null bitmap; it is cached, but the lookup
                // above skips null bitmaps, so the next call tries again.
                bitmap = Bitmap.createBitmap(src, 0, 0, Math.max(nSrcW, 1),
                        Math.max(nSrcH, 1), matrix, true);
            } catch (Exception e) {
                bitmap = null;
                Log.e("ZoomGallery", "nSrcW = " + String.valueOf(nSrcW) +
                        "nSrcH = " + String.valueOf(nSrcH));
                Log.e("ZoomGallery", "matrix = " + matrix);
                Log.e("ZoomGallery", "src = " + src);
            }

            entry = new GalleryBitmapEntry(ZoomGallery.this, index,
                    current ? zoomLevel : 1, bitmap);

            // Storing a new current image also drops the neighbour entry.
            if (current) {
                currentTile = entry;
                cachedTile = null;
            } else {
                cachedTile = entry;
            }
        }
        return bitmap;
    }

    /**
     * Gives a centred rectangle for the bitmap: images that fit, and null bitmaps, get the whole
     * view, and larger ones keep their size unless isMatched fits them by aspect ratio. For
     * example, 2000x1000 matched in a 1000x800 view gives 1000x500 with its top at 150.
     */
    final Rect computeRect(Bitmap bitmap, boolean isMatched) {
        Rect r = new Rect(0, 0, viewWidth, viewHeight);

        if (bitmap == null) return r;

        int nWidth = bitmap.getWidth();
        int nHeight = bitmap.getHeight();

        if (nWidth <= viewWidth && nHeight <= viewHeight) {
            nWidth = viewWidth;
            nHeight = viewHeight;
        } else if (isMatched) {
            if (nWidth * viewHeight > nHeight * viewWidth) {
                nHeight = nHeight * viewWidth / nWidth;
                nWidth = viewWidth;
            } else {
                nWidth = nWidth * viewHeight / nHeight;
                nHeight = viewHeight;
            }
        }

        int nDeltaW = (viewWidth - nWidth) >> 1;
        int nDeltaH = (viewHeight - nHeight) >> 1;

        r.set(nDeltaW, nDeltaH, nDeltaW + nWidth, nDeltaH + nHeight);

        return r;
    }

    /**
     * Draws the bitmap at its own size, centred in placeRect and clipped to the view; when
     * placeRect hangs off the left or top edge, the source rectangle skips the hidden part so the
     * visible part stays in place.
     */
    private void drawCentered(Canvas canvas, Bitmap bitmap, Rect placeRect) {
        if (bitmap == null || placeRect == null) {
            return;
        }
        Rect sRect;
        Rect dRect;

        int nHeight = placeRect.bottom - placeRect.top;
        int nWidth = placeRect.right - placeRect.left;
        int nDeltaW = 0;
        int nDeltaH = 0;
        int nDeltaX = 0;
        int nDeltaY = 0;

        if (nWidth > bitmap.getWidth() || nHeight > bitmap.getHeight()) {
            // Centring margins; a dimension where the bitmap is larger gives a negative margin.
            nDeltaW = (nWidth - bitmap.getWidth()) >> 1;
            nDeltaH = (nHeight - bitmap.getHeight()) >> 1;
        }

        dRect = new Rect(Math.max(0, placeRect.left + nDeltaW),
                Math.max(0, placeRect.top + nDeltaH),
                Math.min(viewWidth, placeRect.right - nDeltaW),
                Math.min(viewHeight, placeRect.bottom - nDeltaH));

        nWidth = dRect.right - dRect.left;
        nHeight = dRect.bottom - dRect.top;

        if (placeRect.left < -nDeltaW) {
            nDeltaX = Math.abs(nDeltaW + placeRect.left);
        }

        if (placeRect.top < -nDeltaH) {
            nDeltaY = Math.abs(nDeltaH + placeRect.top);
        }

        sRect = new Rect(nDeltaX, nDeltaY, nWidth + nDeltaX, nHeight + nDeltaY);

        canvas.drawBitmap(bitmap, sRect, dRect, paint);
    }

    static void offsetRect(Rect rect, int offsetX, int offsetY) {
        if (rect == null) {
            return;
        }

        // Shifts the rectangle in place by the negative of the offsets.
        rect.left -= offsetX;
        rect.top -= offsetY;
        rect.right -= offsetX;
        rect.bottom -= offsetY;
    }

    public ZoomGallery(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setAntiAlias(true);
        // This black paint also clears the surface at the start of each frame.
        paint.setColor(Color.BLACK);
        surfaceHolder = this.getHolder();
        surfaceHolder.addCallback(this);
        this.setFocusable(true);
        touchHandler = new ZoomGalleryTouchHandler(this, context);
    }

    /**
     * Does nothing until surfaceCreated has made the thread, whose object is also the monitor run
     * waits on.
     */
    final void wakeRenderer() {
        if (renderThread != null) {
            synchronized (renderThread) {
                frameReady = true;
                renderThread.notifyAll();
            }
        }
    }

    private synchronized void renderFrame() {
        Canvas canvas = surfaceHolder.lockCanvas();
        if (surfaceHolder == null || canvas == null) {
            return;
        }

        // Clears the previous frame before anything else is drawn.
        canvas.drawRect(0, 0, viewWidth, viewHeight, paint);

        if (adapter == null || adapter.getCount() <= 0) {
            surfaceHolder.unlockCanvasAndPost(canvas);
            return;
        }

        // An index out of range is clamped through setCurrent, which also notifies the listener
        // and clears the caches.
        int nIndex = currentIndex;
        if (nIndex < 0) {
            nIndex = setCurrent(0, true, false);
        } else if (nIndex >= adapter.getCount()) {
            nIndex = setCurrent(adapter.getCount() - 1, true, false);
        }

        Bitmap bitmap = zoomBitmap(adapter.getBitmap(nIndex), nIndex, true);

        currentRect = computeRect(bitmap, zoomLevel == 1);
        offsetRect(currentRect, offsetX, offsetY);
        drawCentered(canvas, bitmap, currentRect);

        // If the current image's left edge is inside the view, the previous image is drawn one
        // view width to the left of that edge; otherwise, if its right edge is inside, the next
        // image is drawn starting at that edge.
        if (nIndex > 0 && currentRect.left > 0) {
            bitmap = zoomBitmap(adapter.getBitmap(nIndex - 1), nIndex - 1, false);
            Rect r = computeRect(bitmap, true);
            offsetRect(r, viewWidth - currentRect.left, 0);
            drawCentered(canvas, bitmap, r);
        } else if (nIndex < adapter.getCount() - 1 && currentRect.right < viewWidth) {
            bitmap = zoomBitmap(adapter.getBitmap(nIndex + 1), nIndex + 1, false);
            Rect r = computeRect(bitmap, true);
            offsetRect(r, -currentRect.right, 0);
            drawCentered(canvas, bitmap, r);
        }

        surfaceHolder.unlockCanvasAndPost(canvas);
    }

    public final int getCurrentIndex() {
        return currentIndex;
    }

    public final int selectIndex(int index) {
        return setCurrent(index, false, true);
    }

    public final void setSelectListener(OnIndexChangedListener listener) {
        selectListener = listener;
    }

    public final void setAdapter(GalleryImageProvider adapter) {
        this.adapter = adapter;
        this.currentIndex = 0;
        this.zoomLevel = 1;
        this.offsetX = 0;
        this.offsetY = 0;
        this.currentTile = null;
        this.cachedTile = null;

        wakeRenderer();
    }

    public final void zoomIn() {
        // Doubles the zoom up to 4 and keeps the pan; zoomOut halves it and recentres the image.
        if (zoomLevel < 4 && adapter != null) {
            zoomLevel *= zoomStep;
            wakeRenderer();
        }
    }

    public final void zoomOut() {
        if (zoomLevel > 1 && adapter != null) {
            zoomLevel /= zoomStep;
            offsetX = 0;
            offsetY = 0;
            wakeRenderer();
        }
    }

    /**
     * The notify wakes a waiting render thread so it can see running is false and exit. Does
     * nothing more before the surface exists.
     */
    public final void stopRendering() {
        running = false;
        if (renderThread == null) return;
        synchronized (renderThread) {
            renderThread.notifyAll();
        }
    }

    public final void requestRender() {
        wakeRenderer();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only press, release and move reach the handler; any other action returns false.
        if (event == null) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                gestureHandled = false;
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                break;
            default:
                return false;
        }

        // gestureHandled is cleared on each press; once set during a gesture, it keeps the
        // remaining events consumed.
        return touchHandler.onTouchEvent(event) || gestureHandled ||
                super.onTouchEvent(event);
    }

    @Override
    public void run() {
        while (running) {
            synchronized (renderThread) {
                // The wait is not in a loop, so any wake draws a frame.
                if (!frameReady && running) {
                    try {
                        renderThread.wait();
                    } catch (Exception e) {
                    }
                }
                frameReady = false;
            }

            // Checked again after waking, since stopRendering notifies in order to end the loop.
            if (!running) {
                break;
            }
            renderFrame();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The surface size becomes the view size used for fitting and clipping.
        viewWidth = width;
        viewHeight = height;

        gap = viewWidth / 3;
        wakeRenderer();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A fresh thread is started for each surface, with a frame requested at once.
        frameReady = true;
        running = true;

        renderThread = new Thread(this);
        renderThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopRendering();
        // The surface goes once this returns, so a frame being drawn has to end first.
        try {
            renderThread.join();
        } catch (InterruptedException e) {
        }
    }
}
