/*
 * Holds the application context and the single SQLite handle, and caches the data directory and
 * database file path in static fields for the life of the process. On init, the database file is
 * copied from the asset of the same name when it is absent. Otherwise it is handed, with the
 * completion listener, to DatabaseMigrator.upgrade, and then AppConfig is loaded. The public
 * static server fields start with built-in values and are overwritten by AppConfig.parseConfig.
 * Callers reach the database through getDatabase, which reopens the file whenever the handle is
 * null or closed.
 */
package com.lanrovan;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Singleton owning the app context and the one open database, stored as lanrovan365.so in the app
 * data directory.
 */
public final class FrameManager {
	public static String serverUrl = "http://www.sync.example";
	public static long serverPort = 80;
	public static String platform = "2";
	public static String frameVersion = "3.0";
	public static int sourceType = 0;
	
	private static FrameManager instance = null;
	private Context context;
	private SQLiteDatabase database = null;
	/**
	 * Cached from the first successful lookup and kept even after release.
	 */
	private static String dataPath;
    /**
     * Built once from the data path; contexts set later do not change it.
     */
    private static String soPath;
    private CompletionListener listener;
	
	private FrameManager() {
	}
	
	private static String getSoPath(final Context context) {
		if (soPath == null) {
			soPath = (new StringBuilder(getDataPath(context))).append("/")
					.append("lanrovan365.so").toString();
		}
		return soPath;
	}
  
	/**
	 * A null context is replaced by the singleton's context, so a context must be set before the
	 * first call. When the package lookup fails, a fixed fallback path is returned but not cached,
	 * so the next call tries the lookup again.
	 */
	public static String getDataPath(Context context) {
		String path;
		if (dataPath != null) {
			path = dataPath;
		} else {
			if(context == null) {
				context = FrameManager.getInstance().getContext();
			}
			final PackageManager packageManager = context.getPackageManager();
			final String packageName = context.getPackageName();
			try {
				path = packageManager.getPackageInfo(packageName, 0).applicationInfo.dataDir;
				dataPath = path;
			} catch (final PackageManager.NameNotFoundException e) {
				if (e.getMessage() != null) {
					Log.e("Frame", (new StringBuilder("getDataPath exception: "))
							.append(e.getMessage()).toString());
				}
				path = "/data/data/com.lanrovan.takepic";
			}
		}
		return path;
	}

	public static synchronized FrameManager getInstance() {
		if (instance == null) {
			instance = new FrameManager();
		}
		return instance;
	}

	/**
	 * Closes any open handle first so the file can be deleted and rewritten, then copies the asset
	 * in 1024-byte chunks. Returns false on any exception. On success the old handle has been
	 * dropped, so the next getDatabase opens the new copy.
	 */
	private boolean copySoFromAssets(final Context context) {
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			if (database != null && database.isOpen()) {
				
					database.close();
					database = null;
			}
			String path = getSoPath(context);
			File dbFile = new File(path);
			if (dbFile.exists()) {
				dbFile.delete();
			}

			inputStream = context.getAssets().open("lanrovan365.so");
			fileOutputStream = new FileOutputStream(path);
			byte data[] = new byte[1024];
			for (int r = 0; r != -1;) {
				r = inputStream.read(data, 0, 1024);
				if (r > 0) {
					fileOutputStream.write(data, 0, r);
				}
			}
			return true;
		} catch (final Exception e) {
			if (e.getMessage() != null) {
				Log.e("Frame",
						(new StringBuilder("GenerateDB e=")).append(
								e.getMessage()).toString());
			}
			return false;
		} finally {
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (final IOException ioException) {
				ioException.printStackTrace();
			}
		}
	}

	/**
	 * Closes the database and drops the singleton along with its context and listener; the cached
	 * static paths remain.
	 */
	public static synchronized void release() {
		if (instance != null) {
			final FrameManager manager = instance;
			if (manager.database != null && manager.database.isOpen()) {
				manager.database.close();
				manager.database = null;
			}
			instance = null;
		}
	}
	
	public final Context getContext() {
		return context;
	}

	public final void setContext(final Context newContext) {
		if (newContext != null) {
			// Stores the application context rather than the one passed in, so a shorter-lived
			// component is not retained. A null argument leaves the current context unchanged.
			context = newContext.getApplicationContext();
		}
	}
	
	public final void setListener(final CompletionListener completionListener) {
		listener = completionListener;
	}

	public final synchronized SQLiteDatabase getDatabase() {
		// If opening fails, the field keeps its previous value, either null or a closed handle,
		// and that value is what gets returned.
		if (database == null || !database.isOpen()) {
			try {
				// OPEN_READWRITE without CREATE_IF_NECESSARY, so the file must already exist. If
				// opening fails, null is returned.
				database = SQLiteDatabase.openDatabase(getSoPath(context), null, SQLiteDatabase.OPEN_READWRITE);
			} catch (final Exception e) {
				if (e.getMessage() != null) {
					Log.e("Frame",
							(new StringBuilder(
									"Frame Open DB: error = ")).append(
									e.getMessage()).toString());
				}
			}
		}
		return database;
	}

	/**
	 * Copies the asset database when the file is missing, as the first start does, and opens it.
	 */
	public final synchronized void prepareDatabase() {
		if (!new File(getSoPath(context)).exists()) {
			copySoFromAssets(context);
		}
		getDatabase();
	}

	public final synchronized boolean init(final Context newContext) {
		if (newContext == null) {
			return false;
		}
		// Must be set before getSoPath, AppConfig.getInstance and the database calls below,
		// because they all read it.
		context = newContext.getApplicationContext();
		final File file = new File(getSoPath(context));
		// A freshly copied file skips the upgrade. An existing file is upgraded with whatever
		// listener setListener stored, which may be null.
		if (!file.exists()) {
			if (!copySoFromAssets(newContext)) {
				return false;
			}
		} else {
			DatabaseMigrator.upgrade(getDatabase(), listener);
		}
		AppConfig.getInstance();
		return true;
	}

	public final synchronized void activate() {
		// Both values are read before the copy below replaces the database file, and are written
		// into the new copy afterwards. The next-update default, used only when no value is
		// stored, is the current time in milliseconds plus a fixed offset.
		long activated = UserProfileDao.getLongProperty("PropActivated", 0L);
		long nextTime = UserProfileDao.getLongProperty("PropNextUpdateTime", (new Date()).getTime() + 1296000000L);
		copySoFromAssets(context);
		UserProfileDao.setLongProperty("PropAcceptCopyright", 1L);
		UserProfileDao.setLongProperty("PropNextUpdateTime", nextTime);
		UserProfileDao.setLongProperty("PropActivated", activated);
		UserProfileDao.setProperty("GuideShow", "true");
		// Drops the cached UserInfo so the next getInstance reloads from the replaced database.
		UserInfo.reset();
	}
}
