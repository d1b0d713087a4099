/*
 * Keeps an image attachment's bitmap in memory and, on save, writes it to disk together with a
 * screen-sized thumbnail. copySourceIfNeeded scales the bitmap, writes it as JPEG and lowers the
 * quality until the file fits, then saves the thumbnail through ThumbnailCache; deleteFile removes
 * both files. loadBitmap takes the picture from memory first, then from the thumbnail file, then
 * from the full file.
 */
package com.lanrovan.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import com.lanrovan.util.ImageFileUtils;

public final class ImageRecord extends Attachment {

	private Bitmap bitmap;

	protected ImageRecord() {
		// picture attachment
		setType(1);
	}

	public ImageRecord(Bitmap bmp) {
		this();
		setBitmap(bmp);
	}

	public Bitmap getBitmap() {
		return bitmap != null ? bitmap : BitmapFactory.decodeFile(getFilePath());
	}

	/**
	 * Null is ignored, so this method never clears an existing bitmap.
	 */
	public void setBitmap(Bitmap bmp) {
		if (bmp != null) {
			bitmap = bmp;
		}
	}

	/**
	 * Disabling the record and setting clear-uuid makes copySourceIfNeeded delete and rewrite the
	 * existing picture file on the next save.
	 */
	public void replaceBitmap(Bitmap bmp) {
		if (bmp == null) return;

		bitmap = bmp;
		setEnable(false);
		setClearUuid(true);
	}

	/**
	 * Checks the thumbnail file, not the full picture file; any exception yields false.
	 */
	public boolean hasFile() {
		boolean has = false;
		try {
			String filePath=getFilePath();
			String thumbFilePath=ThumbnailCache.thumbnailPathOf(filePath);
			File f = new File(thumbFilePath);
			has = f.exists();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return has;
	}

	public Bitmap loadBitmap() {
		Bitmap bmp = ImageFileUtils.scaleToScreen(bitmap);
		if (bmp == null) {
			String thumbPath = ThumbnailCache.thumbnailPathOf(getFilePath());
			bmp = BitmapFactory.decodeFile(thumbPath);
			if (bmp == null) {
				bmp = ImageFileUtils.scaleToScreen(getBitmap());
			}
		}
		return bmp;
	}

	@Override
	protected boolean copySourceIfNeeded() {
		// Without a bitmap, or when the thumbnail directory is not available, the base class
		// handles the copy.
		if (getBitmap() == null || !ensureThumbnailDir()) {
			return super.copySourceIfNeeded();
		}

		File picFile = new File(getFilePath());
		FileOutputStream out = null;
		if (getRecordId() > 0) {
			if (isClearUuid() && picFile.exists() && !picFile.delete()) {
				// Update failed:
				return false;
			} else if (!isClearUuid()) {
				// The picture file already existed:
				return true;
			}
		} else if (picFile.exists()) {
			// An existed file is conflict with a new object:
			return false;
		}
		// Create;
		try {
			Bitmap alteredBitmap = ImageFileUtils.scaleBitmap(getBitmap(), 800);
			Bitmap screenBitmap = ImageFileUtils.scaleToScreen(alteredBitmap);
			picFile.createNewFile();
			out = new FileOutputStream(picFile);
			if (alteredBitmap != null) {
				alteredBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			}
			out.flush();
			File loadedFile = new File(getFilePath());
			Log.i("file.length()",
					String.valueOf(loadedFile.length()));
			if (loadedFile.exists()) {
				// An empty file is dropped:
				if (loadedFile.length() <= 0) {
					loadedFile.delete();
					return false;
				} else {
					// Compress the picture again, 10 lower in quality each time, while the file
					// is larger than 100 KB, down to quality 10:
					int quality = 80;
					while (loadedFile.exists()
						&& loadedFile.length() > 102400L && quality > 10) {
						// Reopening the stream truncates the file, so each pass replaces it; there
						// are at most seven passes, from 80 down to 10. Example: a 300 KB file
						// written at 80 is rewritten at 70 and then checked again.
						out.close();
						out = new FileOutputStream(loadedFile);
						quality -= 10;
						alteredBitmap.compress(Bitmap.CompressFormat.JPEG,
								quality, out);
						loadedFile = new File(getFilePath());
					}
				}
			} else {
				return false;
			}
			final String thumbPath = ThumbnailCache.thumbnailPathOf(getFilePath());
			return ThumbnailCache.saveThumbnail(thumbPath, screenBitmap) ;
		} catch (IOException ex) {
			ex.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	protected boolean deleteFile() {
		// Returns false whenever external storage is not mounted.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) return false;
		final File f = new File(getFilePath());
		File thumbFile = new File(ThumbnailCache.thumbnailPathOf(getFilePath()));
		// A record without an id (0 or less) reports success without touching files; otherwise the
		// picture must be absent or deleted, and the thumbnail deletion must succeed.
		return getRecordId() <= 0 || ((!f.exists() || f.delete()) &&
				ThumbnailCache.deleteFile(thumbFile));
	}
}
