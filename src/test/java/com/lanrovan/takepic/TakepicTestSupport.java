/*
 * Shared launcher for screen tests. startMain holds AsyncTasks on a paused executor so the welcome
 * view can be checked while still visible, then runs them and drains the main looper.
 */
package com.lanrovan.takepic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the tests of the screens share beside CoreTestSupport. */
public final class TakepicTestSupport {

	private TakepicTestSupport() {
	}

	/** Launches the main screen and lets the splash and the startup chain finish. */
	public static Lanrovan365 startMain() {
		PausedExecutorService splash = new PausedExecutorService();
		// Set before buildActivity so tasks started during setup are held.
		ShadowPausedAsyncTask.overrideExecutor(splash);
		Lanrovan365 act = Robolectric.buildActivity(Lanrovan365.class).setup().get();
		assertEquals(View.VISIBLE, act.findViewById(R.id.welcomeView).getVisibility());
		splash.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		return act;
	}
}
