/*
 * buildTasks picks tasks by bit tests on flags and adds them to a fresh UiTaskManager in running
 * order. requestLocation needs no task and writes straight into MyApp's static coordinates.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.lanrovan.UserInfo;
import com.lanrovan.sync.BaseTask;

/**
 * Builds the task chains of the start (flags -1: every task) and of the screens that only want
 * the device location (flags 256), and reads that location.
 */
final class LocationUtil {
	/**
	 * last, when not null, runs after the others.
	 */
	static UiTaskManager buildTasks(Activity activity, int flags, BaseTask last) {
		UiTaskManager manager = new UiTaskManager();
		// -1 has every bit set, so it also passes the 256 test below. The start chain is therefore
		// statistics, activation, update check, StartupTask, then the password prompt.
		if (flags == -1) {
			manager.addTask(new UsageStatisticsTask());
			manager.addTask(new PropActivationTask());
			manager.addTask(new PropUpdateCheckTask(activity));
		}
		if ((flags & 256) != 0)
			manager.addTask(new StartupTask(false, activity));
		// The prompt joins only the full chain, and only when the stored user needs a local
		// password. It is handed the manager itself.
		if (flags == -1 && UserInfo.getInstance().isNeedLocalPassword())
			manager.addTask(new PasswordPromptTask(activity, manager));
		if (last != null)
			manager.addTask(last);
		return manager;
	}

	/**
	 * Fills MyApp.latitude/longitude from the first enabled provider that knows a position.
	 */
	static void requestLocation(Activity activity) {
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		try {
			// getProviders(true) lists enabled providers only. A provider without a cached fix is
			// passed over, and if none has one the coordinates stay as they were.
			for (String provider : lm.getProviders(true)) {
				Location location = lm.getLastKnownLocation(provider);
				if (location != null) {
					MyApp.latitude = location.getLatitude();
					MyApp.longitude = location.getLongitude();
					return;
				}
			}
		} catch (SecurityException e) {
			// Without the permission the coordinates also keep their earlier values.
			Log.e("LocationUtil", "no location permission");
		}
	}
}
