/*
 * Drives the category and trade-target screens under Robolectric. A list screen starts an editor
 * activity for a result, and the helpers replay that hand-off: next builds the activity from the
 * intent the screen started, and save types a name, taps Save and delivers the editor's result
 * back to the list so it reloads. Names are read from the list adapter's cursor rows. The last
 * test starts a SyncServer, registers and logs in, so renaming a category the server knows goes to
 * the server before it is kept locally.
 */
package com.lanrovan.takepic;

import static com.lanrovan.CoreTestSupport.logIn;
import static com.lanrovan.CoreTestSupport.network;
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
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.lanrovan.CoreTestSupport;
import com.lanrovan.FrameManager;
import com.lanrovan.stubs.SyncServer;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Categories and trade targets: their lists, the common name editor (InputBasicItem) and its rules,
 * deleting, and renaming a category the server knows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CategoriesTest {
	@Before
	public void setUp() throws Exception {
		CoreTestSupport.start();
	}

	/** Runs the activity the screen started, as the system would. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent from the recorded queue; the class check fails
		// if the screen started something else.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup moves the activity through create, start and resume, as launching it would.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Types a name, taps Save and hands the editor's result back to the list screen. */
	private static void save(InputBasicItem editor, String name, Activity list) {
		((EditText) editor.findViewById(R.id.etName)).setText(name);
		// The editor's OK button is its Save.
		editor.findViewById(R.id.btnOK).performClick();
		// With no list screen the editor was opened on its own, and callers check its toast or
		// finishing state instead.
		if (list != null) {
			assertTrue(editor.isFinishing());
			// The list's recorded start-for-result intent carries the request code, and
			// receiveResult delivers the editor's result code and data to the list's
			// onActivityResult.
			shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent,
					shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		}
	}

	private static String names(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.settingList);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// Column 1 of each cursor row holds the name.
			sb.append(((Cursor) list.getItemAtPosition(i)).getString(1)).append(',');
		}
		return sb.toString();
	}

	@Test
	public void aNewMainTypeAndItsSubTypeShowInTheirLists() {
		SettingMainTypeMgr types = Robolectric.setupActivity(SettingMainTypeMgr.class);
		types.findViewById(R.id.btnOK).performClick();
		InputMainType add = next(types, InputMainType.class);
		// The spaces around the name are expected to be trimmed, and the new main type is listed
		// first, ahead of Food.
		save(add, " Pets ", types);
		assertTrue(names(types), names(types).startsWith("Pets,Food,"));

		// The row's button opens the sub types of that row's main type.
		ListView list = (ListView) types.findViewById(R.id.settingList);
		// getView builds row 0's view on the spot, and its edit button opens that row's sub types.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btnEdit).performClick();
		SettingSubTypeMgr subs = next(types, SettingSubTypeMgr.class);
		assertEquals("", names(subs));
		subs.findViewById(R.id.btnOK).performClick();
		save(next(subs, InputType.class), "Cat food", subs);
		assertEquals("Cat food,", names(subs));
		// The sub type's id is the main type's id followed by 0001, as string concatenation: a
		// main type 12 would give 120001.
		long petsId = shadowOf(add).getResultIntent().getLongExtra("ret_id", 0);
		assertEquals(petsId + "0001", queryString("select id from TBL_OUTGOSUBTYPEINFO where name = 'Cat food'"));
	}

	@Test
	public void aNameIsNeededAtMost20LongAndNotTakenByAnEnabledItem() {
		InputMainType editor = Robolectric.setupActivity(InputMainType.class);
		// A name of only spaces counts as empty.
		save(editor, "   ", null);
		assertEquals(editor.getString(R.string.txtEmptyName), ShadowToast.getTextOfLatestToast());
		// fOOD clashes with the existing Food, so the check ignores case, and the editor stays
		// open.
		save(editor, "fOOD", null);
		assertEquals(editor.getString(R.string.txtNameExist), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		((EditText) editor.findViewById(R.id.etName)).setText("A name of 25 characters..");
		// 25 characters typed, 20 kept: the field caps the length.
		assertEquals(20, ((EditText) editor.findViewById(R.id.etName)).getText().length());

		// A disabled main type of the same name comes back instead of a second row.
		FrameManager.getInstance().getDatabase().execSQL("update TBL_OUTGOMAINTYPEINFO set enable = 0 where id = 6");
		save(editor, "Phone", null);
		assertTrue(editor.isFinishing());
		assertEquals("1", queryString("select count(*) from TBL_OUTGOMAINTYPEINFO where name = 'Phone'"));
		assertEquals("1", queryString("select enable from TBL_OUTGOMAINTYPEINFO where id = 6"));

		// Default items are read-only.
		InputType bus = Robolectric.buildActivity(InputType.class, new Intent()
				.putExtra("Record_Id", 20001L).putExtra("Parent_Record_Id", 2L)).setup().get();
		assertFalse(bus.findViewById(R.id.etName).isEnabled());
	}

	@Test
	public void deletingDisablesAnItemInUseAndRemovesOneThatIsNot() {
		android.database.sqlite.SQLiteDatabase db = FrameManager.getInstance().getDatabase();
		// Two sub types; only 20002 is referenced, by a shortcut.
		db.execSQL("insert into TBL_OUTGOSUBTYPEINFO (id, uuid, name) values (20002, '', 'Taxi'), (20003, '', 'Ferry')");
		db.execSQL("insert into TBL_SHORTCUTSINFO (typeid) values (20002)");
		for (long id = 20002; id <= 20003; id++) {
			InputType editor = Robolectric.buildActivity(InputType.class, new Intent()
					.putExtra("Record_Id", id).putExtra("Parent_Record_Id", 2L)).setup().get();
			editor.findViewById(R.id.btnDelete).performClick();
			// Delete asks for confirmation; the positive button confirms, and idling the main
			// looper runs the work it posted.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(editor.isFinishing());
		}
		// The referenced type is only disabled; the unreferenced one is gone, so the id query
		// returns null.
		assertEquals("0", queryString("select enable from TBL_OUTGOSUBTYPEINFO where id = 20002"));
		assertNull(queryString("select id from TBL_OUTGOSUBTYPEINFO where id = 20003"));
	}

	@Test
	public void aNewTradeTargetIsListedWithThePositionOfTheDevice() {
		SettingTradeTargetMgr targets = Robolectric.setupActivity(SettingTradeTargetMgr.class);
		assertEquals(targets.getString(R.string.txtNoTarget),
				((android.widget.TextView) targets.findViewById(R.id.tvDefaultHint)).getText().toString());
		LocationManager lm = (LocationManager) targets.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.25);
		here.setLongitude(121.5);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The device's last known GPS position is set before the editor opens, so the new target
		// can take it.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		targets.findViewById(R.id.btnOK).performClick();
		save(next(targets, InputTradeTarget.class), "Corner shop", targets);
		// The static coordinates are cleared so later tests do not inherit this test's position.
		MyApp.latitude = MyApp.longitude = 0;
		assertEquals("Corner shop,", names(targets));
		// The stored latitude and longitude are concatenated as text for one comparison.
		assertEquals("31.25 121.5", queryString("select lat || ' ' || lng from TBL_TRADETARGET where name = 'Corner shop'"));

		// A long press offers Edit, which opens the target's editor.
		ListView list = (ListView) targets.findViewById(R.id.settingList);
		shadowOf(Looper.getMainLooper()).idle();
		// The long press opens a dialog of actions; idling lets it show before its first item,
		// Edit, is clicked.
		list.getChildAt(0).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The editor is expected to receive the id of the row that was long-pressed.
		assertEquals(list.getItemIdAtPosition(0), shadowOf(targets).getNextStartedActivity().getLongExtra("Record_Id", 0));
	}

	@Test
	public void renamingACategoryTheServerKnowsSendsItFirstAndKeepsTheNewName() throws Exception {
		SyncServer server = CoreTestSupport.startServer(Files.createTempDirectory("stub").toFile());
		try {
			network(true);
			register("ann", "secret", 30);
			logIn("ann", "secret");

			FrameManager.getInstance().getDatabase().execSQL(
					"insert into TBL_OUTGOMAINTYPEINFO (id, uuid, name, updatestatus) values (8, 'pets-8', 'Pets', 1)");
			SettingMainTypeMgr types = Robolectric.setupActivity(SettingMainTypeMgr.class);
			((ListView) types.findViewById(R.id.settingList)).performItemClick(null, 0, 8);
			InputMainType editor = next(types, InputMainType.class);
			save(editor, "Animals", null);
			// The rename is sent to the server first; the success dialog appears only after the
			// reply, so the test polls for up to 30 seconds.
			waitFor(30, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(editor.getString(R.string.txtSucceedPrompt), shadowOf(done).getMessage().toString());
			// The server already holds the new name before the dialog is confirmed.
			assertTrue(server.record("ann", "d", "pets-8").contains("<s>Animals</s>"));
			done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(editor.isFinishing());
			// After confirming, the local row carries the new name and stays enabled.
			assertEquals("Animals", queryString("select name from TBL_OUTGOMAINTYPEINFO where id = 8 and enable = 1"));
		} finally {
			server.stop();
		}
	}
}
