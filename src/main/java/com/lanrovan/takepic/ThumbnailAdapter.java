package com.lanrovan.takepic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanrovan.data.ImageRecord;
import com.lanrovan.takepic.widget.GalleryImageProvider;

final class ThumbnailAdapter implements GalleryImageProvider {
    private InputOutgo outgo;

    ThumbnailAdapter(InputOutgo outgo) {
        this.outgo = outgo;
    }

    @Override
    public final int getCount() {
        return outgo.attachments.size();
    }

    @Override
    public final Bitmap getBitmap(int index) {
        ImageRecord image = (ImageRecord) outgo.attachments.get(index);
        Bitmap bitmap = image.getBitmap();
        // A missing image falls back to the empty placeholder, decoded in RGB_565 on every call
        // without caching.
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // The sample size is 1280 divided by the gallery width, e.g. width 640 gives 2 and
            // half-size decoding. Above 1280 it gives 0, which BitmapFactory treats as 1. Before
            // layout (width 0) it stays 1.
            if (outgo.gallery.getWidth() > 0)
                options.inSampleSize = 1280 / outgo.gallery.getWidth();
            bitmap = BitmapFactory.decodeResource(outgo.getResources(), R.drawable.empty, options);
        }
        return bitmap;
    }
}
