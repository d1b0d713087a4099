/*
 * Tests SettingsTab and the account, register, feedback, about, recommended-apps and news screens,
 * each against a new SyncServer. Setup leaves no logged-in account, empties TBL_NEWS and marks
 * every outgo uploaded, so each test begins logged out with nothing pending. Requests run in the
 * background, so the tests wait with waitFor and dialogAfter. The teardown waits for SyncManager
 * to go idle before stopping the server. Screens that need an account open SettingUserMgr for a
 * result. The tests log in with register and logIn, then hand the result back with receiveResult.
 */
package com.lanrovan.takepic;

import static com.lanrovan.CoreTestSupport.click;
import static com.lanrovan.CoreTestSupport.logIn;
import static com.lanrovan.CoreTestSupport.queryLong;
import static com.lanrovan.CoreTestSupport.queryString;
import static com.lanrovan.CoreTestSupport.register;
import static com.lanrovan.CoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrovan.CoreTestSupport;
import com.lanrovan.FrameManager;
import com.lanrovan.UserInfo;
import com.lanrovan.UserProfileDao;
import com.lanrovan.stubs.SyncServer;
import com.lanrovan.sync.SyncManager;
import com.lanrovan.util.PasswordEncoder;

import java.nio.file.Files;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings tab and its account, feedback, about, recommended-apps and news screens against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	private SyncServer server;

	@Before
	public void freshServerAndNoAccount() throws Exception {
		// Each test gets a new server on a new temp directory.
		server = CoreTestSupport.startServer(Files.createTempDirectory("stub-data").toFile());
		UserInfo.getInstance().setUsername("");
		UserInfo.getInstance().setPassword("");
		UserInfo.getInstance().save();
		FrameManager.getInstance().getDatabase().execSQL("delete from TBL_NEWS");
		// Marks every existing outgo row uploaded, so only rows a test inserts are pending.
		FrameManager.getInstance().getDatabase().execSQL("update TBL_OUTGOINFO set updatestatus = 1");
	}

	@After
	public void stopServer() throws Exception {
		waitFor(() -> !SyncManager.getInstance().isRunning());
		server.stop();
	}

	/** Creates the account on the server through the client's own request and stores it as logged in. */
	private static void loggedInAs(String name, String password) throws InterruptedException {
		// The account is created on the server first, so later logins and syncs are checked
		// against it.
		register(name, password, 15);
		logIn(name, password);
	}

	private static AlertDialog dialogAfter(AlertDialog before) throws InterruptedException {
		// Polls until a dialog other than before is the latest. Pass null to wait for the first
		// dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static void offline() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	private static void type(Activity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	private static SettingsTab settingsTabIn(Activity host) {
		// Hosts the tab in a bare activity: the frame becomes the content view and the tab
		// attaches to it. Idling the main looper lets posted setup work run before the test looks
		// up views.
		LinearLayout frame = new LinearLayout(host);
		host.setContentView(frame);
		SettingsTab tab = new SettingsTab();
		tab.attach(frame, host, host);
		shadowOf(Looper.getMainLooper()).idle();
		return tab;
	}

	@Test
	public void settingsListShowsTheBackupDateAndOpensTheChosenEntry() {
		// The property is in seconds. 1700000000 is shown as the date of 1700000000000 ms, so the
		// tab multiplies it by 1000.
		UserProfileDao.setLongProperty("DataBackupInterval", 1700000000L);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		SettingsTab tab = settingsTabIn(host);

		assertEquals(AppUtil.dateTimeFormat.format(new Date(1700000000000L)),
				((TextView) host.findViewById(R.id.tvDate)).getText().toString());
		ListView list = tab.settingList;
		// Seven entries: position 0 opens the account screen with request code 14, and position 5
		// opens feedback with request code 0.
		assertEquals(7, list.getCount());
		shadowOf(list).performItemClick(0);
		ShadowActivity.IntentForResult account = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(SettingUserMgr.class.getName(), account.intent.getComponent().getClassName());
		assertEquals(14, account.requestCode);
		shadowOf(list).performItemClick(5);
		ShadowActivity.IntentForResult feedback = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(SettingFeedback.class.getName(), feedback.intent.getComponent().getClassName());
		assertEquals(0, feedback.requestCode);
	}

	@Test
	public void syncButtonBacksUpAPendingOutgo() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		settingsTabIn(host);
		View sync = host.findViewById(R.id.btnSyn);

		// With no account, the sync button opens the account screen instead of syncing.
		sync.performClick();
		assertEquals(14, shadowOf(host).getNextStartedActivityForResult().requestCode);

		loggedInAs("ann", "secret1");
		// money is kept in hundredths: 1250 is uploaded as <ab>12.50</ab>, that is 1250 / 100.
		FrameManager.getInstance().getDatabase().execSQL(
				"insert into TBL_OUTGOINFO (money, ymd, outgodate, updatestatus) values (1250, 20240105, 1704412800, 0)");
		long id = queryLong("select max(id) from TBL_OUTGOINFO");
		sync.performClick();
		// The upload is done when the row's updatestatus turns 1. Its uuid then finds the record
		// on the server.
		waitFor(() -> queryLong("select updatestatus from TBL_OUTGOINFO where id = " + id) == 1);
		String uuid = queryString("select uuid from TBL_OUTGOINFO where id = " + id);
		assertTrue(server.record("ann", "o", uuid).contains("<ab>12.50</ab>"));
		// A finished backup fills tvDate.
		waitFor(() -> ((TextView) host.findViewById(R.id.tvDate)).getText().length() > 0);

		// Offline, the button only shows a toast and opens nothing.
		offline();
		sync.performClick();
		assertEquals(host.getString(R.string.alert_no_network), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host).getNextStartedActivityForResult());
	}

	@Test
	public void backupDateRefreshesOnTheSettingsTabRebuiltAfterALogin() throws Exception {
		// Uses the main screen's own settings tab. Logging in through its account entry and
		// switching away and back rebuilds the tab, and the rebuilt tab must still show the date
		// after a sync.
		Lanrovan365 act = TakepicTestSupport.startMain();
		act.rbSetting.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(((SettingsTab) act.currentFragment).settingList).performItemClick(0);
		ShadowActivity.IntentForResult account = shadowOf(act).getNextStartedActivityForResult();
		loggedInAs("ann", "secret1");
		shadowOf(act).receiveResult(account.intent, Activity.RESULT_OK, null);
		act.rbHome.performClick();
		act.rbSetting.performClick();
		FrameManager.getInstance().getDatabase().execSQL(
				"insert into TBL_OUTGOINFO (money, ymd, outgodate, updatestatus) values (300, 20240106, 1704499200, 0)");

		act.findViewById(R.id.btnSyn).performClick();
		waitFor(() -> ((TextView) act.findViewById(R.id.tvDate)).getText().length() > 0);
	}

	@Test
	public void loginChecksThePasswordOnTheServer() throws Exception {
		// The account exists on the server but is cleared locally, so only the server can accept
		// the password.
		loggedInAs("ann", "secret1");
		UserInfo.getInstance().setUsername("");
		UserInfo.getInstance().setPassword("");
		UserInfo.getInstance().save();
		SettingUserMgr mgr = Robolectric.buildActivity(SettingUserMgr.class).setup().get();
		assertEquals(View.VISIBLE, mgr.configUserLine.getVisibility());

		// Checks run in order: empty name first, then empty password. Neither failure starts a
		// request.
		mgr.findViewById(R.id.btnOK).performClick();
		assertEquals(mgr.getString(R.string.txtEmptyUserName), ShadowToast.getTextOfLatestToast());
		type(mgr, R.id.etUserName, " ann ");
		mgr.findViewById(R.id.btnOK).performClick();
		assertEquals(mgr.getString(R.string.txtEmptyPassword), ShadowToast.getTextOfLatestToast());
		assertFalse(SyncManager.getInstance().isRunning());

		type(mgr, R.id.etPassword, "wrong");
		mgr.findViewById(R.id.btnOK).performClick();
		// The server's error text becomes the dialog message. The progress bar is hidden again and
		// no name is stored.
		AlertDialog error = dialogAfter(null);
		assertEquals("Wrong password", message(error));
		assertEquals(View.GONE, mgr.progressBar.getVisibility());
		assertEquals("", UserInfo.getInstance().getUsername());
		click(error);

		type(mgr, R.id.etPassword, "secret1");
		mgr.findViewById(R.id.btnOK).performClick();
		// Success finishes with RESULT_OK and stores the trimmed name and the encoded password.
		waitFor(mgr::isFinishing);
		assertEquals("ann", UserInfo.getInstance().getUsername());
		assertEquals(PasswordEncoder.encode("secret1"), UserInfo.getInstance().getPassword());
		assertEquals(Activity.RESULT_OK, shadowOf(mgr).getResultCode());
	}

	@Test
	public void registerCreatesTheAccountAndSavesIt() throws Exception {
		SettingUserMgr mgr = Robolectric.buildActivity(SettingUserMgr.class).setup().get();
		mgr.findViewById(R.id.btnRegister).performClick();
		ShadowActivity.IntentForResult started = shadowOf(mgr).getNextStartedActivityForResult();
		assertEquals(13, started.requestCode);
		AccountRegister reg = Robolectric.buildActivity(AccountRegister.class, started.intent).setup().get();

		// This address is refused as invalid, while the ".com" one below passes. The password
		// check comes only after the address check.
		type(reg, R.id.etEmail, "bob@example");
		type(reg, R.id.etUserName, "bob");
		reg.findViewById(R.id.btnOK).performClick();
		assertEquals(reg.getString(R.string.txtInvalidEmail), ShadowToast.getTextOfLatestToast());
		type(reg, R.id.etEmail, "bob@example.com");
		type(reg, R.id.etPassword, "secret1");
		type(reg, R.id.etPasswordConfirm, "secret2");
		// A mismatched confirmation shows a toast and starts no request.
		reg.findViewById(R.id.btnOK).performClick();
		assertEquals(reg.getString(R.string.txtConfimPassword), ShadowToast.getTextOfLatestToast());
		assertFalse(SyncManager.getInstance().isRunning());

		type(reg, R.id.etPasswordConfirm, "secret1");
		reg.findViewById(R.id.btnOK).performClick();
		// A success dialog appears. Dismissing it finishes with RESULT_OK, and the new account is
		// stored with its encoded password.
		AlertDialog done = dialogAfter(null);
		assertEquals(reg.getString(R.string.registerSucceedPrompt), message(done));
		click(done);
		assertTrue(reg.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		assertEquals("bob", UserInfo.getInstance().getUsername());
		assertEquals(PasswordEncoder.encode("secret1"), UserInfo.getInstance().getPassword());

		// The name is now taken: the server's note is shown and the screen stays.
		AccountRegister again = Robolectric.buildActivity(AccountRegister.class).setup().get();
		type(again, R.id.etEmail, "bob@example.com");
		type(again, R.id.etUserName, "bob");
		type(again, R.id.etPassword, "secret1");
		type(again, R.id.etPasswordConfirm, "secret1");
		// Registering the same name again gets the server's message in a new dialog, so
		// dialogAfter skips the earlier success dialog. The screen stays open.
		again.findViewById(R.id.btnOK).performClick();
		AlertDialog taken = dialogAfter(done);
		assertEquals("The user name is already taken: bob", message(taken));
		click(taken);
		assertFalse(again.isFinishing());
	}

	@Test
	public void exitBacksUpThenSignsOut() throws Exception {
		loggedInAs("cid", "secret1");
		SettingUserMgr mgr = Robolectric.buildActivity(SettingUserMgr.class).setup().get();
		// With an account stored, the screen shows userHaveConfiged and the name. btnRegister then
		// acts as exit and asks for confirmation.
		assertEquals(View.VISIBLE, mgr.userHaveConfiged.getVisibility());
		assertEquals("cid", ((TextView) mgr.findViewById(R.id.curUserName)).getText().toString());

		mgr.findViewById(R.id.btnRegister).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mgr.getString(R.string.txtMakeSureExit), message(confirm));
		click(confirm);
		// After confirmation the screen finishes and the local account is cleared.
		waitFor(mgr::isFinishing);
		assertEquals("", UserInfo.getInstance().getUsername());
		assertFalse(AppUtil.isLoggedIn());
	}

	@Test
	public void feedbackAsksForLoginThenReachesTheServer() throws Exception {
		SettingFeedback fb = Robolectric.buildActivity(SettingFeedback.class).setup().get();
		// Empty text is refused, and 501 characters are refused as over the limit.
		fb.findViewById(R.id.btnOK).performClick();
		assertEquals(fb.getString(R.string.txtEmptyFeedback), ShadowToast.getTextOfLatestToast());
		// new char[501] holds 501 NUL characters, and replace turns them into 501 x's.
		type(fb, R.id.etFeedback, new String(new char[501]).replace('\0', 'x'));
		fb.findViewById(R.id.btnOK).performClick();
		assertEquals(fb.getString(R.string.txtCountOutBound), ShadowToast.getTextOfLatestToast());

		type(fb, R.id.etFeedback, "Nice book");
		// Valid text while logged out opens the account screen with request code 2 and sends
		// nothing.
		fb.findViewById(R.id.btnOK).performClick();
		ShadowActivity.IntentForResult login = shadowOf(fb).getNextStartedActivityForResult();
		assertEquals(SettingUserMgr.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(2, login.requestCode);
		assertTrue(server.feedback.isEmpty());

		loggedInAs("dee", "secret1");
		// The OK result resumes the send with the now-stored account. The server receives the text
		// and a thanks dialog appears.
		shadowOf(fb).receiveResult(login.intent, Activity.RESULT_OK, null);
		AlertDialog thanks = dialogAfter(null);
		assertEquals(fb.getString(R.string.feedbackSuccessPrompt), message(thanks));
		assertEquals("Nice book", server.feedback.get(0));
		click(thanks);
		assertTrue(fb.isFinishing());
	}

	@Test
	public void aboutShowsTheVersionAndOpensTheCopyright() {
		SettingAbout about = Robolectric.buildActivity(SettingAbout.class).setup().get();
		assertTrue(((TextView) about.findViewById(R.id.id_aboutTitle)).getText().toString()
				.contains(UserInfo.getAppVersion()));
		about.findViewById(R.id.btnOK).performClick();
		Intent next = shadowOf(about).getNextStartedActivity();
		assertEquals(SettingCopyRight.class.getName(), next.getComponent().getClassName());
		SettingCopyRight copyRight = Robolectric.buildActivity(SettingCopyRight.class, next).setup().get();
		copyRight.findViewById(R.id.btnBack).performClick();
		assertTrue(copyRight.isFinishing());
	}

	@Test
	public void recommendedAppsNeedTheNetwork() {
		SoftIntroduce online = Robolectric.buildActivity(SoftIntroduce.class).setup().get();
		String url = shadowOf((WebView) online.findViewById(R.id.webView)).getLastLoadedUrl();
		// Online, the web view loads the recommendation page for this platform with mc=0.
		assertEquals(FrameManager.serverUrl + "/wap/softRecommend.jsp?platform=" + FrameManager.platform + "&mc=0", url);

		// With no active network, the screen finishes at once and shows a toast.
		offline();
		SoftIntroduce offline = Robolectric.buildActivity(SoftIntroduce.class).setup().get();
		assertTrue(offline.isFinishing());
		assertEquals(offline.getString(R.string.txtNoNetworkPrompt), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newsListShowsUnreadNewsNewestFirstAndMarksThemRead() {
		// Three news rows, one already read. orderno sets the display order.
		FrameManager.getInstance().getDatabase().execSQL("insert into TBL_NEWS (title, comments, orderno, isread) values"
				+ " ('Old', 'first', 1, 0), ('New', 'second', 2, 0), ('Seen', 'third', 3, 1)");
		ActivityController<SettingNews> news = Robolectric.buildActivity(SettingNews.class).setup();
		ListView list = (ListView) news.get().findViewById(R.id.IOList);
		// Only the two unread rows show, highest orderno first: New (2) before Old (1).
		assertEquals(2, list.getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("New", ((TextView) first.findViewById(R.id.listitem1)).getText().toString());
		assertEquals("second", ((TextView) first.findViewById(R.id.listitem2)).getText().toString());

		// Running through pause, stop and destroy marks the shown news read, so no unread row
		// remains.
		news.pause().stop().destroy();
		assertEquals(0, queryLong("select count(*) from TBL_NEWS where isread = 0"));
	}
}
