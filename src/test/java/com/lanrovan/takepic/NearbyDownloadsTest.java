/*
 * Exercises ChooseTargetNearBy, ApkDownloader, PropUpdateCheckTask and PropActivationTask against
 * a SyncServer and the LocationProviderStub content provider. setUp seeds three places on one
 * longitude and fixes the device position in MyApp, so distance order depends on latitude alone.
 * Tests that need the nearby list call installLocationService before opening the screen. Lists
 * load off the main thread, so the helpers wait until listHintView is GONE. tearDown waits for
 * SyncManager to go idle before stopping the server, so no request is still running against it.
 */
package com.lanrovan.takepic;

import static com.lanrovan.CoreTestSupport.installLocationService;
import static com.lanrovan.CoreTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lanrovan.AppConfig;
import com.lanrovan.CoreTestSupport;
import com.lanrovan.FrameManager;
import com.lanrovan.UserProfileDao;
import com.lanrovan.data.TradeTarget;
import com.lanrovan.stubs.LocationProviderStub;
import com.lanrovan.stubs.SyncServer;
import com.lanrovan.sync.SyncManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Nearby trade targets from the location service's stand-in, its download, the app update and the activation ping. */
@RunWith(RobolectricTestRunner.class)
public class NearbyDownloadsTest {
	private SyncServer server;
	private File data;
	private LocationProviderStub places;

	@Before
	public void setUp() throws Exception {
		CoreTestSupport.start();
		AppConfig.getInstance();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The temp directory is the server's data root. Files the tests later write into it (the
		// apk, versions.xml, empty.apk) become downloadable from FrameManager.serverUrl.
		data = Files.createTempDirectory("nearby").toFile();
		server = CoreTestSupport.startServer(data);
		// Registers the provider under its authority so the screen's place queries reach it.
		places = Robolectric.setupContentProvider(LocationProviderStub.class, LocationProviderStub.AUTHORITY);
		// From the device at latitude 31.2304, the cafe is 0.0009 away, the noodle bar 0.0027 and
		// the book shop 0.0090. That gives the nearest-first order Corner Cafe, Noodle Bar, Book
		// Shop. They are added as places 1, 2 and 3, which the "place-3" checks rely on.
		places.addPlace("Book Shop", "12 Hill Road", 31.2394, 121.4737);
		places.addPlace("Corner Cafe", "1 Main Street", 31.2313, 121.4737);
		places.addPlace("Noodle Bar", "5 Main Street", 31.2331, 121.4737);
		// where the device is, as the start leaves it
		MyApp.latitude = 31.2304;
		MyApp.longitude = 121.4737;
	}

	@After
	public void tearDown() throws Exception {
		// Lets any background request finish before the server goes away.
		waitFor(() -> !SyncManager.getInstance().isRunning());
		server.stop();
	}

	private static ChooseTargetNearBy openNearby() throws InterruptedException {
		// setup runs the lifecycle through resume. The first load is asynchronous, and the hint
		// view turns GONE once it has finished.
		ChooseTargetNearBy act = Robolectric.buildActivity(ChooseTargetNearBy.class).setup().get();
		waitFor(() -> act.listHintView.getVisibility() == View.GONE);
		return act;
	}

	private static void search(ChooseTargetNearBy act, String text) throws InterruptedException {
		// Setting the text alone does not search. Only the button click starts a new query.
		act.searchEdit.setText(text);
		act.findViewById(R.id.btnSearch).performClick();
		waitFor(() -> act.listHintView.getVisibility() == View.GONE);
	}

	/**
	 * Renders rows through the adapter and reads listitem1. It counts only act.items, so the
	 * trailing row at index 20 used to load more is never read as a name.
	 */
	private static List<String> shown(ChooseTargetNearBy act) {
		List<String> names = new ArrayList<>();
		ListAdapter rows = act.listView.getAdapter();
		for (int i = 0; i < act.items.size(); i++)
			names.add(((TextView) rows.getView(i, null, act.listView).findViewById(R.id.listitem1)).getText().toString());
		return names;
	}

