/*
 * Supplies a gallery with its image count and a bitmap for each index.
 */
package com.lanrovan.takepic.widget;

import android.graphics.Bitmap;

public interface GalleryImageProvider
{
    int getCount();

    Bitmap getBitmap(int index);
}
