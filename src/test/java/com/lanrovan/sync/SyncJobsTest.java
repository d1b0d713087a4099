/*
 * Runs the sync jobs end to end through SyncManager against SyncServer from stubs, which keeps
 * each test's records and attachments under a JUnit temporary folder. setUp prepares a fresh
 * database, mounted storage and the thumbnail folder, starts the server on the configured port,
 * then registers and logs in one user. Each test queues jobs through SyncManager as the screens do
 * and waits with CoreTestSupport.sync, then checks the local tables and what the server holds. The
 * tests cover backing up an outgo and its photo, restoring both on a fresh install, a photo whose
 * bytes contain text, and news arriving.
 */
package com.lanrovan.sync;

import static com.lanrovan.CoreTestSupport.register;
import static com.lanrovan.CoreTestSupport.sync;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.lanrovan.CoreTestSupport;
import com.lanrovan.FrameManager;
import com.lanrovan.UserInfo;
import com.lanrovan.data.Attachment;
import com.lanrovan.data.ImageRecord;
import com.lanrovan.data.MemberShare;
import com.lanrovan.data.OutgoInfo;
import com.lanrovan.data.ThumbnailCache;
import com.lanrovan.stubs.SyncServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The sync jobs end to end against the server stand-in in stubs/, through SyncManager as the
 * screens call it: back up an outgo with its photo, restore it on a fresh install, news arriving.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SyncJobsTest {
	/**
	 * The folder is removed by JUnit after each test, so every test starts with an empty server
	 * store.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private SyncServer server;
	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		CoreTestSupport.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// as on a device, a missing photo file decodes to no bitmap
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// The thumbnail folder is made up front; thumbnails are written into it.
		new File(Attachment.attachmentDir, ".thumbnail").mkdirs();
		// on the port of the app's config.xml
		server = SyncServer.start((int) FrameManager.serverPort, folder.getRoot());
		// Registration must succeed before the login below can.
		assertTrue(register("amy", "secret", 60).success);
		logIn();
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	/** What the account screen keeps after a login. */
	private void logIn() {
		CoreTestSupport.logIn("amy", "secret");
		// Read again after each login, since the restore test calls start a second time and must
		// query whatever database FrameManager then holds.
		db = FrameManager.getInstance().getDatabase();
	}

	private String text(String sql) {
		return db.compileStatement(sql).simpleQueryForString();
	}

	/** An outgo of today with one photo, saved as the expense entry screen saves it. */
	private OutgoInfo saveOutgoWithPhoto(String comment) {
		// A small bitmap filled with one colour, attached the way the entry screen attaches a
		// taken photo.
		Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.GREEN);
		OutgoInfo outgo = new OutgoInfo();
		outgo.setAccountId(1);
		outgo.setProjectId(1);
		outgo.setSubTypeId(10002);
		outgo.setMoney(1880);
		outgo.setComment(comment);
		MemberShare share = new MemberShare(outgo);
		share.setMemberId(1);
		share.setShareMoney(1880);
		outgo.getMembers().add(share);
		outgo.getAttachments().add(new ImageRecord(photo));
		outgo.setEnable(false);
		outgo.save();
		return outgo;
	}

	/** Whether this process still holds the file open. */
	private static boolean isOpen(File file) throws IOException {
		// On Linux every open descriptor appears under /proc/self/fd as a symbolic link to its
		// file, compared here against the canonical path.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).equals(file.getCanonicalFile().toPath()))
					return true;
			} catch (NoSuchFileException gone) {
			}
		}
		return false;
	}

	@Test
	public void backupSendsANewOutgoAndItsPhotoAndMarksThemUploaded() throws Exception {
		OutgoInfo outgo = saveOutgoWithPhoto("Lunch with Bob");
		// Queues the jobs; sync then waits up to 60 seconds for their result.
		SyncManager.getInstance().syncAll(true, true);
		ResultInfo result = sync(60);
		assertTrue(result.note, result.success);

		long id = outgo.getRecordId();
		String uuid = text("select uuid from TBL_OUTGOINFO where id = " + id);
		// The server keys records by user, record kind and uuid.
		assertTrue(server.record("amy", "o", uuid).contains("Lunch with Bob"));
		String photoUuid = text("select uuid from TBL_ATTACHMENTS where bizid = " + id);
		File photoFile = new File(text("select filepath from TBL_ATTACHMENTS where bizid = " + id));
		byte[] photo = Files.readAllBytes(photoFile.toPath());
		// The server's copy of the attachment must match the local file byte for byte.
		assertArrayEquals(photo, server.attachment("amy", photoUuid));
		// The upload must not leave the photo file open.
		assertFalse(isOpen(photoFile));
		assertEquals("1", text("select updatestatus from TBL_OUTGOINFO where id = " + id));
		assertEquals("1", text("select updatestatus from TBL_ATTACHMENTS where bizid = " + id));
		// the month's modify time is kept under its year and month
		long ym = Long.parseLong(text("select ymd from TBL_OUTGOINFO where id = " + id)) / 100;
		assertTrue(Long.parseLong(text("select modifytime from TBL_UPDATETIME where recorddate = " + ym * 100)) > 0);
	}

	@Test
	public void restoreOnAFreshInstallBringsTheOutgoAndItsPhotoBack() throws Exception {
		OutgoInfo outgo = saveOutgoWithPhoto("Taxi home");
		SyncManager.getInstance().syncAll(true, true);
		assertTrue(sync(60).success);
		long id = outgo.getRecordId();
		String uuid = text("select uuid from TBL_OUTGOINFO where id = " + id);
		String photoUuid = text("select uuid from TBL_ATTACHMENTS where bizid = " + id);
		long ymd = Long.parseLong(text("select ymd from TBL_OUTGOINFO where id = " + id));

		// a fresh install: the asset database again, then the login
		CoreTestSupport.start();
		logIn();
		// For ymd 20240615, ymd / 10000 is 2024 and ymd / 100 % 100 is 6.
		SyncManager.getInstance().requestMonth(ymd / 10000, ymd / 100 % 100);
		ResultInfo result = sync(60);
		assertTrue(result.note, result.success);
		assertEquals("Taxi home", text("select comment from TBL_OUTGOINFO where uuid = '" + uuid + "'"));
		String attId = text("select a.id from TBL_ATTACHMENTS a join TBL_OUTGOINFO o on a.bizid = o.id where o.uuid = '" + uuid + "'");
		Attachment restored = Attachment.findById(Long.parseLong(attId));
		assertEquals(photoUuid, restored.getUuid());

		// the month list's thumbnail, then the full photo from the entry screen
		SyncManager.getInstance().downloadThumbnail(photoUuid, null);
		assertTrue(sync(60).success);
		// The thumbnail's path is derived from the restored attachment's file path.
		assertTrue(new File(ThumbnailCache.thumbnailPathOf(restored.getFilePath())).length() > 0);
		SyncManager.getInstance().downloadAttachment("", photoUuid, null);
		assertTrue(sync(60).success);
		// The attachment is loaded again so the path reflects what the download stored.
		File full = new File(Attachment.findById(restored.getRecordId()).getFilePath());
		assertArrayEquals(server.attachment("amy", photoUuid), Files.readAllBytes(full.toPath()));
	}

	@Test
	public void aPhotoWhoseBytesSpellHtmlPastItsFirstBlockDownloads() throws Exception {
		OutgoInfo outgo = saveOutgoWithPhoto("Museum ticket");
		long attId = Long.parseLong(text("select id from TBL_ATTACHMENTS where bizid = " + outgo.getRecordId()));
		File file = new File(Attachment.findById(attId).getFilePath());
		// 4 × 4096 = 16384 bytes: the first block is zeros and the rest repeat "html"; since 4096
		// is a multiple of 4, each later block starts with h.
		byte[] photo = new byte[4 * 4096];
		byte[] html = "html".getBytes("UTF-8");
		for (int i = 4096; i < photo.length; i++)
			photo[i] = html[i % 4];
		Files.write(file.toPath(), photo);
		SyncManager.getInstance().syncAll(true, true);
		assertTrue(sync(60).success);

		// The local file is removed so the download has to write it back from the server.
		file.delete();
		SyncManager.getInstance().downloadAttachment("", Attachment.findById(attId).getUuid(), null);
		ResultInfo result = sync(60);
		assertTrue(result.note, result.success);
		assertArrayEquals(photo, Files.readAllBytes(new File(Attachment.findById(attId).getFilePath()).toPath()));
	}

	@Test
	public void newsOnTheServerArriveInTheNewsTable() throws Exception {
		// news.xml at the root of the server's folder holds the news entry the sync is expected to
		// deliver.
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "news.xml"));
		out.write(("<news><k><r>news-1</r><au>Budget tips</au><aq>Plan the month</aq><av>http://127.0.0.1/tips</av>"
				+ "<w>1</w><t>1</t><aj>20991231</aj></k></news>").getBytes("UTF-8"));
		out.close();
		SyncManager.getInstance().startSync(false);
		ResultInfo result = sync(60);
		assertTrue(result.note, result.success);
		assertTrue(result.retryable);	// shows the news notification
		assertEquals("Budget tips", text("select title from TBL_NEWS where uuid = 'news-1'"));
		// A news base modify time above zero shows the news sync recorded when it last ran.
		assertTrue(UserInfo.getInstance().getNewsBaseModifyTime() > 0);
	}
}
