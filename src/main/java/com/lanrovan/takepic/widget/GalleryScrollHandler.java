package com.lanrovan.takepic.widget;

import android.os.Handler;
import android.os.Message;

/**
 * Drives the gallery's scroll animation one frame per message. Each frame reads the touch
 * handler's Scroller and adds the change in x to the gallery's offsetX. It then reposts the same
 * message until the Scroller finishes. When it finishes, message 0 hands off to snapToEdge, and
 * any other message settles the gallery on an image.
 */
final class GalleryScrollHandler extends Handler {

    private ZoomGalleryTouchHandler owner;

    GalleryScrollHandler(ZoomGalleryTouchHandler touchHandler) {
        super();
        this.owner = touchHandler;
    }

    @Override
    public final void handleMessage(Message message) {
        owner.scroller.computeScrollOffset();
        int currX = owner.scroller.getCurrX();        
        // The change is the last position minus the current one; with offset 0 and currX 12, delta
        // is -12 and offset becomes 12.
        int delta = owner.offset - currX;
        owner.offset = currX;

        if (delta != 0) {
            // Limits scrollCount to one view width either way and stops the animation once it
            // would go past that.
            if (owner.gallery.scrollCount > owner.gallery.viewWidth) {
                owner.gallery.scrollCount = owner.gallery.viewWidth;
                owner.stopScroll();                
            } else if (owner.gallery.scrollCount < -owner.gallery.viewWidth) {
                owner.gallery.scrollCount = -owner.gallery.viewWidth;
                owner.stopScroll();                
            }
        }
        
        owner.gallery.offsetX += delta;
        
        // With the <= 0 test the Scroller is only forced finished when the position equals its
        // final x exactly.
        if (Math.abs(currX - owner.scroller.getFinalX()) <= 0) {
            currX = owner.scroller.getFinalX();
            owner.scroller.forceFinished(true);
        }

        if (!owner.scroller.isFinished()) {
            // Reposting the same what keeps the frame loop on the same phase.
            owner.handler.sendEmptyMessage(message.what);
        } else if (message.what == 0) {
            owner.snapToEdge();
        } else {
            if (owner.gallery.gliding) {
                owner.gallery.scrollCount = 0;
                owner.gallery.gliding = false;
            }

            // move to the neighbouring image once the current one is dragged far enough
            if (owner.gallery.currentRect.left > owner.gallery.gap
                    && owner.gallery.currentIndex > 0) {
                owner.gallery.setCurrent(owner.gallery.currentIndex - 1, true, false);
            } else if (owner.gallery.viewWidth - owner.gallery.currentRect.right > owner.gallery.gap
                    && owner.gallery.currentIndex < owner.gallery.adapter.getCount() - 1) {
                owner.gallery.setCurrent(owner.gallery.currentIndex + 1, true, false);
            }

            // At zoom level 1 the offsets are cleared, so the new current image is drawn centred
            // with no pan.
            if (owner.gallery.zoomLevel == 1) {
                owner.gallery.offsetX = 0;
                owner.gallery.offsetY = 0;
            }
        }

        if (delta != 0)
            owner.gallery.wakeRenderer();
    }
}
