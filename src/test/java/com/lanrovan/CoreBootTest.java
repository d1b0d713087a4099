/*
 * Checks application start against a real database file. The first start copies the asset and
 * stamps the version. A rewound version triggers the migration and its single notice, and an
 * up-to-date or null database does nothing. The second test checks that init, given an activity,
 * keeps the application context.
 */
package com.lanrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lanrovan.takepic.MyApp;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreBootTest {

	/**
	 * Each restart drops the cached singletons, reruns onCreate and returns the database it
	 * opened.
	 */
	private SQLiteDatabase restart(MyApp app) throws Exception {
		CoreTestSupport.reset();
		app.onCreate();
		assertTrue(MyApp.isInitialized());
		return FrameManager.getInstance().getDatabase();
	}

	@Test
	public void firstStartCopiesTheAssetAndLaterStartsUpgradeIt() throws Exception {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		CoreTestSupport.reset();
		File file = new File(FrameManager.getDataPath(app), "lanrovan365.so");
		// Deleting the file forces the copy path of a first start.
		file.delete();

		SQLiteDatabase db = restart(app);
		assertTrue(file.exists());
		assertEquals(DatabaseMigrator.VERSION, db.getVersion());
		assertEquals("http://127.0.0.1:8365", FrameManager.serverUrl);
		assertEquals(1, FrameManager.sourceType);
		UserInfo.getInstance().setUsername("ann");
		UserInfo.getInstance().save();
		// The property is written twice; later asserts check that only the second value is read
		// back.
		UserProfileDao.setLongProperty("accDefault", 5);
		UserProfileDao.setLongProperty("accDefault", 6);

		// A database from before versioning whose lock has lost its password.
		db.execSQL("update TBL_USERINFO set isneedlocalpassword = 1, localpassword = ''");
		// Version 0 makes the next start run DatabaseMigrator.upgrade.
		db.setVersion(0);
		db = restart(app);
		// Exactly one notification is expected, from the repaired lock.
		assertEquals(1, shadowOf(notices).size());
		assertEquals(DatabaseMigrator.VERSION, db.getVersion());
		assertFalse(UserInfo.getInstance().isNeedLocalPassword());
		// The upgrade has to keep the rest of the account and the profile properties.
		assertEquals("ann", UserInfo.getInstance().getUsername());
		assertEquals(6, UserProfileDao.getLongProperty("accDefault", 0));
		assertEquals("6", UserProfileDao.getProperty("accDefault"));

		// Up to date: nothing to tell; a database that did not open is passed over.
		notices.cancelAll();
		restart(app);
		DatabaseMigrator.upgrade(null, null);
		assertEquals(0, shadowOf(notices).size());
	}

	@Test
	public void initFromAnActivityKeepsOnlyTheApplication() throws Exception {
		CoreTestSupport.reset();
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		assertTrue(FrameManager.getInstance().init(activity));
		assertSame(RuntimeEnvironment.getApplication(), FrameManager.getInstance().getContext());
		MyApp.init(activity);
		assertSame(RuntimeEnvironment.getApplication(), MyApp.appContext);
	}
}
