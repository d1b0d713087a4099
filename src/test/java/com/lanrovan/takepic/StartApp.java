/*
 * Drives a full app launch under Robolectric and saves a picture of the main screen. Device state
 * comes first: mounted storage, two places in the stub provider and a GPS fix. The stub sync
 * server then starts on FrameManager.serverPort. After that the activity launches, the sync is
 * awaited, the main looper is drained and the decor view is drawn to a PNG.
 */
package com.lanrovan.takepic;

import static com.lanrovan.CoreTestSupport.installLocationService;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.lanrovan.FrameManager;
import com.lanrovan.stubs.LocationProviderStub;
import com.lanrovan.stubs.SyncServer;
import com.lanrovan.sync.SyncManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The README's start command, not a test (surefire skips it unless named):
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the stub sync server (stubs/) where assets/config.xml points, launches Lanrovan365 with MyApp
 * and external storage mounted, lets the splash and the startup chain finish and writes
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
	@Test
	public void run() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the location-service app (a stand-in, stubs/) with places near the device's position
		LocationProviderStub places = Robolectric.setupContentProvider(LocationProviderStub.class, LocationProviderStub.AUTHORITY);
		// Both places share the device's longitude and lie 0.0009° and 0.0027° north of it, about
		// 100 m and 300 m away by the provider's great-circle formula, so Corner Cafe comes first
		// when a position is sent.
		places.addPlace("Corner Cafe", "1 Main Street", 31.2313, 121.4737);
		places.addPlace("Noodle Bar", "5 Main Street", 31.2331, 121.4737);
		installLocationService();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.2304);
		here.setLongitude(121.4737);
		// Only the GPS provider gets a fix; code asking this LocationManager for its last known
		// GPS location receives here.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// A fresh temporary data directory each run, so nothing from an earlier run reaches the
		// server.
		SyncServer server = SyncServer.start((int) FrameManager.serverPort,
				Files.createTempDirectory("stub-data").toFile());
		try {
			Lanrovan365 act = TakepicTestSupport.startMain();
			// Polls at most 100 times at 50 ms, about 5 s of real time, and goes on even if the
			// sync is still running.
			for (int i = 0; i < 100 && SyncManager.getInstance().isRunning(); i++)
				Thread.sleep(50);
			// Runs the main-thread work posted while waiting, so the drawn screen includes it.
			shadowOf(Looper.getMainLooper()).idle();
			View root = act.getWindow().getDecorView();
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			File png = new File("target/main-screen.png");
			FileOutputStream out = new FileOutputStream(png);
			// PNG is lossless, so the quality argument of 100 has no effect.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Main screen written to " + png.getAbsolutePath()
					+ "; activations the stub server got: " + server.activations.size());
		} finally {
			server.stop();
		}
	}
}
