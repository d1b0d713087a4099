/*
 * Exercises the data layer's record classes against the database that CoreTestSupport.start
 * prepares before each test, checking results through the classes' own loaders and through raw SQL
 * on the shared SQLiteDatabase. The tests cover an outgo with member shares and a photo through
 * save, load and delete, trimming of the thumbnail cache, category name rules, the trade target's
 * sync XML in both directions, coordinates under a comma-decimal locale, export of unsynced order
 * numbers, attachment deletion results and money rounding. Some state is static and outlives a
 * test (Attachment.attachmentDir, ThumbnailCache.cacheSize, the default Locale), so tests that
 * change it put it back.
 */
package com.lanrovan.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.lanrovan.CoreTestSupport;
import com.lanrovan.FrameManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class DataRecordsTest {

	/**
	 * Fetched again in every setUp, after start, so each test queries the database of its own run.
	 */
	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		CoreTestSupport.start();
		db = FrameManager.getInstance().getDatabase();
	}

	/**
	 * Reads the first column of the first row as a long; Android's simpleQueryForLong throws
	 * SQLiteDoneException when the query returns no rows.
	 */
	private long count(String sql) {
		return db.compileStatement(sql).simpleQueryForLong();
	}

	/**
	 * Parses the text as UTF-8 and returns the root element, which is the form TradeTarget.fromXml
	 * takes; the explicit encoding keeps non-ASCII names intact.
	 */
	private static Element xml(String text) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(text.getBytes("UTF-8"))).getDocumentElement();
	}

	@Test
	public void outgoWithShareAndPhotoIsSavedFoundAndDeleted() throws Exception {
		// Storage is reported mounted before any attachment file is touched, because this test
		// expects the photo to be written to disk.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Attachment resolves its folder once per class load, possibly in an earlier test.
		new File(Attachment.attachmentDir, ".thumbnail").mkdirs();
		// The raw pixels, 1600 × 1200 × 4 = 7,680,000 bytes, are far above the 102400-byte ceiling
		// asserted for the stored file further down.
		Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);

		OutgoInfo outgo = new OutgoInfo();
		outgo.setMoney(1250);
		outgo.setSubTypeId(10002);
		// With a share of 1000 against money of 1250, the first save is expected to be refused and
		// to leave the record id at 0.
		MemberShare share = new MemberShare(outgo);
		share.setMemberId(1);
		share.setShareMoney(1000);
		outgo.getMembers().add(share);
		outgo.getAttachments().add(new ImageRecord(photo));
		outgo.save();
		assertEquals(0, outgo.getRecordId());	// the shares must add up to the money

		// Raising the share to match the money lets the second save of the same object go through.
		share.setShareMoney(1250);
		outgo.save();
		OutgoInfo found = OutgoInfo.loadById(outgo.getRecordId());
		assertEquals(1250, found.getMoney());
		assertEquals(1, found.getMembers().size());
		assertEquals(1250, found.getMembers().get(0).getShareMoney());
		// One outgo now uses sub type 10002, so its reference count is expected to be 1.
		assertEquals(1, count("select refcount from TBL_OUTGOSUBTYPEINFO where id = 10002"));
		ImageRecord image = (ImageRecord) found.getAttachments().get(0);
		File file = new File(image.getFilePath());
		// The stored photo must be non-empty and at most 102400 bytes (100 KiB).
		assertTrue(file.length() > 0 && file.length() <= 102400);
		assertTrue(image.hasFile());
		// Loading the attachment on its own by id must give the same file path as loading it
		// through its outgo.
		assertEquals(image.getFilePath(), Attachment.findById(image.getRecordId()).getFilePath());

		// The counts below are table-wide, so they also show that the starting database has no
		// member or attachment rows of its own.
		found.delete();
		assertNull(OutgoInfo.loadById(outgo.getRecordId()));
		assertEquals(0, count("select count(*) from TBL_OUTGOMEMBERINFO"));
		assertEquals(0, count("select count(*) from TBL_ATTACHMENTS"));
		assertFalse(file.exists());
	}

	@Test
	public void thumbnailCacheDropsItsOldestHalfPast64MiB() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The same thumbnail folder the previous test creates; mkdirs is harmless when it already
		// exists.
		File dir = new File(Attachment.attachmentDir, ".thumbnail");
		dir.mkdirs();
		File old = new File(dir, "old.jpg"), recent = new File(dir, "recent.jpg");
		RandomAccessFile big = new RandomAccessFile(old, "rw");
		// 65 << 20 is 68,157,440 bytes, just above 64 MiB (67,108,864), so the first save below
		// must trigger a trim.
		big.setLength(65L << 20);	// sparse: takes no room on disk
		big.close();
		// Backdating the big file puts it in the oldest half, while the empty file created now is
		// among the newest and must survive.
		old.setLastModified(1000000000000L);
		recent.createNewFile();
		// The field is private and static, so it is reached by reflection and written with a null
		// instance.
		Field size = ThumbnailCache.class.getDeclaredField("cacheSize");
		size.setAccessible(true);
		size.setLong(null, -1);	// measured again, as on a new start
		assertTrue(ThumbnailCache.saveThumbnail(new File(dir, "new.jpg").getPath(),
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		// Trimming dropped the oldest file and kept the recent one.
		assertFalse(old.exists());
		assertTrue(recent.exists());
		// The trimmed files no longer count: the next save drops nothing.
		assertTrue(ThumbnailCache.saveThumbnail(new File(dir, "next.jpg").getPath(),
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		assertTrue(recent.exists());
		// Reset again so a later test does not start from a size that counts this test's files.
		size.setLong(null, -1);
	}

	@Test
	public void categoriesRefuseDuplicateNamesAndUpdateInPlace() {
		// The test expects "LUNCH" to clash under parent 1 but not under parent 2, so the
		// duplicate check is scoped to the parent.
		OutgoSubType tea = new OutgoSubType();
		tea.setParentId(1);
		assertTrue(tea.isNameDuplicate("LUNCH"));
		tea.setParentId(2);
		assertFalse(tea.isNameDuplicate("LUNCH"));
		tea.setName("Tea");
		tea.save();
		// A new sub type under parent 2 is expected to get id 20002, the next after 20001 that
		// already exists under that parent.
		assertEquals(20002, tea.getRecordId());

		// Row count taken before the rename, to show that saving a loaded record updates its row
		// instead of inserting another.
		long rows = count("select count(*) from TBL_OUTGOSUBTYPEINFO");
		OutgoSubType fruit = OutgoSubType.loadById(10005);	// used by nothing
		fruit.setName("Fresh fruit");
		fruit.save();
		assertEquals(rows, count("select count(*) from TBL_OUTGOSUBTYPEINFO"));
		assertEquals("Fresh fruit", OutgoSubType.loadById(10005).getName());
	}

	@Test
	public void tradeTargetReadFromAndWrittenToSyncXml() throws Exception {
		// The short tag names are the sync format's own; fromXml builds a record that is not yet
		// in the database.
		TradeTarget target = TradeTarget.fromXml(xml(
				"<g><r>t-1</r><s>北京饭店</s><w>3</w><u>1</u><bv>116.5</bv><bw>39.5</bw></g>"));
		target.save();
		// Saving is expected to fill the pinyin column from the name.
		assertEquals("beijingfandian", db.compileStatement(
				"select pinyin from TBL_TRADETARGET where uuid = 't-1'").simpleQueryForString());

		StringBuffer sb = new StringBuffer();
		TradeTarget.findById(target.getRecordId()).formatInto(sb);
		// formatInto writes the same tags back in the same order and appends a nameCheck element
		// with 1.
		assertEquals("<g><r>t-1</r><s>北京饭店</s><w>3</w><u>1</u><bv>116.5</bv><bw>39.5</bw>"
				+ "<nameCheck>1</nameCheck></g>", sb.toString());

		// With one coordinate set to zero, the whole position is left out, so the bw tag is
		// absent.
		target.setLongitude(0);	// a position needs both coordinates
		sb.setLength(0);
		target.formatInto(sb);
		assertFalse(sb.toString().contains("<bw>"));

		// The server renamed the uuid: the record keeps its id under the new one.
		TradeTarget renamed = TradeTarget.fromXml(xml("<g old=\"t-1\"><r>t-2</r><s>Hotel</s></g>"));
		// The old attribute names the uuid the record had; saving finds the row by it, so the id
		// is kept and only one row carries either uuid.
		renamed.save();
		assertEquals(target.getRecordId(), renamed.getRecordId());
		assertEquals(1, count("select count(*) from TBL_TRADETARGET where uuid in ('t-1', 't-2')"));

		// Sent again under the uuid it already has: the row stays and is updated.
		TradeTarget again = TradeTarget.fromXml(xml("<g old=\"t-2\"><r>t-2</r><s>Inn</s></g>"));
		// Here old and new uuid are the same, and the save is expected to update that row, not
		// insert a copy.
		again.save();
		assertEquals(target.getRecordId(), again.getRecordId());
		assertEquals("Inn", TradeTarget.findById(target.getRecordId()).getName());
	}

	@Test
	public void coordinatesAreSavedWhereTheDecimalSeparatorIsAComma() {
		// The default is saved and restored in finally so later tests run under the original
		// locale even if an assertion fails.
		Locale locale = Locale.getDefault();
		// Under Locale.GERMANY, default-locale number formatting writes 39.5 as "39,5"; the test
		// expects both record types to store and read back the numeric value regardless.
		Locale.setDefault(Locale.GERMANY);
		try {
			TradeTarget target = new TradeTarget();
			target.setName("Market");
			target.setLongitude(116.5);
			target.setLatitude(39.5);
			target.save();
			assertEquals(39.5, TradeTarget.findById(target.getRecordId()).getLatitude(), 0);

			OutgoInfo outgo = new OutgoInfo();
			MemberShare share = new MemberShare(outgo);
			share.setMemberId(1);
			outgo.getMembers().add(share);
			outgo.setMoney(300);
			outgo.setLatitude(39.5);
			outgo.setLongitude(116.5);
			outgo.save();
			// In SQLite the text "39,5" does not compare equal to the number 39.5, so this count
			// of 1 shows the latitude was stored as a number.
			assertEquals(1, count("select count(*) from TBL_OUTGOINFO where lat = 39.5"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void unsyncedTypesAndAccountsExportTheirOrderNumbers() {
		// Clearing updatestatus on one row in each table makes those rows the unsynced ones the
		// export methods must include.
		db.execSQL("update TBL_ACCOUNTINFO set updatestatus = 0 where id = 1");
		db.execSQL("update TBL_INCOMEMAINTYPEINFO set updatestatus = 0 where id = 2");
		db.execSQL("update TBL_OUTGOMAINTYPEINFO set updatestatus = 0 where id = 3");
		db.execSQL("update TBL_OUTGOSUBTYPEINFO set updatestatus = 0 where id = 10005");
		StringBuffer sb = new StringBuffer();
		AccountInfo.appendUnsynced(sb);
		IncomeType.appendUnsynced(sb);
		OutgoMainType.appendUnsynced(sb);
		// Sub types are written by exportAll rather than appendUnsynced; the test still expects
		// row 10005 with its order number.
		OutgoSubType.exportAll(sb);
		String xml = sb.toString();
		// Each fragment is a name followed by its order number in w; the whole export is the
		// failure message so a mismatch shows what was written.
		assertTrue(xml, xml.contains("<s>Cash</s><w>1</w>"));
		assertTrue(xml, xml.contains("<s>Bonus</s><w>2</w>"));
		assertTrue(xml, xml.contains("<s>Shopping</s><w>3</w>"));
		assertTrue(xml, xml.contains("<s>Fruit</s><w>5</w>"));
	}

	@Test
	public void attachmentDeletionsReportTheirResult() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The file sits directly in the attachment folder, which may not exist yet, hence mkdirs
		// on its parent.
		File photo = new File(Attachment.attachmentDir, "a.jpg");
		photo.getParentFile().mkdirs();
		photo.createNewFile();
		// Deleting the folder is expected to return true and take its files with it.
		assertTrue(Attachment.deleteAttachmentDir());
		assertFalse(photo.exists());
		// An id with no row is expected to report false rather than throw.
		assertFalse(Attachment.deleteById(999));
	}

	@Test
	public void aWeekOfHistoryNeedsAStoredDay() {
		// With the statistic table emptied there is no stored day, so a week of history cannot be
		// claimed.
		db.execSQL("delete from TBL_USESTATISTIC");
		assertFalse(UseStatistic.hasWeekOfHistory());
	}

	@Test
	public void moneyIsRoundedHalfAwayFromZero() {
		// The double nearest 0.995 is 0.99499999999999999555910790149937..., a hair below it, yet
		// the expected text is 1.00.
		assertEquals("1.00", DataEntity.formatDouble(0.995, 2));
		assertEquals("3.14", DataEntity.formatDouble(3.14159, 2));
		// -0.125 becomes -13 cents, rounded away from zero rather than to -12.
		assertEquals(-13, DataEntity.toCents(-0.125));
		// Negative cents keep the sign and a leading zero: -7 becomes -0.07.
		assertEquals("-0.07", DataEntity.formatCents(-7));
	}
}
