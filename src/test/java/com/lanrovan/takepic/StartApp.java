package com.lanrovan.takepic;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.lanrovan.FrameManager;
import com.lanrovan.stubs.SyncServer;
import com.lanrovan.sync.SyncManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
		SyncServer server = SyncServer.start((int) FrameManager.serverPort,
				Files.createTempDirectory("stub-data").toFile());
		try {
			Lanrovan365 act = MainScreenTest.start();
			for (int i = 0; i < 100 && SyncManager.getInstance().isRunning(); i++)
				Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			View root = act.getWindow().getDecorView();
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			File png = new File("target/main-screen.png");
			FileOutputStream out = new FileOutputStream(png);
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Main screen written to " + png.getAbsolutePath()
					+ "; activations the stub server got: " + server.activations.size());
		} finally {
			server.stop();
		}
	}
}
