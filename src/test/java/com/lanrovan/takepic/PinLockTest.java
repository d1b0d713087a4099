/*
 * Tests the local PIN lock through SettingPasswordMgr, the LocalPasswordMgr keypad and the
 * forgotten-PIN flow. Each test taps digit buttons on a keypad activity it builds from a captured
 * intent. It reads the outcome back from TBL_USERINFO with stored(), as "flag:pin". Settings
 * screens and the main screen learn a keypad's outcome only through the result the test hands over
 * with receiveResult. The reset tests run either against a SyncServer started in the test or with
 * no server when the stored password is enough.
 */
package com.lanrovan.takepic;

import static com.lanrovan.CoreTestSupport.click;
import static com.lanrovan.CoreTestSupport.logIn;
import static com.lanrovan.CoreTestSupport.queryString;
import static com.lanrovan.CoreTestSupport.register;
import static com.lanrovan.CoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrovan.CoreTestSupport;
import com.lanrovan.UserInfo;
import com.lanrovan.stubs.SyncServer;
import com.lanrovan.util.PasswordEncoder;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The local PIN lock: set, change and clear it from the settings, the prompt at start, a forgotten PIN. */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {
	/**
	 * Indexed by digit value, so KEYS[7] is btn7. This lets enter map each PIN character straight
	 * to its button.
	 */
	private static final int[] KEYS = { R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5,
			R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9 };
	private Context ctx;

	@Before
	public void freshData() throws Exception {
		// Keeps the context start returns, for system services and keypad intents.
		ctx = CoreTestSupport.start();
	}

	/**
	 * Sets the PIN and persists it. After this, stored() reads "1:" followed by the PIN.
	 */
	private static void lockWith(String pin) {
		UserInfo.getInstance().setLocalPassword(pin);
		UserInfo.getInstance().save();
	}

	/** What TBL_USERINFO keeps: "isneedlocalpassword:localpassword". */
	private static String stored() {
		// SQLite's || yields NULL when an operand is NULL. So the "0:" seen after clearing shows
		// the PIN is kept as an empty string, not NULL.
		return queryString("select isneedlocalpassword || ':' || localpassword from TBL_USERINFO");
	}

	private static LocalPasswordMgr keypad(Intent intent) {
		return Robolectric.buildActivity(LocalPasswordMgr.class, intent).setup().get();
	}

	private static void enter(Activity pad, String pin) {
		for (char digit : pin.toCharArray())
			pad.findViewById(KEYS[digit - '0']).performClick();
	}

	private static void assertHint(Activity pad, int text) {
		assertEquals(pad.getString(text), ((TextView) pad.findViewById(R.id.tvPswHint)).getText().toString());
	}

	private static void assertRows(Activity settings, boolean locked) {
		// Exactly one row is visible: the open row when unlocked, and the close/change row when
		// locked.
		assertEquals(locked ? View.GONE : View.VISIBLE, settings.findViewById(R.id.openLocalPswLine).getVisibility());
		assertEquals(locked ? View.VISIBLE : View.GONE, settings.findViewById(R.id.closeAndChangePswLine).getVisibility());
	}

	/** Taps a row of the PIN settings and returns the keypad it opens, checking its request code. */
	private static IntentForResult open(SettingPasswordMgr settings, int row, int request) {
		settings.findViewById(row).performClick();
		// The click only records the start. The test takes the intent here and builds the keypad
		// itself.
		IntentForResult next = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(request, next.requestCode);
		return next;
	}

	private static void finishedOk(Activity pad) {
		assertTrue(pad.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
	}

	@Test
	public void aPinIsSetByEnteringItTwiceAndTheRowsFollow() {
		SettingPasswordMgr settings = Robolectric.buildActivity(SettingPasswordMgr.class).setup().get();
		assertRows(settings, false);
		IntentForResult next = open(settings, R.id.openLocalPswLine, 0);
		LocalPasswordMgr pad = keypad(next.intent);
		// The first entry asks for a repeat. A mismatch shows PSWUnmatched and starts over, so the
		// next two "1234" entries are a new entry and its confirmation.
		enter(pad, "1234");
		assertHint(pad, R.string.PSWInputLocalAgain);
		enter(pad, "1243");
		assertHint(pad, R.string.PSWUnmatched);
		enter(pad, "1234");
		enter(pad, "1234");
		finishedOk(pad);
		assertEquals("1:1234", stored());
		// The rows switch only after the keypad's OK result is delivered to the settings screen.
		shadowOf(settings).receiveResult(next.intent, Activity.RESULT_OK, null);
		assertRows(settings, true);
	}

	@Test
	public void changingRefusesAWrongOldPinAndTakesTheNewOneTwice() {
		lockWith("1234");
		SettingPasswordMgr settings = Robolectric.buildActivity(SettingPasswordMgr.class).setup().get();
		assertRows(settings, true);
		LocalPasswordMgr pad = keypad(open(settings, R.id.changeLocalPsw, 2).intent);
		assertHint(pad, R.string.PSWInputOldLocal);
		// Two wrong tries keep the keypad open and the stored PIN unchanged.
		enter(pad, "9999");
		assertHint(pad, R.string.PSWUnmatched);
		enter(pad, "9999");
		assertFalse(pad.isFinishing());
		assertEquals("1:1234", stored());
		// Only the right old PIN leads to the new-PIN prompt, and the new PIN must then be entered
		// twice.
		enter(pad, "1234");
		assertHint(pad, R.string.PSWInputNewLocal);
		enter(pad, "5678");
		enter(pad, "5678");
		finishedOk(pad);
		assertEquals("1:5678", stored());
	}

	@Test
	public void clearingTakesOnlyTheStoredPin() {
		lockWith("1234");
		SettingPasswordMgr settings = Robolectric.buildActivity(SettingPasswordMgr.class).setup().get();
		IntentForResult next = open(settings, R.id.closeLocalPsw, 1);
		LocalPasswordMgr pad = keypad(next.intent);
		// A wrong PIN leaves the lock as it was. The right one clears both the flag and the PIN.
		enter(pad, "4321");
		assertHint(pad, R.string.PSWUnmatched);
		assertEquals("1:1234", stored());
		enter(pad, "1234");
		finishedOk(pad);
		assertEquals("0:", stored());
		shadowOf(settings).receiveResult(next.intent, Activity.RESULT_OK, null);
		assertRows(settings, false);
	}

	/** Launches the main screen, lets the splash end and returns the PIN prompt the startup chain opened. */
	private static IntentForResult promptAtStart(Lanrovan365[] main) {
		// The array hands the started main activity back to the caller along with the prompt.
		main[0] = TakepicTestSupport.startMain();
		IntentForResult prompt = shadowOf(main[0]).getNextStartedActivityForResult();
		assertEquals(27, prompt.requestCode);
		return prompt;
	}

	@Test
	public void theStartWaitsForTheRightPin() {
		lockWith("2468");
		// With no active network, netCheckReceiver stays null while the prompt is open, because
		// the start chain waits for the PIN.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Lanrovan365[] main = new Lanrovan365[1];
		IntentForResult prompt = promptAtStart(main);
		assertNull(main[0].netCheckReceiver);
		LocalPasswordMgr pad = keypad(prompt.intent);
		// The start prompt hides its back button.
		assertEquals(View.GONE, pad.findViewById(R.id.btnBack).getVisibility());
		enter(pad, "1111");
		assertHint(pad, R.string.PSWUnmatched);
		assertFalse(pad.isFinishing());
		enter(pad, "2468");
		finishedOk(pad);
		// Delivering the OK result resumes the chain, which registers the receiver and keeps the
		// app open.
		shadowOf(main[0]).receiveResult(prompt.intent, Activity.RESULT_OK, null);
		assertNotNull(main[0].netCheckReceiver);
		assertFalse(main[0].isFinishing());

		// leaving the prompt instead closes the app
		prompt = promptAtStart(main);
		pad = keypad(prompt.intent);
		// Backing out leaves a non-OK result code. Passing that code to the main screen makes it
		// finish.
		pad.onBackPressed();
		shadowOf(main[0]).receiveResult(prompt.intent, shadowOf(pad).getResultCode(), null);
		assertTrue(main[0].isFinishing());
	}

	/** Forgot the PIN on the prompt: the reset dialog, filled in and sent; returns the dialog that follows. */
	private static AlertDialog reset(Activity pad, String name, String password) throws InterruptedException {
		// The forget button opens a confirmation, and click(ask) then opens the login dialog with
		// name and password fields.
		pad.findViewById(R.id.forgetLocalPassword).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(pad.getString(R.string.PSWForgetSynReset), shadowOf(ask).getMessage().toString());
		click(ask);
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) login.findViewById(R.id.input_name)).setText(name);
		((EditText) login.findViewById(R.id.input_password)).setText(password);
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The outcome is either a new dialog or only a toast. If the login dialog is still the
		// latest, null tells the caller that only a toast appeared.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != login || ShadowToast.getLatestToast() != null);
		return ShadowAlertDialog.getLatestAlertDialog() == login ? null : ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aForgottenPinIsClearedByTheAccountTheServerAccepts() throws Exception {
		SyncServer server = CoreTestSupport.startServer(Files.createTempDirectory("pin").toFile());
		try {
			// The server holds the new password while the phone stores the old one. Only the
			// server can confirm the new password.
			register("amy", "new-secret", 15);
			// the password was changed on another phone since this one stored it
			logIn("amy", "old-secret");
			lockWith("1357");
			LocalPasswordMgr pad = keypad(LocalPasswordMgr.createIntent(ctx, 3));

			// A name other than the stored account's is refused with a toast and no dialog.
			assertNull(reset(pad, "bob", "new-secret"));
			assertEquals(pad.getString(R.string.PSWLoginUserNotSame), ShadowToast.getTextOfLatestToast());
			// Clearing toasts matters here. Otherwise the next reset's wait would end at once on
			// this toast.
			ShadowToast.reset();
			AlertDialog refused = reset(pad, "amy", "wrong");
			assertEquals(pad.getString(R.string.txtAlertTitleError), shadowOf(refused).getTitle().toString());
			assertEquals("1:1357", stored());
			// no answer at all is refused the same way
			new LoginResultCallback(pad, PasswordEncoder.encode("new-secret")).onResult(null);
			shadowOf(Looper.getMainLooper()).idle();
			assertNotSame(refused, ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(pad.getString(R.string.txtAlertTitleError), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			assertEquals("1:1357", stored());

			// Spaces around the name are trimmed. Success clears the lock and replaces the stored
			// password with the encoded one the server accepted.
			AlertDialog done = reset(pad, " amy ", "new-secret");
			assertEquals(pad.getString(R.string.PSWResetSucceedPrompt), shadowOf(done).getMessage().toString());
			assertEquals("0:", stored());
			assertEquals(PasswordEncoder.encode("new-secret"), UserInfo.getInstance().getPassword());
			click(done);
			finishedOk(pad);
		} finally {
			server.stop();
		}
	}

	@Test
	public void theStoredAccountPasswordClearsTheForgottenPinWithoutTheServer() throws Exception {
		// No server runs here. The typed password matches the stored one, so the reset succeeds on
		// the phone alone.
		logIn("amy", "secret");
		lockWith("1357");
		LocalPasswordMgr pad = keypad(LocalPasswordMgr.createIntent(ctx, 3));
		AlertDialog done = reset(pad, "amy", "secret");
		assertEquals(pad.getString(R.string.PSWResetSucceedPrompt), shadowOf(done).getMessage().toString());
		assertEquals("0:", stored());
	}

	@Test
	public void theResetNoticeAfterAnUpgradeOpensThePinSettings() {
		// Completing the start callback posts a notification, and tapping it opens the PIN
		// settings.
		new AppStartCallback().onComplete();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(SettingPasswordMgr.class.getName(), tap.getComponent().getClassName());
	}
}