	private static Intent installerStartedBy(Activity act) throws InterruptedException {
		// A one-slot array lets the polling lambda keep the first started activity it finds.
		// getNextStartedActivity removes that intent, so later polls must not call it again once
		// the slot is set.
		final Intent[] started = new Intent[1];
		waitFor(() -> started[0] != null || (started[0] = shadowOf(act).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, started[0].getAction());
		assertEquals("application/vnd.android.package-archive", started[0].getType());
		return started[0];
	}

	private static void toastSays(String text) throws InterruptedException {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void nearbyListsPlacesNearestFirstAndASearchNarrowsThem() throws Exception {
		// Makes the location service count as installed. Without it the screen shows the download
		// prompt, as in the test further down.
		installLocationService();
		ChooseTargetNearBy act = openNearby();
		assertEquals(Arrays.asList("Corner Cafe", "Noodle Bar", "Book Shop"), shown(act));

		// The padded text still matches "Noodle Bar", so the search ignores surrounding spaces and
		// letter case.
		search(act, " noodle ");
		assertEquals(Arrays.asList("Noodle Bar"), shown(act));
		// Two queries ran, the first load and the search, and the screen must have closed each
		// cursor it got. The list is read while holding places' monitor.
		synchronized (places) {
			assertEquals(2, places.answers.size());
			for (Cursor answer : places.answers)
				assertTrue(answer.isClosed());
		}
	}

	@Test
	public void moreTappedTwiceWhileThePageLoadsLoadsItOnce() throws Exception {
		// Each of the 45 stalls is 0.0001 further north than the last, so stall i is the i-th row
		// of a "stall" search.
		for (int i = 1; i <= 45; i++)
			places.addPlace("Fruit Stall " + i, "Market", 31.2304 + i * 0.0001, 121.4737);
		installLocationService();
		ChooseTargetNearBy act = openNearby();
		search(act, "stall");
		// Index 20 is the row after a first page of 20 results, the one that loads the next page.
		View more = act.listView.getAdapter().getView(20, null, act.listView);
		// the location service is slow to answer
		synchronized (places) {
			act.listView.performItemClick(more, 20, 20);
			act.listView.performItemClick(more, 20, 20);
			assertFalse(act.findViewById(R.id.btnUpdate).isEnabled());
		}
		waitFor(() -> act.progressBar.getVisibility() != View.VISIBLE);
		// Exactly one more page was loaded: 40 stalls plus the more row make 41, and index 39 is
		// the 40th stall.
		assertEquals(41, act.listView.getCount());
		assertEquals("Fruit Stall 40", shown(act).get(39));
	}

	@Test
	public void moreLoadsTheNextPageOfTheSavedSearch() throws Exception {
		for (int i = 1; i <= 25; i++)
			places.addPlace("Fruit Stall " + i, "Market", 31.2304 + i * 0.0001, 121.4737);
		installLocationService();
		ChooseTargetNearBy act = openNearby();
		search(act, "stall");
		// 25 matches give a first page of 20 plus the more row, 21 rows.
		assertEquals(21, act.listView.getCount());

		// The text is changed without searching. The more row must reuse the last search's query,
		// not the current text.
		act.searchEdit.setText("cafe");
		View more = act.listView.getAdapter().getView(20, null, act.listView);
		act.listView.performItemClick(more, 20, 20);
		waitFor(() -> act.progressBar.getVisibility() != View.VISIBLE);
		// The second page holds the remaining 5 stalls, for 25 rows with no more row left, all of
		// them stalls.
		assertEquals(25, act.listView.getCount());
		for (String name : shown(act))
			assertTrue(name, name.startsWith("Fruit Stall"));
	}

	@Test
	public void pickingAPlaceCreatesItsTradeTargetAndReturnsIt() throws Exception {
		installLocationService();
		ChooseTargetNearBy act = openNearby();
		// Position 1 is the second-nearest place, Noodle Bar.
		act.listView.performItemClick(null, 1, 1);

		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		// The result carries the new record's id under "ret_id". The saved target keeps the
		// place's name, latitude and "place-3" source id.
		TradeTarget target = TradeTarget.findById(shadowOf(act).getResultIntent().getLongExtra("ret_id", 0));
		assertEquals("Noodle Bar", target.getName());
		assertEquals(1, target.getSource());
		assertEquals("place-3", target.getSourceId());
		assertEquals(31.2331, target.getLatitude(), 1e-6);
		assertTrue(target.isEnabled());
		assertFalse("pending upload", target.isEnable());
		toastSays(act.getString(R.string.txtSaveSuccess));
	}

	@Test
	public void pickingAPlaceNamedLikeADeletedTargetRestoresThatTarget() throws Exception {
		// A disabled target whose name differs from the place's only in letter case.
		TradeTarget deleted = new TradeTarget();
		deleted.setName("noodle bar");
		deleted.setEnabled(false);
		deleted.save();
		installLocationService();
		ChooseTargetNearBy act = openNearby();
		act.listView.performItemClick(null, 1, 1);

		// The same record id comes back. So the name match ignores case, and the old record is
		// re-enabled and given the place's source id instead of a new record being created.
		assertEquals(deleted.getRecordId(), shadowOf(act).getResultIntent().getLongExtra("ret_id", 0));
		TradeTarget target = TradeTarget.findById(deleted.getRecordId());
		assertTrue(target.isEnabled());
		assertEquals("place-3", target.getSourceId());
	}

	@Test
	public void withoutTheLocationServiceItIsDownloadedAndOfferedForInstall() throws Exception {
		// installLocationService is not called, so the screen shows noConnectionLayout and a
		// prompt to download the service.
		ChooseTargetNearBy act = Robolectric.buildActivity(ChooseTargetNearBy.class).setup().get();
		assertEquals(View.VISIBLE, act.noConnectionLayout.getVisibility());
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.txtTargetNearbyDownload), shadowOf(prompt).getMessage().toString());

		// not on the server yet
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The apk is not on the server yet, so the download fails with a toast, leaves no file at
		// apkPath and starts no installer.
		toastSays(act.getString(R.string.downloadingFileFailed));
		assertFalse(new File(ApkDownloader.apkPath).exists());
		assertEquals(null, shadowOf(act).getNextStartedActivity());

		// Once the server holds the file, a fresh prompt downloads it to apkPath. It then starts
		// the installer on that path, with identical bytes.
		byte[] apk = "location service package".getBytes();
		Files.write(new File(data, "LanrovanLocationService.apk").toPath(), apk);
		ApkDownloader.promptDownload(act);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent install = installerStartedBy(act);
		assertEquals(ApkDownloader.apkPath, install.getData().getPath());
		assertArrayEquals(apk, Files.readAllBytes(new File(ApkDownloader.apkPath).toPath()));
		toastSays(act.getString(R.string.downloadingFileFinish));
	}

