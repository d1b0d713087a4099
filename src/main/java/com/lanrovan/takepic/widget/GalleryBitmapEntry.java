package com.lanrovan.takepic.widget;

import android.graphics.Bitmap;

/**
 * Holds a bitmap together with its adapter index and the zoom level it was scaled for.
 */
final class GalleryBitmapEntry
{
    private ZoomGallery gallery;
    Bitmap bitmap;
    int index;
    int zoomLevel;

    public GalleryBitmapEntry(ZoomGallery gallery, int index, int zoomLevel, Bitmap bitmap)
    {
        this.gallery = gallery;
        this.index = index;
        this.zoomLevel = zoomLevel;
        this.bitmap = bitmap;
    }
}
