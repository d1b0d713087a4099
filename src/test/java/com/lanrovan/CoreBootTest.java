package com.lanrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CoreBootTest {

	private int notices;

	private FrameManager restart(Context context) throws Exception {
		CoreTestSupport.reset();
		FrameManager frame = FrameManager.getInstance();
		frame.setListener(() -> notices++);
		assertTrue(frame.init(context));
		return frame;
	}

	@Test
	public void firstStartCopiesTheAssetAndLaterStartsUpgradeIt() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		CoreTestSupport.reset();
		File file = new File(FrameManager.getDataPath(context), "lanrovan365.so");
		file.delete();

		SQLiteDatabase db = restart(context).getDatabase();
		assertTrue(file.exists());
		assertEquals(DatabaseMigrator.VERSION, db.getVersion());
		assertEquals("http://127.0.0.1:8365", FrameManager.serverUrl);
		assertEquals(1, FrameManager.sourceType);
		UserInfo.getInstance().setUsername("ann");
		UserInfo.getInstance().save();
		UserProfileDao.setLongProperty("accDefault", 5);
		UserProfileDao.setLongProperty("accDefault", 6);

		// A database from before versioning whose lock has lost its password.
		db.execSQL("update TBL_USERINFO set isneedlocalpassword = 1, localpassword = ''");
		db.setVersion(0);
		db = restart(context).getDatabase();
		assertEquals(1, notices);
		assertEquals(DatabaseMigrator.VERSION, db.getVersion());
		assertFalse(UserInfo.getInstance().isNeedLocalPassword());
		assertEquals("ann", UserInfo.getInstance().getUsername());
		assertEquals(6, UserProfileDao.getLongProperty("accDefault", 0));
		assertEquals("6", UserProfileDao.getProperty("accDefault"));

		// Up to date: nothing to tell; a database that did not open is passed over.
		restart(context);
		DatabaseMigrator.upgrade(null, () -> notices++);
		assertEquals(1, notices);
	}
}
