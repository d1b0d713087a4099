/*
 * Tests call reset or start before anything else, so each begins as a first start on a fresh asset
 * copy. The remaining helpers drive the app from outside. They pump the main looper while waiting,
 * point the app at the stub server, run requests through SyncManager and wait for their result,
 * and set the account and connectivity. They also answer a capture intent with a real JPEG.
 */
package com.lanrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.lanrovan.stubs.LocationProviderStub;
import com.lanrovan.stubs.SyncServer;
import com.lanrovan.sync.ResultInfo;
import com.lanrovan.sync.SyncManager;
import com.lanrovan.sync.SyncResultListener;
import com.lanrovan.takepic.MyApp;
import com.lanrovan.util.PasswordEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Robolectric keeps static fields between tests while each test has a new data folder: this drops
 * the paths and singletons cached from an earlier test and starts on a fresh copy of the asset.
 * The helpers below are the ones the tests share: waiting, the stub server, the account, the network
 * and the camera.
 */
public final class CoreTestSupport {

	private CoreTestSupport() {
	}

	public static void reset() throws Exception {
		// The release comes first, while the cached paths are still set.
		FrameManager.release();
		// With the cached paths nulled, the next getDataPath computes them again for this test's
		// data folder.
		clear(FrameManager.class, "dataPath");
		clear(FrameManager.class, "soPath");
		clear(AppConfig.class, "instance");
		UserInfo.reset();
		Field initialized = MyApp.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		// The flag is private, so reflection resets it and the next onCreate runs as a first
		// initialization.
		initialized.set(null, false);
	}

	/** A first start of FrameManager in this test's data folder. */
	public static Context start() throws Exception {
		reset();
		Context context = RuntimeEnvironment.getApplication();
		// Deleting the file makes init copy the asset again, instead of reopening a database left
		// earlier.
		new File(FrameManager.getDataPath(context), "lanrovan365.so").delete();
		// If init returns false, no database could be opened, and the test stops at once with an
		// exception.
		if (!FrameManager.getInstance().init(context)) {
			throw new IllegalStateException("no database");
		}
		return context;
	}

	/**
	 * Works on static fields only: the null target passed to set means there is no instance.
	 */
	private static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Idles the main looper until done holds, for at most 15 seconds; fails if it never does. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		waitFor(15, done);
	}

	public static void waitFor(int seconds, BooleanSupplier done) throws InterruptedException {
		// Polls every 25 ms, so 40 checks a second and 600 for 15 seconds. Each check is followed
		// by idling the main looper, so posted UI work runs.
		for (int i = 0; i < seconds * 40 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The condition is checked once more after the loop, so one met on the last idle still
		// passes.
		assertTrue(done.getAsBoolean());
	}

	/** The stub server on a free port of this machine, with the app pointed at it. */
	public static SyncServer startServer(File data) throws IOException {
		// Port 0 lets the system pick a free port. The socket is closed before SyncServer.start
		// binds that same port.
		try (ServerSocket free = new ServerSocket(0)) {
			FrameManager.serverPort = free.getLocalPort();
		}
		return SyncServer.start((int) FrameManager.serverPort, data);
	}

	/** Starts the queued requests and waits, at most the given seconds, for the result the listeners get. */
	public static ResultInfo sync(long seconds) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		// A one-element array lets the anonymous listener hand the result back to this method.
		final ResultInfo[] out = new ResultInfo[1];
		// The listener is added before start(), so even a fast result reaches it.
		SyncManager.getInstance().addListener(new SyncResultListener() {
			public void onResult(ResultInfo result) {
				out[0] = result;
				done.countDown();
			}
		});
		SyncManager.getInstance().start();
		// A timeout fails the test instead of returning null.
		assertTrue(done.await(seconds, TimeUnit.SECONDS));
		// out[0] is written before countDown, so after await it holds the listener's result.
		return out[0];
	}

	/** Creates the account on the server through the client's own request. */
	public static ResultInfo register(String name, String password, long seconds) throws InterruptedException {
		SyncManager.getInstance().setRegisterInfo("", name, password, name + "@example.com", false);
		return sync(seconds);
	}

	/** What the account screen keeps after a login. */
	public static void logIn(String name, String password) {
		UserInfo.getInstance().setUsername(name);
		// The password is kept in PasswordEncoder's hex form, never the plain text.
		UserInfo.getInstance().setPassword(PasswordEncoder.encode(password));
		UserInfo.getInstance().save();
	}

	/** On Wi-Fi, or with no network at all. */
	public static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (on) {
			// Reports one connected network of TYPE_WIFI as the active one.
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		} else {
			// Removes every network as well as the active one.
			shadowOf(cm).clearAllNetworks();
			shadowOf(cm).setActiveNetworkInfo(null);
		}
	}

	public static long queryLong(String sql) {
		Cursor c = FrameManager.getInstance().getDatabase().rawQuery(sql, null);
		try {
			// Reads only the first column of the first row, and returns -1 when the query yields
			// no row.
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	public static String queryString(String sql) {
		Cursor c = FrameManager.getInstance().getDatabase().rawQuery(sql, null);
		try {
			// Gives null when there is no row, and also when the first column is NULL.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	public static void click(AlertDialog dialog) {
		// Clicks the positive button, then idles the main looper so that whatever the click posted
		// runs before the test goes on.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void writePhoto(File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		// A 64 × 48 RGB_565 bitmap at JPEG quality 90 makes a small but real image file.
		Bitmap.createBitmap(64, 48, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** Plays the camera for the last started capture intent: writes a JPEG to its output file. */
	public static File playCamera(Activity act, int requestCode) throws IOException {
		// Takes the next recorded start-for-result and asserts that it is the capture for
		// requestCode.
		ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		assertEquals("android.media.action.IMAGE_CAPTURE", started.intent.getAction());
		// The file written is the one named by the intent's "output" extra, which is where
		// HomeTab.takePhoto puts it.
		File photo = new File(((Uri) started.intent.getParcelableExtra("output")).getPath());
		writePhoto(photo);
		// Delivers RESULT_OK with no data, then idles so the work posted by onActivityResult runs.
		shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		return photo;
	}

	/** The location-service app (a stand-in, stubs/) as installed. */
	public static void installLocationService() {
		// Registers a package under the stub's name, so package-manager lookups find it installed.
		PackageInfo info = new PackageInfo();
		info.packageName = LocationProviderStub.PACKAGE;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = LocationProviderStub.PACKAGE;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}
}
