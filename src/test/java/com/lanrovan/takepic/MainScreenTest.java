/*
 * Drives the main screen Lanrovan365 under Robolectric through its start chain, the backup button,
 * a backup that starts when the network returns, tab switching, the photo shortcut and the
 * double-back exit. Every test starts offline with external storage mounted. The two sync tests
 * then switch to mobile data and start a SyncServer through serverWithUser, and they must stop it
 * in a finally block. Sync runs off the main thread, so those tests poll the database and the
 * status line with waitFor instead of asserting right after a click.
 */
package com.lanrovan.takepic;

import static com.lanrovan.CoreTestSupport.logIn;
import static com.lanrovan.CoreTestSupport.network;
import static com.lanrovan.CoreTestSupport.playCamera;
import static com.lanrovan.CoreTestSupport.queryLong;
import static com.lanrovan.CoreTestSupport.register;
import static com.lanrovan.CoreTestSupport.waitFor;
import static com.lanrovan.takepic.TakepicTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import com.lanrovan.util.SimpleDate;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Runs before each test. CoreTestSupport.start comes first so the later steps act on a fresh
	 * setup. Mounted storage and no network give every test the same offline start unless the test
	 * changes the network itself.
	 */
	@Before
	public void offlineWithStorage() throws Exception {
		CoreTestSupport.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		network(false);
	}

	@Test
	public void startRunsTheChainAndShowsThePendingCount() throws Exception {
		// One outgo row with only money set is what the home tab later counts as pending, giving
		// the status text "Records to back up: 1".
		FrameManager.getInstance().getDatabase().execSQL("insert into tbl_outgoinfo (money) values (1200)");
		UserInfo.getInstance().setUsername("ann");
		UserInfo.getInstance().setPassword("secret");
		// A simulated GPS location lets the start chain record a position. Only the latitude is
		// checked, against MyApp.latitude.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.2);
		here.setLongitude(121.5);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(here);

		Lanrovan365 act = startMain();

		assertEquals(View.GONE, act.findViewById(R.id.welcomeView).getVisibility());
		assertNotNull(act.netCheckReceiver);
		assertEquals(31.2, MyApp.latitude, 1e-9);
		// The start writes a usage-statistics row keyed by today's date number, and after a single
		// launch there must be exactly one.
		assertEquals(1, queryLong("select count(*) from TBL_USESTATISTIC where ymd = "
				+ SimpleDate.toDateNumber(System.currentTimeMillis())));
		assertTrue(act.currentFragment instanceof HomeTab);
		TextView status = (TextView) act.findViewById(R.id.tvSyncStatus);
		// Offline with one pending row, the status line shows the count and the backup button
		// stays visible.
		assertEquals("Records to back up: 1", status.getText().toString());
		assertEquals(View.VISIBLE, act.findViewById(R.id.btnBackup).getVisibility());
	}

	/** The stub server with a registered user who is logged in, on mobile data. */
	private SyncServer serverWithUser() throws Exception {
		// The server listens on the port the app already targets and serves a fresh temp
		// directory. The caller owns it and must stop it.
		SyncServer server = SyncServer.start((int) FrameManager.serverPort, Files.createTempDirectory("stub").toFile());
		// The network is connected mobile data, not wifi. The backup test below expects a
		// confirmation dialog on this network type before any sync.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// Registers the account on the server and then logs in locally, so the sync has
		// credentials the server accepts.
		register("amy", "secret", 30);
		logIn("amy", "secret");
		// An outgo dated today gives the sync one record to upload.
		FrameManager.getInstance().getDatabase().execSQL("insert into tbl_outgoinfo (money, ymd) values (800, "
				+ SimpleDate.toDateNumber(System.currentTimeMillis()) + ")");
		return server;
	}

	private static void waitUntilBackedUp() throws InterruptedException {
		// Polls, with 30 as waitFor's limit, until no outgo row has updatestatus 0, meaning the
		// upload has marked every row.
		waitFor(30, () -> queryLong("select count(*) from tbl_outgoinfo where updatestatus = 0") == 0);
	}

	@Test
	public void backupOnMobileDataAsksFirstThenBacksUp() throws Exception {
		SyncServer server = serverWithUser();
		try {
			Lanrovan365 act = startMain();
			// With a pending record on mobile data, the click opens a dialog, and its positive
			// button starts the sync.
			act.findViewById(R.id.btnBackup).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitUntilBackedUp();
			TextView status = (TextView) act.findViewById(R.id.tvSyncStatus);
			// The status is refreshed on the main thread once the sync run has reported.
			waitFor(10, () -> status.getText().toString().equals(act.getString(R.string.txtSyncOver)));
			// After a finished sync nothing is pending, so the button is hidden with INVISIBLE
			// rather than GONE.
			assertEquals(View.INVISIBLE, act.findViewById(R.id.btnBackup).getVisibility());
		} finally {
			server.stop();
		}
	}

	@Test
	public void pendingRecordsAreBackedUpWhenTheNetworkComesBack() throws Exception {
		SyncServer server = serverWithUser();
		try {
			Lanrovan365 act = startMain();
			// The connectivity broadcast reaches the receiver the start registered
			// (netCheckReceiver). Idling the main looper delivers it before the test waits on the
			// upload.
			act.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			shadowOf(Looper.getMainLooper()).idle();
			waitUntilBackedUp();
			// A sync the home tab did not start refreshes its status line too.
			TextView status = (TextView) act.findViewById(R.id.tvSyncStatus);
			waitFor(10, () -> status.getText().toString().equals(act.getString(R.string.txtSyncOver)));
		} finally {
			server.stop();
		}
	}

	@Test
	public void tabsSwitchAndKeepTheirViews() throws Exception {
		Lanrovan365 act = startMain();
		// Kept so the test can later prove the home tab is reused, not rebuilt, when it is
		// selected again.
		TabBase home = act.currentFragment;

		// Each switch also changes the title bar. The statement tab shows tvTitle and hides the
		// title view, the detail tab shows btnRight, and the settings tab hides it again.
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
		// assertSame requires the very HomeTab instance from the start, with its subtitle and
		// photo button still in place.
		assertSame(home, act.currentFragment);
		assertEquals(View.VISIBLE, act.findViewById(R.id.subTitle).getVisibility());
		assertNotNull(act.findViewById(R.id.btnTakePhoto));
	}

	@Test
	public void takePhotoOpensANewExpenseWithThePhoto() throws Exception {
		Lanrovan365 act = startMain();
		act.findViewById(R.id.btnTakePhoto).performClick();

		// playCamera answers the camera request with a photo file. The screen must then start
		// InputOutgo for a result with request code 42.
		File photo = playCamera(act, 41);

		ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(42, started.requestCode);
		Intent input = started.intent;
		assertEquals(InputOutgo.class.getName(), input.getComponent().getClassName());
		// Building InputOutgo from the captured intent alone shows the intent carries the photo:
		// exactly one attachment with the photo's file name.
		InputOutgo outgo = Robolectric.buildActivity(InputOutgo.class, input).setup().get();
		assertEquals(1, outgo.attachments.size());
		assertEquals(photo.getName(), ((Attachment) outgo.attachments.get(0)).getFileName());
	}

	@Test
	public void backTwiceWithinTwoSecondsLeaves() throws Exception {
		Lanrovan365 act = startMain();
		// The first press is consumed (returns true) and only shows the exit prompt toast.
		assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertFalse(act.isFinishing());
		assertEquals(act.getString(R.string.txtExitPromt), ShadowToast.getTextOfLatestToast());

		// lastBackTime is private, so reflection moves it 2500 ms back, past the two-second
		// window. The next press then counts as a new first press and does not finish.
		java.lang.reflect.Field last = Lanrovan365.class.getDeclaredField("lastBackTime");
		last.setAccessible(true);
		last.setLong(act, System.currentTimeMillis() - 2500);
		act.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertFalse(act.isFinishing());

		// This press follows the previous one within the window, so the activity finishes.
		act.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(act.isFinishing());
	}
}
