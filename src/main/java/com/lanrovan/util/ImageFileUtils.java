/*
 * Provides bitmap resizing helpers and recursive directory size and cleanup. scaleToScreen crops a
 * centred square and shrinks it to a size chosen from the screen metrics of the FrameManager
 * context. decodeSampledBitmap subsamples large files while decoding, then passes the result to
 * scaleBitmap for exact sizing. getDirSize and deleteDir walk directories recursively.
 */
package com.lanrovan.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

import com.lanrovan.FrameManager;

import java.io.File;

/**
 * 图片及文件帮助类
 * */
public final class ImageFileUtils {

    /**
     * 调用getDirSize统计出来的大小单位是B，1024B=1KB，1024KB=1M；
     * 
     * @param dir
     *            要统计的目录
     * */
    public static long getDirSize(File dir) {
        long dirSize = 0;
        // A null dir, or one that listFiles cannot list, counts as 0 bytes.
        if (dir == null) {
            return dirSize;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return dirSize;
        }
        for (int i = 0; i < files.length; ++i) {
            if (files[i].isDirectory()) {
                dirSize += getDirSize(files[i]);
            }
            else {
                dirSize += files[i].length();
            }
        }
        return dirSize;
    }

    /** 缩放bitmap到各种屏幕 */
    public static Bitmap scaleToScreen(Bitmap src) {
        if (null == src) {
            return null;
        }

        DisplayMetrics dm = FrameManager.getInstance().getContext()
            .getResources()
            .getDisplayMetrics();
        float targetSize;
        // Target edge in pixels: 80 when both screen sides exceed 320, 54 when both exceed 240,
        // and 40 otherwise.
        if (dm.heightPixels > 240 && dm.widthPixels > 240) {
            if (dm.heightPixels > 320 && dm.widthPixels > 320) {
                targetSize = 80;
            }
            else {
                targetSize = 54;
            }
        }
        else {
            targetSize = 40;
        }
        int width = src.getWidth();
        int height = src.getHeight();
        Bitmap result;
        // 不需要缩放
        if (targetSize >= width && targetSize >= height) {
            // Returns the same instance, not a copy, when the bitmap already fits.
            result = src;
        }
        else {
            Matrix matrix = new Matrix();
            float widthScale = 1;
            // 截取居中的正方形区域
            int x = 0;
            int y = 0;
            int w = 0;
            int h = 0;
            // The shorter side becomes the square's edge and the longer side is centred. For a
            // 200x100 bitmap and an 80-pixel target, x = 50, the crop is 100x100 and the scale is
            // 0.8, giving 80x80.
            if (!(width > height)) {
                widthScale = targetSize / width;
                y = (height - width) / 2;
                w = width;
                h = width;
            }
            else {
                widthScale = targetSize / height;
                x = (width - height) / 2;
                w = height;
                h = height;
            }
            matrix.postScale(widthScale, widthScale);
            result = Bitmap.createBitmap(src, x, y, w, h, matrix,
                                         false);
        }
        return result;
    }

    /** 缩放bitmap到指定大小 */
    public static Bitmap scaleBitmap(Bitmap src, float targetSize) {
        if (null == src) {
            return null;
        }
        int width = src.getWidth();
        int height = src.getHeight();
        Bitmap result;
        // 不需要缩放
        if (targetSize >= width && targetSize >= height) {
            result = src;
        }
        else {
            Matrix matrix = new Matrix();
            float widthScale = 1;

            if (!(width > height)) {
                // The longer side is scaled to targetSize and the aspect ratio is kept: 400x200
                // with target 100 gives scale 0.25 and a 100x50 result.
                widthScale = targetSize / height;
            }
            else {
                widthScale = targetSize / width;
            }
            matrix.postScale(widthScale, widthScale);
            result = Bitmap.createBitmap(src, 0, 0, width, height, matrix,
                                         false);
        }
        return result;
    }

    /** 缩小数据量，获得小范围的高精度位图 */
    public static Bitmap decodeSampledBitmap(String filePath,
                                             float targetSize) {
        if (null == filePath) {
            return null;
        }
        Bitmap bitmap;
        File file = new File(filePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (file.exists()) {
            // Files of 100 KB or less are decoded at full size; for larger files only the bounds
            // are read first.
            if (file.length() > 1024 * 100) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);

                options.inJustDecodeBounds = false;
                // The sample size comes from the height alone and is truncated: outHeight 1000
                // with target 80 gives 12, and any result below 1 becomes 1. scaleBitmap then does
                // the exact resize.
                int sampleSize = (int) (options.outHeight / targetSize);
                if (sampleSize <= 0) {
                    sampleSize = 1;
                }
                options.inSampleSize = sampleSize;
            }
        }

        // For a missing or undecodable file the decoder returns null, which scaleBitmap passes
        // straight back.
        bitmap = BitmapFactory.decodeFile(filePath, options);
        bitmap = scaleBitmap(bitmap, targetSize);
        return bitmap;
    }

    /**
     * 清空缓存目录
     * */
    public static boolean deleteDir(File dir) {
        if (dir == null) {
            return false;
        }
        // Only the contents are deleted and dir itself stays. Returns false when dir cannot be
        // listed.
        File[] files = dir.listFiles();
        if (files == null) {
            return false;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                // The first failed deletion stops the walk and returns false, leaving the
                // remaining entries in place.
                if (!deleteDir(f)) {
                    return false;
                }
            }
            else {
                if (!f.delete()) {
                    return false;
                }
            }
        }
        return true;
    }
}
