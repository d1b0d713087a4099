package com.lanrovan.takepic.widget;

import android.graphics.Bitmap;

/**
 * Holds a bitmap together with its adapter index and its slot.
 */
final class GalleryBitmapEntry
{
    private ZoomGallery gallery;
    Bitmap bitmap;
    int index;
    int slot;

    public GalleryBitmapEntry(ZoomGallery gallery, int index, int slot, Bitmap bitmap)
    {
        this.gallery = gallery;
        this.index = index;
        this.slot = slot;
        this.bitmap = bitmap;
    }
}
