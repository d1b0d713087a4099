package com.lanrovan;

import android.content.Context;

import com.lanrovan.takepic.MyApp;

import java.io.File;
import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric keeps static fields between tests while each test has a new data folder: this drops
 * the paths and singletons cached from an earlier test and starts on a fresh copy of the asset.
 */
public final class CoreTestSupport {

	private CoreTestSupport() {
	}

	public static void reset() throws Exception {
		FrameManager.release();
		clear(FrameManager.class, "dataPath");
		clear(FrameManager.class, "soPath");
		clear(AppConfig.class, "instance");
		UserInfo.reset();
		Field initialized = MyApp.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		initialized.set(null, false);
	}

	/** A first start of FrameManager in this test's data folder. */
	public static Context start() throws Exception {
		reset();
		Context context = RuntimeEnvironment.getApplication();
		new File(FrameManager.getDataPath(context), "lanrovan365.so").delete();
		if (!FrameManager.getInstance().init(context)) {
			throw new IllegalStateException("no database");
		}
		return context;
	}

	private static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}
}