	@Test
	public void anEmptyDownloadFinishes() throws Exception {
		// A zero-byte file on the server. Even with nothing written, the download must still
		// report that it finished.
		Files.write(new File(data, "empty.apk").toPath(), new byte[0]);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ApkDownloader.startDownload(host, FrameManager.serverUrl + "/empty.apk", new File(host.getCacheDir(), "empty.apk").getPath(), null);
		toastSays(host.getString(R.string.downloadingFileFinish));
	}

	@Test
	public void aNewerVersionIsOfferedAndDownloaded() throws Exception {
		// versions.xml names version 9.1, its description and the apk path. The update check must
		// build its offer dialog from exactly those values.
		Files.write(new File(data, "versions.xml").toPath(),
				"<versions><wac-version ver=\"9.1\" description=\"Faster backup\">/Ledger9.1.apk</wac-version></versions>".getBytes());
		byte[] apk = "new version package".getBytes();
		Files.write(new File(data, "Ledger9.1.apk").toPath(), apk);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		long before = System.currentTimeMillis();
		new PropUpdateCheckTask(host).start();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.getString(R.string.newVersionTitle), shadowOf(offer).getTitle().toString());
		assertEquals(host.getString(R.string.newVersionDes, "9.1", "Faster backup"), shadowOf(offer).getMessage().toString());
		// The check pushes PropNextUpdateTime at least 15 days ahead: 15 × 86,400,000 ms =
		// 1,296,000,000 ms after the start time.
		assertTrue(UserProfileDao.getLongProperty("PropNextUpdateTime", 0) >= before + 15 * 86400000L);
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The accepted update is saved in the external storage root under the apk's file name and
		// handed to the installer.
		File file = new File(Environment.getExternalStorageDirectory(), "Ledger9.1.apk");
		assertEquals(file.getPath(), installerStartedBy(host).getData().getPath());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void activationIsSentUntilTheServerAcceptsIt() throws Exception {
		// The first run is awaited until PropActivated is 1 and the sync manager is idle. The
		// second run must see the flag and send nothing, so the server records a single
		// activation.
		new PropActivationTask().start();
		waitFor(() -> UserProfileDao.getLongProperty("PropActivated", 0) == 1);
		waitFor(() -> !SyncManager.getInstance().isRunning());

		new PropActivationTask().start();
		waitFor(() -> !SyncManager.getInstance().isRunning());
		assertEquals(1, server.activations.size());
	}
}
