/*
 * Robolectric tests of the entry screen InputOutgo, driven by taps on its calculator keys, wheel
 * pickers and photo slots. A new expense is built from scratch, and its save is checked through
 * the result intent and SQL on tbl_outgoinfo, tbl_outgomemberinfo and tbl_attachments. A stored
 * expense is opened by Extra_Id with Extra_IsInputOutgo false, then viewed, edited, retaken,
 * downloaded or deleted. The main looper is idled after every tap, so the work a tap posts is done
 * before the next tap or assertion. Amounts are stored in cents and shown with two decimals, so
 * 20.00 on screen is 2000 in the table.
 */
package com.lanrovan.takepic;

import static com.lanrovan.CoreTestSupport.playCamera;
import static com.lanrovan.CoreTestSupport.queryLong;
import static com.lanrovan.CoreTestSupport.queryString;
import static com.lanrovan.CoreTestSupport.register;
import static com.lanrovan.CoreTestSupport.sync;
import static com.lanrovan.CoreTestSupport.writePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanrovan.CoreTestSupport;
import com.lanrovan.FrameManager;
import com.lanrovan.data.Attachment;
import com.lanrovan.data.ImageRecord;
import com.lanrovan.data.MemberShare;
import com.lanrovan.data.OutgoInfo;
import com.lanrovan.stubs.SyncServer;
import com.lanrovan.sync.SyncManager;
import com.lanrovan.takepic.widget.WheelView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InputOutgoTest {

	/**
	 * Each test starts on a fresh book with mounted storage, where photos can be written.
	 */
	@Before
	public void offlineWithStorage() throws Exception {
		CoreTestSupport.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Attachment resolves its folder once per class load, possibly in an earlier test.
		new File(Attachment.attachmentDir, ".thumbnail").mkdirs();
		Context ctx = RuntimeEnvironment.getApplication();
		// With every network cleared, the screen sees no connection.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
	}

	/**
	 * Runs the tasks posted to the main thread, such as those a tap or a camera return queues.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks in the given order and idles after each click, so its effect lands before the next
	 * one.
	 */
	private static void click(Activity act, int... ids) {
		for (int id : ids) {
			act.findViewById(id).performClick();
			idle();
		}
	}

	/** Taps cell (col,row) of a wheel page of cols x rows cells. */
	private static void tapCell(Activity act, int wheelId, int col, int row, int cols, int rows) {
		WheelView wheel = (WheelView) act.findViewById(wheelId);
		// The wheel must be laid out; with a width of 0 every tap would land at its corner.
		assertTrue(wheel.getWidth() > 0);
		// a frame: the wheel builds the page of its adapter when it is drawn
		wheel.draw(new android.graphics.Canvas(Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(),
				Bitmap.Config.ARGB_8888)));
		// The centre of the cell: with a width of 400 and 4 columns, column 2 gives 400 * 5 / 8 =
		// 250.
		float x = wheel.getWidth() * (2 * col + 1) / (2f * cols);
		float y = wheel.getHeight() * (2 * row + 1) / (2f * rows);
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point, 40 ms apart, make a tap rather than a drag.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	@Test
	public void recordsANewExpenseWithShareAndPhoto() throws Exception {
		// Trade target 5 has orderno 1, so it fills the first cell of the A–E page.
		FrameManager.getInstance().getDatabase().execSQL(
				"insert into tbl_tradetarget (id, uuid, name, pinyin, orderno) values (5, 't5', 'Bakery', 'bakery', 1)");
		// the home tab's camera left the first photo in DCIM under ImageName1
		File first = AppUtil.getDcimFile("first.jpg");
		writePhoto(first);
		// The key is imageNameKey followed by the slot number; on start the screen takes the file
		// as its one attachment.
		RuntimeEnvironment.getApplication().getSharedPreferences(InputOutgo.imagePrefsName, 0).edit()
				.putString(InputOutgo.imageNameKey + 1, "first.jpg").commit();
		InputOutgo act = Robolectric.buildActivity(InputOutgo.class).setup().get();
		assertEquals(act.getString(R.string.txtInputOutgo), text(act, R.id.tvTitle));
		assertEquals(1, act.attachments.size());

		// the calculator is open: 12 + 3 + shows the running 15, then 5 = gives 20
		click(act, R.id.btn1, R.id.btn2, R.id.btnPlus, R.id.btn3, R.id.btnPlus);
		assertEquals("15.00", text(act, R.id.outgoMoney));
		click(act, R.id.btn5, R.id.btnEqual);
		assertEquals("20.00", text(act, R.id.outgoMoney));

		// category: main type "Transport" (cell 2 after "Common" and "Food"), then its sub type "Bus"
		click(act, R.id.chooseTypeItem);
		// A page of 4 columns by 2 rows; cell (2,0) is the third one in the top row.
		tapCell(act, R.id.mainType, 2, 0, 4, 2);
		tapCell(act, R.id.subType, 0, 0, 4, 2);
		assertEquals("Transport", text(act, R.id.outgoMainType));
		assertEquals("Bus", text(act, R.id.outgoSubType));

		// trade target from the A-E page
		click(act, R.id.outgoTarget);
		click(act, R.id.rbAtoE);
		// The target page has 4 columns by 3 rows, and Bakery fills cell (0,0).
		tapCell(act, R.id.mainScreen, 0, 0, 4, 3);
		assertEquals("Bakery", text(act, R.id.outgoTarget));

		((EditText) act.findViewById(R.id.inputText)).setText("to work");
		// iv2 is the second photo slot; playCamera answers the camera request with code 42 and
		// returns the new photo's file.
		click(act, R.id.iv2);
		File photo = playCamera(act, 42);
		assertEquals(2, act.attachments.size());
		// The typed comment and amount survive the trip to the camera.
		assertEquals("to work", text(act, R.id.inputText));
		assertEquals("20.00", text(act, R.id.outgoMoney));

		click(act, R.id.btnOK);
		assertTrue(act.isFinishing());
		Intent result = shadowOf(act).getResultIntent();
		// ActionDone 3 marks a new record, where an edit gives 1 and a delete gives 2.
		assertEquals(3, result.getIntExtra("Extra_ActionDone", 0));
		long id = result.getLongExtra("Extra_Id", 0);
		// 20.00 is stored as 2000 cents, with Bus as subtype 20001 and Bakery as target 5.
		assertEquals(2000, queryLong("select money from tbl_outgoinfo where subtypeid = 20001 and targetid = 5"
				+ " and comment = 'to work' and updatestatus = 0 and id = " + id));
		assertEquals(2000, queryLong("select sharemoney from tbl_outgomemberinfo where memberid = 1 and outgoid = " + id));
		// Both photos are stored as type 1 in slot order: the DCIM photo, then the camera's.
		assertEquals("first.jpg," + photo.getName(), queryString("select group_concat(filename) from tbl_attachments"
				+ " where ftype = 1 and bizid = " + id + " order by id"));
	}

	@Test
	public void aThirdDecimalIsCutFromTheOperandNotFromThePendingSum() {
		InputOutgo act = Robolectric.buildActivity(InputOutgo.class).setup().get();
		// The keys give 10 + 2.555, and the result 12.55 shows the third 5 dropped from 2.555.
		click(act, R.id.btn1, R.id.btn0, R.id.btnPlus, R.id.btn2, R.id.btnDot, R.id.btn5, R.id.btn5, R.id.btn5,
				R.id.btnEqual);
		assertEquals("12.55", text(act, R.id.outgoMoney));
	}

	@Test
	public void checksStopTheSave() {
		InputOutgo act = Robolectric.buildActivity(InputOutgo.class).setup().get();
		// There is no amount yet, so the save stops at the amount check.
		click(act, R.id.btnOK);
		assertEquals(act.getString(R.string.txtInvalidMoney), ShadowToast.getTextOfLatestToast());

		// rlOutgoMoneyLine opens the calculator, and 7 gives a valid amount, so the comment check
		// is reached.
		click(act, R.id.rlOutgoMoneyLine, R.id.btn7);
		StringBuilder longText = new StringBuilder();
		// 101 characters are too many for the comment.
		for (int i = 0; i < 101; i++)
			longText.append('x');
		((EditText) act.findViewById(R.id.inputText)).setText(longText);
		click(act, R.id.btnOK);
		assertEquals(act.getString(R.string.txtCommendExceedLimit), ShadowToast.getTextOfLatestToast());
		assertFalse(act.isFinishing());
		// Neither failed save wrote a row.
		assertEquals(0, queryLong("select count(*) from tbl_outgoinfo"));
	}

	private static long storedOutgoWithPhoto() {
		// 64 by 48 pixels, enough for a photo that saves and shows.
		return storedOutgoWithPhoto(Bitmap.createBitmap(64, 48, Bitmap.Config.RGB_565));
	}

	/**
	 * An outgo of 1200 cents with subtype 10002, one member share and one photo named stored.jpg,
	 * all saved together.
	 */
	private static long storedOutgoWithPhoto(Bitmap bitmap) {
		OutgoInfo o = new OutgoInfo();
		o.setMoney(1200);
		o.setSubTypeId(10002);
		MemberShare share = new MemberShare(o);
		share.setMemberId(1);
		share.setShareMoney(1200);
		o.getMembers().add(share);
		ArrayList photos = new ArrayList();
		ImageRecord photo = new ImageRecord(bitmap);
		photo.setFileName("stored.jpg");
		photos.add(photo);
		o.setAttachments(photos);
		o.save();
		assertTrue(o.getRecordId() > 0);
		return o.getRecordId();
	}

	/**
	 * Extra_IsInputOutgo false opens the stored record rather than a blank form; the controller is
	 * returned so a caller can destroy the screen.
	 */
	private static ActivityController<InputOutgo> open(long id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InputOutgo.class);
		intent.putExtra("Extra_IsInputOutgo", false);
		intent.putExtra("Extra_Id", id);
		return Robolectric.buildActivity(InputOutgo.class, intent).setup();
	}

	@Test
	public void aRetakeOfAStoredPhotoIsSavedToItsFileAndKeepsTheTypedAmount() throws Exception {
		long id = storedOutgoWithPhoto();
		InputOutgo act = open(id).get();
		// Edit, type 35, open the stored photo in slot 1 and ask to retake it.
		click(act, R.id.btnEdit, R.id.btn3, R.id.btn5, R.id.iv1, R.id.retakeBtn);

		// the camera overwrites the slot's photo with a larger one
		ShadowActivity.IntentForResult camera = shadowOf(act).getNextStartedActivityForResult();
		// A retake asks the camera with request code 43, while 42 is the code of a new photo.
		assertEquals(43, camera.requestCode);
		// Writes a 120 by 90 JPEG to the output Uri, as the camera would.
		FileOutputStream out = new FileOutputStream(((Uri) camera.intent.getParcelableExtra("output")).getPath());
		Bitmap.createBitmap(120, 90, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(act).receiveResult(camera.intent, Activity.RESULT_OK, null);
		idle();
		// btnToBack returns from the photo to the form, where the typed 35.00 must still stand.
		click(act, R.id.btnToBack);
		assertEquals("35.00", text(act, R.id.outgoMoney));

		click(act, R.id.btnOK);
		String path = queryString("select filepath from tbl_attachments where bizid = " + id);
		// A width of 120 rather than 64 shows the stored photo's file now holds the retake.
		assertEquals(120, BitmapFactory.decodeFile(path).getWidth());
	}

	@Test
	public void aPhotoGoneFromTheDeviceDownloadsIntoItsFileAndShows() throws Exception {
		SyncServer server = CoreTestSupport.startServer(Files.createTempDirectory("stub").toFile());
		try {
			CoreTestSupport.network(true);
			register("amy", "secret", 30);
			CoreTestSupport.logIn("amy", "secret");
			// as on a device, a missing or empty photo file decodes to no bitmap
			ShadowBitmapFactory.setAllowInvalidImageData(false);
			// a detailed camera photo: its stored copy is compressed again to stay near 100 KB
			Bitmap detailed = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
			// A fixed seed gives the same noise on every run, and noisy pixels keep the JPEG
			// large.
			Random noise = new Random(7);
			int[] pixels = new int[800 * 600];
			for (int i = 0; i < pixels.length; i++)
				pixels[i] = noise.nextInt() | 0xff000000;
			detailed.setPixels(pixels, 0, 800, 0, 0, 800, 600);
			long id = storedOutgoWithPhoto(detailed);
			// Sets updatestatus to 0, the value a new record from the screen carries, on every
			// outgo before the full sync.
			FrameManager.getInstance().getDatabase().execSQL("update tbl_outgoinfo set updatestatus = 0");
			SyncManager.getInstance().startFullSync();
			assertTrue(sync(30).success);
			// The photo's local file, which after the sync also exists on the server.
			File file = new File(queryString("select filepath from tbl_attachments where bizid = " + id));
			// an empty file in its place is not overwritten, and the download says it failed
			new FileOutputStream(file).close();
			InputOutgo act = open(id).get();
			String failed = act.getString(R.string.attachmentDownloadError);
			// Opening the screen tries the download and reports the failure with this toast.
			CoreTestSupport.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(0, file.length());
			// Removing the file makes the next opening find it missing.
			assertTrue(file.delete());

			act = open(id).get();
			// This time the download fills the file.
			CoreTestSupport.waitFor(() -> file.length() > 0);
			// Waits for the sync to end before checking that the photo decoded.
			CoreTestSupport.waitFor(() -> !SyncManager.getInstance().isRunning());
			assertNotNull(((ImageRecord) act.attachments.get(0)).getBitmap());
		} finally {
			server.stop();
		}
	}

	@Test
	public void viewsEditsAndDeletesAStoredExpense() throws Exception {
		long id = storedOutgoWithPhoto();

		// the detail opens the gallery; edit leads to the form
		InputOutgo act = open(id).get();
		// A stored record opens on its gallery view, not on the form.
		assertNotNull(act.findViewById(R.id.editImageGallery));
		// tvMomey shows the stored 12.00.
		assertEquals("12.00", text(act, R.id.tvMomey));
		click(act, R.id.btnEdit);
		assertEquals(act.getString(R.string.txtEditOutgo), text(act, R.id.tvTitle));
		assertEquals(View.VISIBLE, act.findViewById(R.id.btnDelete).getVisibility());
		// 3 then 5 replace the amount with 35.
		click(act, R.id.btn3, R.id.btn5);
		// a photo added meanwhile keeps the unsaved amount
		click(act, R.id.iv2);
		playCamera(act, 42);
		assertEquals("35.00", text(act, R.id.outgoMoney));
		click(act, R.id.btnOK);
		// ActionDone 1 reports an edit; the amount and the member share both became 3500.
		assertEquals(1, shadowOf(act).getResultIntent().getIntExtra("Extra_ActionDone", 0));
		assertEquals(3500, queryLong("select money from tbl_outgoinfo where isdelete = 0 and id = " + id));
		assertEquals(3500, queryLong("select sharemoney from tbl_outgomemberinfo where outgoid = " + id));
		// The stored photo plus the new one.
		assertEquals(2, queryLong("select count(*) from tbl_attachments where bizid = " + id));

		// delete, after the confirmation; the screen that showed the gallery then closes
		ActivityController<InputOutgo> screen = open(id);
		// A second screen for the deletion; its controller is kept so the screen can be destroyed
		// at the end.
		act = screen.get();
		click(act, R.id.btnEdit, R.id.btnDelete);
		// Confirms the deletion in the alert.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(act.isFinishing());
		assertEquals(2, shadowOf(act).getResultIntent().getIntExtra("Extra_ActionDone", 0));
		// No row with isdelete 0 remains for the id.
		assertEquals(0, queryLong("select count(*) from tbl_outgoinfo where isdelete = 0 and id = " + id));
		// Takes the finished screen through the rest of its lifecycle.
		screen.destroy();
	}

	@Test
	public void aTopLevelSubTypeWheelShowsAPartlyFilledLastPage() {
		// 20 sub types with ids 1 to 20.
		MatrixCursor rows = new MatrixCursor(new String[] { "_ID", "_NAME" });
		for (int i = 1; i <= 20; i++)
			rows.addRow(new Object[] { i, "Type " + i });
		SubTypeGridAdapter wheel = new SubTypeGridAdapter(RuntimeEnvironment.getApplication(), rows, 0, -1, 0);
		// A page holds 8 cells, and 20 = 8 + 8 + 4, so there are 3 pages and the last one is half
		// filled.
		assertEquals(3, wheel.getItemsCount());
		// Page 2 holds Type 17 to Type 20, so Type 20 is on its fourth button.
		assertEquals("Type 20", ((RadioButton) wheel.getItem(2, null).findViewById(R.id.rbChooseSubType4)).getText().toString());
	}
}
