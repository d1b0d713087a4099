package com.lanrovan.takepic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lanrovan.CoreTestSupport;
import com.lanrovan.FrameManager;
import com.lanrovan.UserInfo;
import com.lanrovan.data.Attachment;
import com.lanrovan.stubs.SyncServer;
import com.lanrovan.sync.ResultInfo;
import com.lanrovan.sync.SyncManager;
import com.lanrovan.sync.SyncResultListener;
import com.lanrovan.util.PasswordEncoder;
import com.lanrovan.util.SimpleDate;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private ShadowConnectivityManager cm;

	@Before
	public void offlineWithStorage() throws Exception {
		CoreTestSupport.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context ctx = RuntimeEnvironment.getApplication();
		cm = shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE));
		cm.clearAllNetworks();
		cm.setActiveNetworkInfo(null);
	}

	/** Launches the main screen and lets the splash and the startup chain finish. */
	static Lanrovan365 start() {
		PausedExecutorService splash = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(splash);
		Lanrovan365 act = Robolectric.buildActivity(Lanrovan365.class).setup().get();
		assertEquals(View.VISIBLE, act.findViewById(R.id.welcomeView).getVisibility());
		splash.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		return act;
	}

	@Test
	public void startRunsTheChainAndShowsThePendingCount() throws Exception {
		FrameManager.getInstance().getDatabase().execSQL("insert into tbl_outgoinfo (money) values (1200)");
		UserInfo.getInstance().setUsername("ann");
		UserInfo.getInstance().setPassword("secret");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.2);
		here.setLongitude(121.5);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(here);

		Lanrovan365 act = start();

		assertEquals(View.GONE, act.findViewById(R.id.welcomeView).getVisibility());
		assertNotNull(act.netCheckReceiver);
		assertEquals(31.2, MyApp.latitude, 1e-9);
		assertEquals(1, count("TBL_USESTATISTIC where ymd = "
				+ SimpleDate.toDateNumber(System.currentTimeMillis())));
		assertTrue(act.currentFragment instanceof HomeTab);
		TextView status = (TextView) act.findViewById(R.id.tvSyncStatus);
		assertEquals("1 records to back up", status.getText().toString());
		assertEquals(View.VISIBLE, act.findViewById(R.id.btnBackup).getVisibility());
	}

	private static int count(String from) {
		Cursor c = FrameManager.getInstance().getDatabase().rawQuery("select count(*) from " + from, null);
		try {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	/** The stub server with a registered user who is logged in, on mobile data. */
	private SyncServer serverWithUser() throws Exception {
		SyncServer server = SyncServer.start((int) FrameManager.serverPort, Files.createTempDirectory("stub").toFile());
		cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		final CountDownLatch registered = new CountDownLatch(1);
		SyncManager.getInstance().setRegisterInfo("", "amy", "secret", "amy@example.com", false);
		SyncManager.getInstance().addListener(new SyncResultListener() {
			public void onResult(ResultInfo result) {
				registered.countDown();
			}
		});
		SyncManager.getInstance().start();
		assertTrue(registered.await(30, TimeUnit.SECONDS));
		UserInfo.getInstance().setUsername("amy");
		UserInfo.getInstance().setPassword(PasswordEncoder.encode("secret"));
		FrameManager.getInstance().getDatabase().execSQL("insert into tbl_outgoinfo (money, ymd) values (800, "
				+ SimpleDate.toDateNumber(System.currentTimeMillis()) + ")");
		return server;
	}

	private static void waitUntilBackedUp() throws InterruptedException {
		for (int i = 0; i < 300 && count("tbl_outgoinfo where updatestatus = 0") > 0; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(0, count("tbl_outgoinfo where updatestatus = 0"));
	}

	@Test
	public void backupOnMobileDataAsksFirstThenBacksUp() throws Exception {
		SyncServer server = serverWithUser();
		try {
			Lanrovan365 act = start();
			act.findViewById(R.id.btnBackup).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitUntilBackedUp();
			TextView status = (TextView) act.findViewById(R.id.tvSyncStatus);
			// The status is refreshed on the main thread once the sync run has reported.
			for (int i = 0; i < 100 && !status.getText().toString().equals(act.getString(R.string.txtSyncOver)); i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(act.getString(R.string.txtSyncOver), status.getText().toString());
			assertEquals(View.INVISIBLE, act.findViewById(R.id.btnBackup).getVisibility());
		} finally {
			server.stop();
		}
	}

	@Test
	public void pendingRecordsAreBackedUpWhenTheNetworkComesBack() throws Exception {
		SyncServer server = serverWithUser();
		try {
			Lanrovan365 act = start();
			act.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			shadowOf(Looper.getMainLooper()).idle();
			waitUntilBackedUp();
		} finally {
			server.stop();
		}
	}

	@Test
	public void tabsSwitchAndKeepTheirViews() throws Exception {
		Lanrovan365 act = start();
		TabBase home = act.currentFragment;

		act.rbStatement.performClick();
		assertTrue(act.currentFragment instanceof StatOutgoFragment);
		assertEquals(View.VISIBLE, act.tvTitle.getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.title).getVisibility());

		act.rbDetail.performClick();
		assertTrue(act.currentFragment instanceof MonthlyDetailTab);
		assertEquals(View.VISIBLE, act.btnRight.getVisibility());

		act.rbSetting.performClick();
		assertTrue(act.currentFragment instanceof SettingsTab);
		assertEquals(View.GONE, act.btnRight.getVisibility());

		act.rbHome.performClick();
		assertSame(home, act.currentFragment);
		assertEquals(View.VISIBLE, act.findViewById(R.id.subTitle).getVisibility());
		assertNotNull(act.findViewById(R.id.btnTakePhoto));
	}

	@Test
	public void takePhotoOpensANewExpenseWithThePhoto() throws Exception {
		Lanrovan365 act = start();
		act.findViewById(R.id.btnTakePhoto).performClick();

		Intent camera = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		File photo = new File(((Uri) camera.getParcelableExtra("output")).getPath());
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(64, 48, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(act).receiveResult(camera, Activity.RESULT_OK, null);

		ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(42, started.requestCode);
		Intent input = started.intent;
		assertEquals(InputOutgo.class.getName(), input.getComponent().getClassName());
		InputOutgo outgo = Robolectric.buildActivity(InputOutgo.class, input).setup().get();
		assertEquals(1, outgo.attachments.size());
		assertEquals(photo.getName(), ((Attachment) outgo.attachments.get(0)).getFileName());
	}

	@Test
	public void backTwiceWithinTwoSecondsLeaves() throws Exception {
		Lanrovan365 act = start();
		assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertFalse(act.isFinishing());
		assertEquals(act.getString(R.string.txtExitPromt), ShadowToast.getTextOfLatestToast());

		java.lang.reflect.Field last = Lanrovan365.class.getDeclaredField("lastBackTime");
		last.setAccessible(true);
		last.setLong(act, System.currentTimeMillis() - 2500);
		act.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertFalse(act.isFinishing());

		act.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(act.isFinishing());
	}
}
