/*
 * Robolectric tests of the main screen's monthly detail tab: listing a month's outgos with their
 * total, moving between months by buttons and swipes, updating rows from the entry screen's
 * result, and pulling a month and its photo thumbnails down from a stub sync server. Each test
 * starts on a fresh offline book, writes rows through saveOutgo, opens the screen with open and
 * calls detail after every action, because detail waits for the reload to finish. The server tests
 * keep the server's port in a field, so online can point back at it after CoreTestSupport.start
 * begins a second, empty book.
 */
package com.lanrovan.takepic;

import static com.lanrovan.CoreTestSupport.logIn;
import static com.lanrovan.CoreTestSupport.network;
import static com.lanrovan.CoreTestSupport.queryLong;
import static com.lanrovan.CoreTestSupport.register;
import static com.lanrovan.CoreTestSupport.sync;
import static com.lanrovan.CoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrovan.CoreTestSupport;
import com.lanrovan.FrameManager;
import com.lanrovan.data.Attachment;
import com.lanrovan.data.ImageRecord;
import com.lanrovan.data.MemberShare;
import com.lanrovan.data.OutgoInfo;
import com.lanrovan.stubs.SyncServer;
import com.lanrovan.sync.SyncManager;
import com.lanrovan.util.SimpleDate;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

/** The monthly detail tab: the month's list, moving a month, an edit's result and the download. */
@RunWith(RobolectricTestRunner.class)
public class DetailTabTest {
	/**
	 * Holds the stub server's stored data; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Read once for the class; saveOutgo and month both count months back from this same instant,
	 * so the rows a test writes and the title it expects always name the same month.
	 */
	static final Calendar NOW = Calendar.getInstance();

	@Before
	public void freshBookOffline() throws Exception {
		// Offline from the start, so no test reaches a server until it calls online.
		CoreTestSupport.start();
		network(false);
	}

