/*
 * Builds thumbnail paths and writes JPEG thumbnails into a ".thumbnail" folder, trimming that
 * folder when it grows past a size limit. cacheSize is a process-wide running total in bytes: -1
 * until trimCache first measures the folder, then adjusted by deleteFile and saveThumbnail. Call
 * saveThumbnail to write; it trims before each write and counts the new file afterwards.
 */
package com.lanrovan.data;

import android.graphics.Bitmap;

import com.lanrovan.util.ImageFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * 缩略图缓存管理
 */
public final class ThumbnailCache {
    /**
     * -1 means not yet measured; updates are applied only while the value is above 0.
     */
    private static long cacheSize = -1;
    
    /**
     * Backslashes become slashes and ".thumbnail/" is placed before the file name, so "a\b\c.jpg"
     * gives "a/b/.thumbnail/c.jpg". A path with no separator gives ".thumbnail/" plus the name.
     */
    public static String thumbnailPathOf(String image) {
        if (image == null) {
            return null;
        }
        
        image = image.replaceAll("\\\\", "/");
        String[] data = image.split("/");
        String path = "";
        String name = "";
        if (data != null && data.length > 0) {        
            for (String element : data) {
                if (element != data[data.length - 1]) {
                    path += element;
                    path += "/";
                } else {
                    name = element;
                }
            }
            path += ".thumbnail/" + name;
        }
        
        return path;
    }
    
    private static void trimCache() {
        File folder = new File(Attachment.attachmentDir + "/.thumbnail");
        if (cacheSize < 0) {
            cacheSize = ImageFileUtils.getDirSize(folder);
        }
        
        // 67108864 bytes is 64 MiB. Above that, the files are sorted with FileModifiedComparator
        // and the first half of the sorted array is deleted, e.g. 5 of 11.
        if (cacheSize > 67108864L) {
            File[] files = folder.listFiles();
            if (files != null && files.length > 0) {
                Arrays.sort(files, new FileModifiedComparator());
                for (int i = 0; i < files.length / 2; ++i) {
                    if (files[i].exists()) {
                        deleteFile(files[i]);
                    }
                }
            }
        }
    }
    
    public static boolean deleteFile(File file) {
        // The length is read before deleting, because a deleted file reports 0, so the total drops
        // by the real size.
        long length = file != null ? file.length() : 0;
        // A file that is already gone counts as deleted and returns true; null returns false.
        if (file != null && (!file.exists() || file.delete())) {
            if (cacheSize > 0) {
                cacheSize -= length;
            }
            
            return true;
        }
        
        return false;
    }
    
    public static boolean saveThumbnail(String thumbnailPath, Bitmap bmp) {
        if (thumbnailPath == null || bmp == null || !Attachment.ensureThumbnailDir()) {
            return false;
        }
                
        File file = new File(thumbnailPath);
        // An existing thumbnail that cannot be removed causes a false return, without writing.
        if (file.exists()) {
            if (!file.delete()) {
                return false;
            }
        }
        trimCache();
        
        FileOutputStream fos = null;
        boolean saved = false;
        try {
            fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            saved = true;            
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            // The new file's length is added even when writing failed, and only once the total has
            // been measured.
            if (cacheSize > 0) {
                cacheSize += file.length();
            }
        }
        
        return saved;
    }
}