	/** An outgo saved as the entry screen saves it: one member share of the whole amount, not backed up. */
	static long saveOutgo(long cents, long subType, long target, int monthsBack, int day) {
		// Day 1 first, so only the year and month of the result are used; the caller supplies the
		// day.
		Calendar c = (Calendar) NOW.clone();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, -monthsBack);
		OutgoInfo o = new OutgoInfo();
		o.setMoney(cents);
		o.setSubTypeId(subType);
		o.setTargetId(target);
		// Calendar months count from 0, hence the +1; the date is stored in seconds, 3600 s after
		// the start of the given day.
		o.setOutgoDate(SimpleDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, day).toMillis() / 1000 + 3600);
		MemberShare share = new MemberShare(o);
		share.setMemberId(1);
		share.setShareMoney(cents);
		o.getMembers().add(share);
		o.setEnable(false);
		o.save();
		// The id that save gave the row, which callers use to query or edit it.
		return o.getRecordId();
	}

	/**
	 * The title the tab shows for that month, as "YYYY-MM" with the month padded to two digits, so
	 * Calendar month 0 becomes "01".
	 */
	static String month(int monthsBack) {
		Calendar c = (Calendar) NOW.clone();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, -monthsBack);
		return String.format("%d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
	}

	/** The main screen after its start, switched to the tab of the given radio button. */
	static Lanrovan365 open(int radioId) throws InterruptedException {
		// setup takes the activity through create, start and resume; the tab button is clicked
		// only once the welcome view is hidden.
		final Lanrovan365 act = Robolectric.buildActivity(Lanrovan365.class).setup().get();
		waitFor(10, () -> act.findViewById(R.id.welcomeView).getVisibility() != View.VISIBLE);
		act.findViewById(radioId).performClick();
		return act;
	}

	static MonthlyDetailTab detail(Lanrovan365 act) throws InterruptedException {
		final MonthlyDetailTab tab = act.detailFragment;
		// Moving a month or handling a result reloads the list, so every check waits here first;
		// 10 is the limit passed to waitFor.
		waitFor(10, () -> tab.listView.getVisibility() == View.VISIBLE && !tab.loading);
		return tab;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The row's view as the list shows it (the list's position 0 is the pull-down header). */
	static View row(MonthlyDetailTab tab, int i) {
		// With no view to recycle, a fresh row is built on each call, so its texts always reflect
		// the adapter's current data.
		return tab.adapter.getView(i, null, tab.listView);
	}

	@Test
	public void monthListShowsRowsAndTotalAndMovesByMonth() throws Exception {
		// Two outgos this month on days 1 and 2, and one a month back; the subtype ids 10001,
		// 10002 and 10003 show as Breakfast, Lunch and Dinner.
		saveOutgo(1250, 10001, 0, 0, 1);
		saveOutgo(3000, 10002, 0, 0, 2);
		saveOutgo(800, 10003, 0, 1, 5);

		Lanrovan365 act = open(R.id.rbDetail);
		MonthlyDetailTab tab = detail(act);
		assertEquals(month(0), act.tvTitle.getText().toString());
		assertEquals(2, tab.adapter.getCount());
		// Lunch of day 2 comes before Breakfast of day 1, so the later day is listed first.
		assertEquals("Lunch", text(row(tab, 0), R.id.tvSubtype));
		assertEquals("30.00", text(row(tab, 0), R.id.tvMoney));
		assertEquals("Breakfast", text(row(tab, 1), R.id.tvSubtype));
		// The total is 1250 + 3000 = 4250 cents, shown as 42.50 in the content view's own tvMoney.
		assertEquals("42.50", text(tab.contentView, R.id.tvMoney));
		assertEquals(View.GONE, tab.hintView.getVisibility());

		tab.contentView.findViewById(R.id.btnLeft).performClick();
		tab = detail(act);
		assertEquals(month(1), act.tvTitle.getText().toString());
		assertEquals(1, tab.adapter.getCount());
		assertEquals("Dinner", text(row(tab, 0), R.id.tvSubtype));
		assertEquals("8.00", text(tab.contentView, R.id.tvMoney));

		tab.contentView.findViewById(R.id.btnLeft).performClick();
		tab = detail(act);
		assertEquals(month(2), act.tvTitle.getText().toString());
		// Nothing was saved two months back, so the list is empty and the hint takes its place.
		assertEquals(0, tab.adapter.getCount());
		assertEquals("0.00", text(tab.contentView, R.id.tvMoney));
		assertEquals(View.VISIBLE, tab.hintView.getVisibility());
		assertEquals(act.getString(R.string.hint_detail), tab.hintView.getText().toString());

		// Back by the button, then by a swipe to the left across half the list.
		tab.contentView.findViewById(R.id.btnRight).performClick();
		// btnRight moves one month forward again.
		tab = detail(act);
		assertEquals(month(1), act.tvTitle.getText().toString());
		// The list needs a width before a swipe can be measured against it; from x 250 to 100 the
		// finger travels 150, half of 300.
		tab.listView.layout(0, 0, 300, 400);
		long t = SystemClock.uptimeMillis();
		int[] xs = { 250, 235, 180, 100 };
		for (int i = 0; i < xs.length; i++) {
			// The first event is DOWN, the last UP and the rest MOVE, 20 ms apart at a fixed y of
			// 200.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			tab.listView.onTouchEvent(MotionEvent.obtain(t, t + i * 20, action, xs[i], 200, 0));
		}
		tab = detail(act);
		// A swipe to the left moves forward, back to the current month.
		assertEquals(month(0), act.tvTitle.getText().toString());
		assertEquals(2, tab.adapter.getCount());
	}

	@Test
	public void tappedRowOpensTheEntryScreenAndItsResultUpdatesTheList() throws Exception {
		long lunch = saveOutgo(3000, 10002, 0, 0, 2);
		long breakfast = saveOutgo(1250, 10001, 0, 0, 1);
		Lanrovan365 act = open(R.id.rbDetail);
		MonthlyDetailTab tab = detail(act);

		// List position 1 is the first adapter row, the lunch of day 2, because the pull-down
		// header takes position 0.
		tab.listView.performItemClick(null, 1, 1);
		Intent started = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(InputOutgo.class.getName(), started.getComponent().getClassName());
		assertEquals(lunch, started.getLongExtra("Extra_Id", -1));

		// Edited to 35.00 (1), then the other one deleted (2).
		FrameManager.getInstance().getDatabase().execSQL("update tbl_outgoinfo set money = 3500 where id = " + lunch);
		// The amount was changed in the table, not through the screen, so only a reread of the row
		// can show it; ActionDone 1 gives 3500 + 1250 = 4750 cents, shown as 47.50.
		act.onActivityResult(44, Activity.RESULT_OK, new Intent().putExtra("Extra_ActionDone", 1).putExtra("Extra_Id", lunch));
		assertEquals("35.00", text(row(tab, 0), R.id.tvMoney));
		assertEquals("47.50", text(tab.contentView, R.id.tvMoney));
		// ActionDone 2 drops the breakfast row, so the lunch is alone in both the list and the
		// total.
		act.onActivityResult(44, Activity.RESULT_OK, new Intent().putExtra("Extra_ActionDone", 2).putExtra("Extra_Id", breakfast));
		assertEquals(1, tab.adapter.getCount());
		assertEquals("35.00", text(tab.contentView, R.id.tvMoney));
	}

	/** The stub server on a free port, with the account "ann" registered on it. */
	SyncServer serve() throws Exception {
		// startServer leaves its port in FrameManager.serverPort, which is saved here for online.
		SyncServer server = CoreTestSupport.startServer(tmp.newFolder());
		port = FrameManager.serverPort;
		online();
		// Registered on the server once; a later book logs in to the same account.
		assertTrue(register("ann", "secret", 30).success);
		return server;
	}

	/**
	 * The stub server's port, or in the last test the port of a server socket that never answers.
	 */
	long port;

	/**
	 * Turns the network on, points FrameManager at the saved port and logs in as ann; a test may
	 * call it more than once.
	 */
	void online() {
		network(true);
		FrameManager.serverPort = port;
		logIn("ann", "secret");
	}

	@Test
	public void pullDownBringsTheServersOutgosOfTheMonth() throws Exception {
		SyncServer server = serve();
		try {
			// Another device saves an outgo of this month and backs it up.
			saveOutgo(4200, 20001, 0, 0, 3);
			// Subtype 20001 shows as Bus, and 4200 cents is the 42.00 expected after the pull.
			SyncManager.getInstance().startSync(true);
			assertTrue(sync(30).success);

			// This device starts on an empty book and the same account.
			CoreTestSupport.start();
			// A new book replaces the one that uploaded, while the server keeps the account's
			// data.
			network(false);
			Lanrovan365 act = open(R.id.rbDetail);
			MonthlyDetailTab tab = detail(act);
			assertEquals(0, tab.adapter.getCount());
			// Online only after the first load, so the empty list came from the local book alone.
			online();

			// Pulled down past the header, held, released.
			long down = SystemClock.uptimeMillis();
			// Each pair is an action and a y: down at 20, dragged to 300, held with a one-pixel
			// move, then released there.
			int[][] pull = { { MotionEvent.ACTION_DOWN, 20 }, { MotionEvent.ACTION_MOVE, 300 },
					{ MotionEvent.ACTION_MOVE, 301 }, { MotionEvent.ACTION_UP, 301 } };
			for (int[] p : pull) {
				SystemClock.sleep(100);
				tab.listView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), p[0], 100, p[1], 0));
				// Idling after each event lets the list run the work it posts before the next
				// event arrives.
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Right after the release the download is still running.
			assertTrue(tab.loading);
			detail(act);
			assertEquals(1, tab.adapter.getCount());
			assertEquals("Bus", text(row(tab, 0), R.id.tvSubtype));
			assertEquals("42.00", text(tab.contentView, R.id.tvMoney));
			// The book's first download ends with this alert.
			assertEquals(act.getString(R.string.alert_detail_fst_download),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertEquals(View.VISIBLE, act.btnRight.getVisibility());

			// The title bar's download button does the same.
			act.btnRight.performClick();
			// The title bar's button starts the same download, and the loading bar shows while it
			// runs.
			assertEquals(View.VISIBLE, act.loadingBar.getVisibility());
			detail(act);
			assertEquals(1, tab.adapter.getCount());
		} finally {
			server.stop();
		}
	}

	@Test
	public void thumbnailsOfAMonthPulledDownFromTheServerShowWhenTheListComesToRest() throws Exception {
		SyncServer server = serve();
		try {
			// Thumbnails are fetched only while storage is mounted.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// Attachment resolves its folder once per class load, possibly in an earlier test.
			new File(Attachment.attachmentDir, ".thumbnail").mkdirs();
			// as on a device, a missing photo file decodes to no bitmap
			ShadowBitmapFactory.setAllowInvalidImageData(false);
			// Another device saves an outgo with a photo and backs them up.
			ImageRecord photo = new ImageRecord(Bitmap.createBitmap(64, 48, Bitmap.Config.RGB_565));
			// The photo is tied to the outgo by its record id before the photo itself is saved.
			photo.setBizId(saveOutgo(4200, 20001, 0, 0, 3));
			photo.save();
			SyncManager.getInstance().startSync(true);
			assertTrue(sync(30).success);

			// This device starts on an empty book and downloads the month.
			CoreTestSupport.start();
			Lanrovan365 act = open(R.id.rbDetail);
			// Online only after the screen opened, so btnRight's download is the one that fetches
			// the month.
			online();
			act.btnRight.performClick();
			MonthlyDetailTab tab = detail(act);
			assertEquals(1, tab.adapter.getCount());
			// 0 is SCROLL_STATE_IDLE: the list coming to rest starts a new thumbnail task.
			tab.listView.onScrollStateChanged(tab.listView, 0);
			shadowOf(Looper.getMainLooper()).idle();
			// Kept in a local because tab.thumbTask can be replaced by a later task.
			final PhotoSyncTask task = tab.thumbTask;
			waitFor(10, () -> task.getStatus() == AsyncTask.Status.FINISHED);
			// A drawable on iv01 means the downloaded thumbnail reached the row.
			assertNotNull(((ImageView) row(tab, 0).findViewById(R.id.iv01)).getDrawable());
		} finally {
			server.stop();
		}
	}

	@Test
	public void thumbnailsGoneFromTheServerAreAllDroppedWhenTheListComesToRest() throws Exception {
		SyncServer server = serve();
		try {
			long id = saveOutgo(500, 10001, 0, 0, 1);
			// One attachment of type 0 and two of type 1 on the same outgo; this fresh account's
			// server has none of them.
			FrameManager.getInstance().getDatabase().execSQL("insert into tbl_attachments (uuid, ftype, biztype, bizid, updatestatus)"
					+ " values ('note-1', 0, 0, " + id + ", 1), ('gone-1', 1, 0, " + id + ", 1), ('gone-2', 1, 0, " + id + ", 1)");
			network(false);
			Lanrovan365 act = open(R.id.rbDetail);
			final MonthlyDetailTab tab = detail(act);
			// Without an SD card nothing is fetched.
			waitFor(10, () -> tab.thumbTask.getStatus() == AsyncTask.Status.FINISHED);
			// That first task ran with storage unmounted and left all three rows in place.
			assertEquals(3, queryLong("select count(*) from tbl_attachments"));
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			online();

			tab.listView.onScrollStateChanged(tab.listView, 0);
			shadowOf(Looper.getMainLooper()).idle();
			final PhotoSyncTask task = tab.thumbTask;
			waitFor(10, () -> task.getStatus() == AsyncTask.Status.FINISHED);
			// The attachment that is no photo is neither fetched nor shown as one.
			assertEquals(1, queryLong("select count(*) from tbl_attachments"));
			// The attachment of type 0 stays in the row's list while both photos are gone.
			assertEquals(1, tab.items.get(0).attachments.size());
			// Builds the row with the remaining attachment; any failure there throws and fails the
			// test.
			row(tab, 0);
		} finally {
			server.stop();
		}
	}

	@Test
	public void aThumbnailTaskCancelledWhileItWaitsForADownloadStartsNoFurtherDownload() throws Exception {
		// Two photo attachments whose files exist on neither the device nor a server.
		long id = saveOutgo(500, 10001, 0, 0, 1);
		FrameManager.getInstance().getDatabase().execSQL("insert into tbl_attachments (uuid, ftype, biztype, bizid, updatestatus)"
				+ " values ('photo-1', 1, 0, " + id + ", 1), ('photo-2', 1, 0, " + id + ", 1)");
		Lanrovan365 act = open(R.id.rbDetail);
		final MonthlyDetailTab tab = detail(act);
		// The first task ran with storage unmounted and did nothing; only the next one downloads.
		waitFor(10, () -> tab.thumbTask.getStatus() == AsyncTask.Status.FINISHED);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a server that takes the request and has not answered yet
		try (ServerSocket slow = new ServerSocket(0)) {
			// Port 0 picks a free port; the socket accepts a connection, but the test never
			// answers it.
			port = slow.getLocalPort();
			online();
			// If no request arrives within 10 seconds, accept throws and the test fails.
			slow.setSoTimeout(10000);
			tab.listView.onScrollStateChanged(tab.listView, 0);
			shadowOf(Looper.getMainLooper()).idle();
			final PhotoSyncTask task = tab.thumbTask;
			// accept returns once the task's first download has connected, so the task is now
			// blocked waiting for the answer.
			try (Socket first = slow.accept()) {
				// the list moves again
				tab.cancelThumbTask();
				// The cancelled task must end within 5 although its request is still open.
				waitFor(5, () -> task.getStatus() == AsyncTask.Status.FINISHED);
			}
		} finally {
			// Both sockets are closed by now; waiting for the sync manager to stop keeps its work
			// from running into the next test.
			waitFor(30, () -> !SyncManager.getInstance().isRunning());
		}
	}
}
