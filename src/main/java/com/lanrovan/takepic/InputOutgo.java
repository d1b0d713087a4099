/*
 * Drives the screen for entering a new outgo or for viewing and editing a stored one, with four
 * photo slots. onCreate picks the path: input mode builds the form through setupOutgoView and
 * initViews, while view mode of a stored outgo copies its attachments into the image preferences
 * and opens the photo gallery through showImageDetail. Taking a photo leaves for the camera
 * activity, so the form fields and the per-slot image names, record ids and replace flags are
 * first written to two SharedPreferences files, then read back in onActivityResult through
 * loadAttachments. Money, date, type and target popups share the popup field, and saving
 * validates, stores, syncs and finishes with a result.
 */
package com.lanrovan.takepic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrovan.data.Attachment;
import com.lanrovan.data.DataRecord;
import com.lanrovan.data.ImageRecord;
import com.lanrovan.data.MemberShare;
import com.lanrovan.data.OutgoInfo;
import com.lanrovan.data.OutgoMainType;
import com.lanrovan.data.OutgoSubType;
import com.lanrovan.data.TradeTarget;
import com.lanrovan.data.TransactionRecord;
import com.lanrovan.sync.SyncManager;
import com.lanrovan.takepic.widget.CircleFlowIndicator;
import com.lanrovan.takepic.widget.DateTimePopup;
import com.lanrovan.takepic.widget.DateTimePopupCallback;
import com.lanrovan.takepic.widget.GalleryImageProvider;
import com.lanrovan.takepic.widget.OnIndexChangedListener;
import com.lanrovan.takepic.widget.PopupBase;
import com.lanrovan.takepic.widget.ZoomGallery;
import com.lanrovan.util.ImageFileUtils;
import com.lanrovan.util.NetworkUtil;
import com.lanrovan.util.SimpleDate;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class InputOutgo extends LanrovanActivity implements View.OnClickListener,
		OnIndexChangedListener {
	/**
	 * Preferences file holding a snapshot of the form fields, written by startCamera before a new
	 * photo is taken and read back when the camera returns; onCreate clears it on every start.
	 */
	private static String outgoPrefsName = "Outgo";
	/**
	 * Preferences file holding per-slot image data; the keys below are suffixed with the 1-based
	 * slot number, so slot 0 in attachments is stored under names such as ImageName1 and ImageID1.
	 */
	public static String imagePrefsName = "ImageNames";

	private static String moneyKey = "Money";
	private static String timeKey = "Time";
	private static String subTypeKey = "SubType";
	private static String targetTypeKey = "TargetType";
	private static String commentsKey = "Comments";
	private static String countKey = "Count";
	private static String outgoIdKey = "OutgoId";
	public static String imageNameKey = "ImageName";
	/**
	 * Record id of a stored attachment per slot; -1, the default read back, marks a slot whose
	 * photo has not been saved yet.
	 */
	private static String imageIdKey = "ImageID";
	/**
	 * Per-slot flag set by startCamera(43) so loadAttachments swaps the new photo into the
	 * existing record instead of keeping its old bitmap.
	 */
	private static String isImageReplaceKey = "IsImageReplace";
	private static String replaceImageIndexKey = "ReplaceImageIndex";

	private File imageFile;
	private String imagePath = "";
	private Bitmap imageBitmap;
	private SharedPreferences outgoPrefs;
	private SharedPreferences imagePrefs;
	private long outgoId;
	/**
	 * Number of occupied photo slots; also the suffix of the newest slot's keys, so a value of 2
	 * means the next photo is stored under ImageName3.
	 */
	int imageCount = 1;
	private View currentView;
	private LayoutInflater inflater;
	private boolean isInputMode;
	// set when an image was deleted or retaken in the gallery
	private boolean isReplacingImage;
	private int currentIndex;
	/**
	 * Overwritten with imageIdPairs.length in setupOutgoView, so the slot search in onClick always
	 * covers every row of that table.
	 */
	private int maxImageSlots = 4;
	// set once a new outgo got its time-of-day sub type, so later refreshes keep the chosen one
	private boolean subTypePreset;

	/**
	 * Each row pairs a thumbnail ImageView id with the id of the frame around it; the row index is
	 * the slot index used in attachments, so refreshViews can only fill as many slots as there are
	 * rows.
	 */
	private int[][] imageIdPairs = {
			{ R.id.iv1, R.id.layout1 },
			{ R.id.iv2, R.id.layout2 },
			{ R.id.iv3, R.id.layout3 },
			{ R.id.iv4, R.id.layout4 } };
	private ImageRecord attachment;
	/**
	 * Attachments in slot order; the same list is handed to the outgo by setupOutgoView and again
	 * right before saving, and deleteCurrentImage removes from it by gallery index.
	 */
	ArrayList attachments = new ArrayList();
	private TextView commentsText;
	private RelativeLayout editImgLayout;
	private LinearLayout detailImgLayout;
	private LinearLayout retakeLayout;
	private LinearLayout deleteLayout;
	// deital img bottom views
	private TextView moneyText;
	private TextView timeText;
	private TextView typeText;
	private TextView targetText;
	private ImageView zoomInButton;
	private ImageView zoomOutButton;
	private EditText commentInput;

	ZoomGallery gallery; // up picGallery
	CircleFlowIndicator indicator;// subimg circle
	private GalleryImageProvider galleryCallback;

	TextView mainTypeText;
	TextView subTypeText;
	TextView yearMonthText;
	TextView dayText;
	TextView targetView;
	TextView outgoMoneyText;
	LinearLayout dividerLayout;
	LinearLayout baseLayout;

	/**
	 * Passed to every decodeSampledBitmap call, so all slots decode their photo files the same
	 * way.
	 */
	private static final float QUAL = 800.0F;

	static final int MSG_SELECT_IMAGE = 10;
	static final int MSG_REMOVE_IMAGE = 11;
	/**
	 * MSG_SELECT_IMAGE and MSG_REMOVE_IMAGE are posted here with the slot index as an Integer, so
	 * gallery changes reach the handler as messages rather than direct calls.
	 */
	private Handler handler = new InputOutgoHandler(this);
	PopupBase popup;
	private LinearLayout popFrame;

	Toast toast;
	private ImageView imageView1;
	private ImageView imageView2;
	private ImageView imageView3;
	private ImageView imageView4;
	OutgoInfo outgo;

	private DateTimePopupCallback timeCallback = new OutgoDateListener(this);
	private OutgoCallback targetCallback = new OutgoItemListener(this);
	private OutgoListener typeCallback = new OutgoTypeListener(this);

	private CalculatorCallback moneyCallback = new InputOutgoCallback(this);

	/**
	 * Binds the form views and their click handlers to this activity and sets the title and delete
	 * button by whether the outgo already has a record id. It must run after each setContentView
	 * of the form layout, because every findViewById result belongs to the freshly inflated view;
	 * refreshViews is called last to fill those views from the outgo.
	 */
	private void initViews() {
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		Button btnDelete = (Button) findViewById(R.id.btnDelete);
		LinearLayout money = (LinearLayout) findViewById(R.id.rlOutgoMoneyLine);
		LinearLayout type = (LinearLayout) findViewById(R.id.chooseTypeItem);
		LinearLayout time = (LinearLayout) findViewById(R.id.chooseTimeItem);
		commentInput = (EditText) findViewById(R.id.inputText);
		commentInput.setOnTouchListener(new DismissTouchListener(this));

		Button btnBack = (Button) findViewById(R.id.btnBack);
		Button btnOK = (Button) findViewById(R.id.btnOK);

		popFrame = (LinearLayout) findViewById(R.id.popFrame);
		outgoMoneyText = (TextView) findViewById(R.id.outgoMoney);
		baseLayout = (LinearLayout) findViewById(R.id.baseLayout);
		yearMonthText = (TextView) findViewById(R.id.outgoYearAndMonth);
		dayText = (TextView) findViewById(R.id.outgoOnlyDay);
		targetView = (TextView) findViewById(R.id.outgoTarget);
		mainTypeText = (TextView) findViewById(R.id.outgoMainType);
		subTypeText = (TextView) findViewById(R.id.outgoSubType);
		imageView1 = (ImageView) this.findViewById(R.id.iv1);
		imageView2 = (ImageView) this.findViewById(R.id.iv2);
		imageView3 = (ImageView) this.findViewById(R.id.iv3);
		imageView4 = (ImageView) this.findViewById(R.id.iv4);

		money.setOnClickListener(this);
		type.setOnClickListener(this);
		time.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnOK.setOnClickListener(this);
		btnOK.setText(R.string.txtSave);
		btnDelete.setOnClickListener(this);
		targetView.setOnClickListener(this);

		imageView1.setOnClickListener(this);
		imageView2.setOnClickListener(this);
		imageView3.setOnClickListener(this);
		imageView4.setOnClickListener(this);

		// A positive record id means a stored outgo, which can be deleted; only a new outgo starts
		// the location task, whose coordinates are later copied onto the record in the save branch
		// of onClick.
		if (outgo.getRecordId() > 0) {
			tvTitle.setText(R.string.txtEditOutgo);
			btnDelete.setVisibility(View.VISIBLE);
		} else {
			tvTitle.setText(R.string.txtInputOutgo);
			btnDelete.setVisibility(View.INVISIBLE);
			LocationUtil.buildTasks(this, 256, null).start();
		}
		refreshViews(outgo.getRecordId());
	}

	/**
	 * Inflates and shows the form layout. For a new outgo it also creates the OutgoInfo with
	 * account and project 1 and, when the image preferences name a non-empty photo file for the
	 * current slot, decodes that photo as the first attachment. A stored outgo keeps its existing
	 * object and attachments.
	 */
	private void setupOutgoView(long outgoId) {
		currentView = inflater.inflate(R.layout.input_outgoimg_tab, null);
		setContentView(currentView);
		maxImageSlots = imageIdPairs.length;
		if (outgoId <= 0) {
			// Add attachment
			imagePrefs = getSharedPreferences(imagePrefsName, Context.MODE_PRIVATE);
			// With imageCount still at 1 this reads ImageName1; an empty default keeps the record
			// free of attachments when no photo was taken yet.
			imagePath = imagePrefs.getString(imageNameKey + imageCount, "");
			imageFile = AppUtil.getDcimFile(imagePath);
			outgo = new OutgoInfo();
			outgo.setAccountId(1);
			outgo.setProjectId(1);
			// The exists and length checks skip files the camera never wrote, so an abandoned
			// capture leaves no empty attachment.
			if (imageFile != null && imageFile.exists()
					&& imageFile.length() > 0) {
				imageBitmap = ImageFileUtils.decodeSampledBitmap(
						imageFile.getAbsolutePath(), QUAL);
				attachment = new ImageRecord(imageBitmap);
				attachment.setFileName(imagePath);
				attachments.add(attachment);
			}
			outgo.setAttachments(attachments);
		}
		initViews();
	}

	/**
	 * Removes every key of the named preferences file; a null or empty name is ignored rather than
	 * opening a file with that name.
	 */
	private void clearPrefs(String prefsName) {

		if (prefsName == null || prefsName.length() <= 0)
			return;

		SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Rebuilds the attachments list from the image preferences, one pass per slot from 1 to
	 * imageCount, after the camera returns.
	 */
	private void loadAttachments() {
		imagePrefs = getSharedPreferences(imagePrefsName, Context.MODE_PRIVATE);

		attachments = new ArrayList();
		// For a stored outgo every slot up to imageCount is rebuilt from prefs; the outgo keeps
		// its unsaved edits. For a new one, only slots whose photo file exists and is not empty
		// are added.
		if (outgoId > 0){
			// For a slot with id -1 a new ImageRecord is made from the photo file; for a stored id
			// the record is loaded and, only when its replace flag is set and the file has data,
			// its bitmap and file name are replaced. In both cases the current attachment field is
			// added, so a failed load adds whatever that field held before.
			for (int i = 0; i <= imageCount - 1; i++) {
				long imageId = imagePrefs.getLong(imageIdKey + (i + 1), -1);
				boolean isImageReplace = imagePrefs.getBoolean(
						isImageReplaceKey + (i + 1), false);
				// A missing name falls back to a fresh timestamp name, whose file will not exist,
				// so the slot is treated as having no photo.
				String imagePathTemp = imagePrefs.getString(imageNameKey + (i + 1),
						AppUtil.timestampFileName());
				imageFile = AppUtil.getDcimFile(imagePathTemp);
				if (imageId == -1) {
					// Add attachment
					if (imageFile != null && imageFile.exists()
							&& imageFile.length() > 0) {
						imageBitmap = ImageFileUtils.decodeSampledBitmap(
								imageFile.getAbsolutePath(), QUAL);
						attachment = new ImageRecord(imageBitmap);
						attachment.setFileName(imagePathTemp);
					} else {
						Log.e("InputOutgo", "add attachment failed since file not exist");
					}
				} else {
					 attachment = (ImageRecord) ImageRecord.findById(imageId);
					// Replace attachment
					if (isImageReplace && imageFile != null && imageFile.exists()
							&& imageFile.length() > 0) {
						

						imageBitmap = ImageFileUtils.decodeSampledBitmap(
								imageFile.getAbsolutePath(), QUAL);
						attachment.replaceBitmap(imageBitmap);
						attachment.setFileName(imagePathTemp);
					}else {
						Log.e("InputOutgo", "replace attechment failed " + (isImageReplace?"REPLACE":"NOT REPLACE"));
					}
				}

				attachments.add(attachment);
			}
		}else{
			for (int i = 0; i <= imageCount - 1; i++) {
				String imagePathTemp = imagePrefs.getString(imageNameKey + (i + 1),
						AppUtil.timestampFileName());
				imageFile = AppUtil.getDcimFile(imagePathTemp);
				if (imageFile != null && imageFile.exists()
						&& imageFile.length() > 0) {
					imageBitmap = ImageFileUtils.decodeSampledBitmap(
							imageFile.getAbsolutePath(), QUAL);
					attachment = new ImageRecord(imageBitmap);
					attachment.setFileName(imagePathTemp);
					attachments.add(attachment);
				}
			}
			
		}
		
	}

	/**
	 * Switches the screen to the photo gallery opened at the given slot and fills the detail texts
	 * from the outgo. In view mode it shows the read-only detail panel with an Edit button; in
	 * input mode it shows the retake and delete panel instead. The indicator dots are sized from
	 * imageCount, so that count must match attachments.
	 */
	private void showImageDetail(final int index) {
		currentView = inflater.inflate(R.layout.image_detail, null);
		gallery = (ZoomGallery) currentView.findViewById(R.id.gallery);
		galleryCallback = new ThumbnailAdapter(this);
		gallery.setAdapter(galleryCallback);
		gallery.setSelectListener(this);
		gallery.selectIndex(index);
		gallery.setOnClickListener(this);
		LinearLayout bottomSubLayout = (LinearLayout) currentView
				.findViewById(R.id.deitalImgSubLayout);
		bottomSubLayout.setOnClickListener(this);
		setContentView(currentView);

		Button buttonRetake = (Button) currentView.findViewById(R.id.retakeBtn);
		buttonRetake.setOnClickListener(this);
		Button buttonDelete = (Button) currentView.findViewById(R.id.deleteImgBtn);
		buttonDelete.setOnClickListener(this);
		Button btnBack = (Button) currentView.findViewById(R.id.btnToBack);
		Button btnEdit = (Button) currentView.findViewById(R.id.btnEdit);

		btnBack.setText(getResources().getString(R.string.txtBack));
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);

		// These lookups go through the activity rather than currentView, so they only find the
		// gallery's views after setContentView above has installed it.
		detailImgLayout = (LinearLayout) findViewById(R.id.deitalImgLayout);
		editImgLayout = (RelativeLayout) findViewById(R.id.inputOutgoEditImg);
		moneyText = (TextView) findViewById(R.id.tvMomey);
		timeText = (TextView) findViewById(R.id.tvTime);
		typeText = (TextView) findViewById(R.id.tvType);
		targetText = (TextView) findViewById(R.id.tvTarget);
		commentsText = (TextView) findViewById(R.id.tvComments);
		retakeLayout = (LinearLayout) findViewById(R.id.retakeImg);
		retakeLayout.setOnClickListener(this);
		deleteLayout = (LinearLayout) findViewById(R.id.deleteImg);
		deleteLayout.setOnClickListener(this);
		zoomInButton = (ImageView) findViewById(R.id.zoomin);
		zoomInButton.setOnClickListener(this);
		zoomOutButton = (ImageView) findViewById(R.id.zoomout);
		zoomOutButton.setOnClickListener(this);

		btnEdit.setText(getResources().getString(R.string.txtMenuEdit));
		TextView tvTitle = (TextView) currentView.findViewById(R.id.tvTitle);
		tvTitle.setText(getResources().getString(R.string.txtEditImage));

		if (!isInputMode) {
			btnEdit.setVisibility(View.VISIBLE);
			btnEdit.setOnClickListener(this);
			editImgLayout.setVisibility(View.GONE);
			detailImgLayout.setVisibility(View.VISIBLE);
			indicator = (CircleFlowIndicator)currentView.findViewById(R.id.viewflowCircleDeital);
		} else {
			btnEdit.setVisibility(View.GONE);
			editImgLayout.setVisibility(View.VISIBLE);
			detailImgLayout.setVisibility(View.GONE);
			indicator = (CircleFlowIndicator)currentView.findViewById(R.id.viewflowCircle);
		}
		indicator.setCount(imageCount);
		indicator.setCurrentIndex(index);
		// The outgo date is held in seconds; multiplying by 1000 gives the millisecond value
		// SimpleDate expects.
		long dateNumber = SimpleDate.toDateNumber(outgo.getOutgoDate() * 1000L);
		timeText.setText(AppUtil.formatDate(this, dateNumber, 4));
		double momey = DataRecord.toAmount(outgo.getMoney());
		moneyText.setText(DataRecord.formatDouble(momey, 2));

		AppUtil.setNameText("TBL_OUTGOSUBTYPEINFO", outgo.getSubTypeId(),
				typeText);
		AppUtil.setNameText("TBL_TRADETARGET", outgo.getTargetId(), targetText);
		commentsText.setText(outgo.getComment());

		// A first attachment without a bitmap has not been downloaded; a storage error shown by
		// resource id takes priority, and only a negative result lets ensureImageDownloaded try to
		// fetch slot 0.
		if (((ImageRecord) attachments.get(0)).getBitmap() == null) {
			int nResId = AppUtil.getStorageErrorResId();
			if (nResId >= 0) {
				toast.setText(nResId);
				toast.show();
			}else {
				ensureImageDownloaded(0);
			}
		}
	}

	/**
	 * Fills the thumbnails and the form fields from attachments and outgo. Clearing an ImageView's
	 * background marks its slot as occupied: onClick starts the camera for a slot that still has a
	 * background and opens the gallery for one that does not.
	 */
	private void refreshViews(long outgoId) {
		for (int i = 0, size = attachments.size(); i < size; i++) {
			ImageView iv = (ImageView) this.findViewById(imageIdPairs[i][0]);
			iv.setBackgroundDrawable(null);
			LinearLayout layout = (LinearLayout) this
					.findViewById(imageIdPairs[i][1]);
			layout.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.iv_loading));
			iv.setImageBitmap(((ImageRecord) attachments.get(i)).loadBitmap());
		}

		long dateNumber = SimpleDate.toDateNumber(outgo.getOutgoDate() * 1000L);
		yearMonthText.setText(AppUtil.formatDate(this, dateNumber, 1));
		dayText.setText(AppUtil.formatDate(this, dateNumber, 2));
		double momey = DataRecord.toAmount(outgo.getMoney());
		outgoMoneyText.setText(DataRecord.formatDouble(momey, 2));

		// Replaces the popup field with a calculator built from the current amount and bound to
		// moneyCallback, so the later money callback and the negative-amount check in onClick see
		// this calculator.
		popup = CalculatorView.create(popFrame, this, momey, false);
		((CalculatorView) popup).setCallback(moneyCallback);

		AppUtil.setNameText("TBL_TRADETARGET", outgo.getTargetId(), targetView);
		// The main type id is the sub type id divided by 10000 in integer math, so sub type 10002
		// shows main type 1.
		if (outgoId > 0) {
			AppUtil.setNameText("TBL_OUTGOMAINTYPEINFO",
					outgo.getSubTypeId() / 10000, mainTypeText);
			AppUtil.setNameText("TBL_OUTGOSUBTYPEINFO", outgo.getSubTypeId(),
					subTypeText);
		} else {
			// new record: preselect a meal sub type by the time of day
			Date now = new Date(System.currentTimeMillis());
			int hour = now.getHours();
			float hourAndMin = (float) hour + now.getMinutes() / 60.0f;
			OutgoMainType typeSnack = OutgoMainType.loadById(1);
			if (typeSnack.isEnabled() && !subTypePreset) {
				subTypePreset = true;
				if (hourAndMin >= 5 && hourAndMin < 10) {
					OutgoSubType breakfeast = OutgoSubType.loadById(10001);
					if (breakfeast.isEnabled()) {
						outgo.setSubTypeId(10001);
					}
				} else if (hourAndMin >= 10 && hourAndMin < 15) {
					OutgoSubType lunch = OutgoSubType.loadById(10002);
					if (lunch.isEnabled()) {
						outgo.setSubTypeId(10002);
					}
				} else if (hourAndMin >= 15 && hour < 21) {
					OutgoSubType dinner = OutgoSubType.loadById(10003);
					if (dinner.isEnabled()) {
						outgo.setSubTypeId(10003);
					}
				} else {
					OutgoSubType snack = OutgoSubType.loadById(10004);
					if (snack.isEnabled()) {
						outgo.setSubTypeId(10004);
					}
				}
			}
			AppUtil.setNameText("TBL_OUTGOMAINTYPEINFO",
					outgo.getSubTypeId() / 10000, mainTypeText);
			AppUtil.setNameText("TBL_OUTGOSUBTYPEINFO", outgo.getSubTypeId(),
					subTypeText);
		}

		commentInput.setText(outgo.getComment());
	}

	/**
	 * Starts a full sync only when a network is available and the user is logged in; the progress
	 * handler and OutgoResponseListener are attached before startIfIdle so they receive the run's
	 * events.
	 */
	final void syncIfLoggedIn() {
		if (!NetworkUtil.isNetworkAvailable() || !AppUtil.isLoggedIn())
			return;

		SyncManager manager = SyncManager.getInstance();
		manager.startFullSync();

		manager.setProgressHandler(AppUtil.createSyncHandler(this));
		manager.addListener(new OutgoResponseListener(this));
		manager.startIfIdle();
	}

	/**
	 * Removes the gallery's current photo and shifts the later slots' names, and ids for a stored
	 * outgo, one key down in the image preferences, so slot numbers stay contiguous. For example
	 * with three slots and index 1 deleted, ImageName2 takes the value of ImageName3. When the
	 * last photo goes, a delete from the detail panel returns to the form, and any other delete
	 * goes back.
	 */
	private void deleteCurrentImage(int id) {
		imageCount--;
		int nIndex = gallery.getCurrentIndex();
		attachments.remove(nIndex);
		if (imageCount > 0) {

			gallery.selectIndex(nIndex - 1);

			imagePrefs = getSharedPreferences(imagePrefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor imagePrefsEditor = imagePrefs.edit();
			for (int i = nIndex; i < attachments.size(); i++) {
				// Get image path of next one
				imagePrefsEditor.putString(imageNameKey + (i + 1),
						imagePrefs.getString(imageNameKey + (i + 2),
								AppUtil.timestampFileName()));
				if (outgoId > 0) {
					imagePrefsEditor.putLong(imageIdKey + (i + 1),
							imagePrefs.getLong(imageIdKey + (i + 2), -1));
				}
			}
			imagePrefsEditor.commit();

			// The removal is posted with the index before the deleted one so the handler updates
			// the gallery after this method's changes are committed.
			Message msg = Message.obtain();
			msg.what = MSG_REMOVE_IMAGE;
			msg.obj = new Integer(nIndex - 1);
			handler.sendMessage(msg);
		} else {
			if (id == R.id.deleteImg) {
				setupOutgoView(outgoId);
			} else {
				onBackPressed();
			}
		}
	}

	/**
	 * Saves state and launches the camera, writing its output to a DCIM file. Code 42 adds a new
	 * slot: it bumps imageCount and saves the form fields and the new slot's file name, since
	 * onActivityResult restores the form from them. Any other code retakes the current gallery
	 * slot, reusing that slot's file name and setting its replace flag. Nothing happens when
	 * external storage is not mounted.
	 */
	private void startCamera(int requestCode) {
		if (AppUtil.isExternalStorageMounted()) {
			outgoPrefs = getSharedPreferences(outgoPrefsName, Context.MODE_PRIVATE);
			imagePrefs = getSharedPreferences(imagePrefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor imagePrefsEditor = imagePrefs.edit();
			SharedPreferences.Editor outgoPrefsEditor = outgoPrefs.edit();
			if (requestCode == 42) {
				imageCount++;

				outgoPrefsEditor.putLong(outgoIdKey, outgo.getRecordId());
				outgoPrefsEditor.putString(commentsKey, commentInput.getText().toString());
				outgoPrefsEditor.putLong(moneyKey, outgo.getMoney());
				outgoPrefsEditor.putLong(timeKey, outgo.getOutgoDate());
				outgoPrefsEditor.putLong(subTypeKey, outgo.getSubTypeId());
				outgoPrefsEditor.putLong(targetTypeKey, outgo.getTargetId());
				outgoPrefsEditor.putInt(countKey, imageCount);
				outgoPrefsEditor.commit();
				imagePath = AppUtil.timestampFileName();
				imagePrefsEditor.putString(imageNameKey + imageCount, imagePath);
				imagePrefsEditor.commit();
			} else {
				currentIndex = gallery.getCurrentIndex();
				imagePath = imagePrefs.getString(
						imageNameKey + (currentIndex + 1),
						AppUtil.timestampFileName());
				outgoPrefsEditor.putString(imageNameKey, imagePath);
				outgoPrefsEditor.commit();
				imagePrefsEditor.putBoolean(isImageReplaceKey
						+ (currentIndex + 1), true);
				imagePrefsEditor.commit();
			}
			imageFile = AppUtil.getDcimFile(imagePath);

			AppUtil.playAnimationByResId(this, null, 0, null,
					R.string.txtCameraShown);
			Intent intent = AppUtil
					.newActionIntent("android.media.action.IMAGE_CAPTURE");
			// The extra named output tells the capture activity where to write the full-size
			// photo, which is why the file name had to be stored beforehand.
			intent.putExtra("output", Uri.fromFile(imageFile));
			startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * Places the action code in the launching intent and returns it as an OK result; only code 3,
	 * used for a new outgo, also carries the new record id.
	 */
	final void finishWithResult(int actionDone) {
		getIntent().putExtra("Extra_ActionDone", actionDone);
		if (actionDone == 3)
			getIntent().putExtra("Extra_Id", outgo.getRecordId());

		setResult(RESULT_OK, getIntent());
		finish();
	}

	/**
	 * Fetches a slot's photo if the conditions allow: an out-of-range index is ignored, no network
	 * shows a toast, a logged-out user is sent to the account screen, and a connection other than
	 * Wi-Fi first asks for confirmation through DeleteConfirmListener. Only on Wi-Fi does it call
	 * downloadImage directly.
	 */
	final void ensureImageDownloaded(int index) {
		int nSize = attachments.size();
		if (index < 0 || index >= nSize)
			return;

		if (!NetworkUtil.isNetworkAvailable()) {
			toast.setText(R.string.alert_no_network);
			toast.show();
		} else if (!AppUtil.isLoggedIn()) {
			startActivityForResult(
					AppUtil.newIntent(this, SettingUserMgr.class), 0);
		} else if (!NetworkUtil.isWifiConnected()) {
			AppUtil.showAlertWithCancel(this, R.string.alert_at2g_down,
					new DeleteConfirmListener(this,index));
		} else {
			downloadImage(index);
		}
	}

	/**
	 * Queues a download of the slot's attachment by its uuid with a callback that knows the slot
	 * index, then starts the manager if it is idle.
	 */
	final void downloadImage(int index) {
		SyncManager manager = SyncManager.getInstance();
		String prompt = getResources().getString(R.string.txtdownloadingImage);
		manager.downloadAttachment(prompt, ((Attachment) attachments.get(index))
				.getUuid(), new OutgoRequestCallback(this,index));
		manager.startIfIdle();
	}

	// adds a spacer below the form so that the open popup does not cover it
	static void onPopupShown(InputOutgo activity) {
		// The null check on dividerLayout keeps a single spacer, so a second popup shown without a
		// dismiss adds no extra height.
		if (activity.popup != null && activity.dividerLayout == null) {
			activity.dividerLayout = new LinearLayout(activity);
			int height = activity.popup.getHeight();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1, height);
			activity.dividerLayout.setLayoutParams(params);
			activity.baseLayout.addView(activity.dividerLayout);
		}
	}

	/**
	 * Drops the spacer added by onPopupShown, if any, and clears the field so the next popup can
	 * add a new one.
	 */
	static void onPopupDismissed(InputOutgo activity) {
		if (activity.dividerLayout != null) {
			activity.baseLayout.removeView(activity.dividerLayout);
			activity.dividerLayout = null;
		}
	}

	@Override
	public final void onIndexChanged(int index) {
		Message msg = Message.obtain();
		msg.what = MSG_SELECT_IMAGE;
		msg.obj = new Integer(index);
		handler.sendMessage(msg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (commentInput != null) {
				AppUtil.hideKeyboard(this, commentInput);
			}
			
			long chooseId = 0;
			switch (requestCode) {
			 case 6:
				chooseId = data.getLongExtra("ret_id", 0);
				// The returned sub type also fixes the main type shown, again derived by dividing
				// by 10000.
				outgo.setSubTypeId(chooseId);
				AppUtil.setNameText("TBL_OUTGOMAINTYPEINFO",
						chooseId / 10000, mainTypeText);
				AppUtil.setNameText("TBL_OUTGOSUBTYPEINFO",
						chooseId, subTypeText);
				break;
			case 24:
				chooseId = data.getLongExtra("ret_id", 0);
				outgo.setTargetId(chooseId);
				AppUtil.setNameText("TBL_TRADETARGET", chooseId,
						targetView);
				break;
			case 43:
				loadAttachments();
				// currentIndex was stored by startCamera when the retake began, so the gallery
				// reopens on the same photo.
				showImageDetail(currentIndex);
				break;
			// Reloads every slot, including the new photo, then restores the form fields saved
			// before the camera started.
			case 42:
				outgoPrefs = getSharedPreferences(outgoPrefsName, Context.MODE_PRIVATE);
				// The count saved by startCamera already includes the new slot, so loadAttachments
				// reads that slot too; this must come before the outgo fields are restored and
				// refreshViews repaints them.
				imageCount = outgoPrefs.getInt(countKey, 1);
				loadAttachments();
				outgo.setComment(outgoPrefs.getString(commentsKey, ""));
				outgo.setMoney(outgoPrefs.getLong(moneyKey, 0));
				outgo.setSubTypeId(outgoPrefs.getLong(subTypeKey, 0));
				outgo.setTargetId(outgoPrefs.getLong(targetTypeKey, 0));
				outgo.setOutgoDate(outgoPrefs.getLong(timeKey,
						new Date().getTime() / 1000));
				outgoId = outgoPrefs.getLong(outgoIdKey, 0);
				refreshViews(outgoId);
				break;
			}
			if (popup != null)
				popup.updateSelection(chooseId);
		} else {
			switch (requestCode) {
			case 43:
				break;
			case 42:
				outgoPrefs = getSharedPreferences(outgoPrefsName, Context.MODE_PRIVATE);
				imageCount = outgoPrefs.getInt(countKey, 1);
				imageCount--;
				break;
			default:
				return;
			}
			imagePrefs = getSharedPreferences(imagePrefsName, Context.MODE_PRIVATE);
			imagePath = imagePrefs.getString(imageNameKey + imageCount, "");
			imageFile = AppUtil.getDcimFile(imagePath);
			if (imageFile != null && imageFile.exists()
					&& imageFile.length() <= 0) {
				imageFile.delete();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Leaves the gallery for the form only when the gallery was opened from the form in input
		// mode; in every other case the activity finishes.
		if (currentView.getId() == R.id.editImageGallery && isInputMode) {
			currentView = inflater.inflate(R.layout.input_outgoimg_tab, null);
			setContentView(currentView);
			initViews();
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (outgo.getMoney() < 0 && popup instanceof CalculatorView
				&& id != R.id.rlOutgoMoneyLine) {
			if (id != R.id.btnBack) {
				AppUtil.playAnimationByResId(this, null, 0, null,
						R.string.canNotSupportMinus);
				return;
			}
		}

		// hide keyboard
		View focusedView = InputOutgo.this.getCurrentFocus();
		// The keyboard is hidden through commentInput, so it is skipped while the form views are
		// not bound.
		if (focusedView != null && focusedView instanceof EditText) {
			if (commentInput != null) {
				AppUtil.hideKeyboard(this, commentInput);
				focusedView.clearFocus();
			}
		}

		if (popup != null) {
			popup.dismiss(false);
		}

		switch (id) {
		case R.id.outgoTarget:// Trade Target item on click event
			popup = ChooseTargetPopup.create(popFrame, this,
					outgo.getTargetId());
			((ChooseTargetPopup) popup).setListener(targetCallback);
			break;
		case R.id.btnToBack:
			if (isReplacingImage) {
				AppUtil.showAlertWithCancel(this, R.string.txtChangeImage,
						new OutgoConfirmListener(this));
			} else {
				onBackPressed();
			}
			break;
		case R.id.btnBack:
			finish();
			break;
		// Falls through on purpose: deleting from the detail panel also flags the change, while
		// the delete button of the edit panel deletes without the flag.
		case R.id.deleteImg:
			isReplacingImage = true;
		case R.id.deleteImgBtn:
			deleteCurrentImage(id);
			break;
		case R.id.btnEdit:
			isReplacingImage = false;
			setupOutgoView(outgoId);
			break;
		case R.id.gallery:
			// toggle the image details
			if (currentView != null) {
				LinearLayout bottomSubLayout = (LinearLayout) currentView
						.findViewById(R.id.deitalImgSubLayout);
				if (bottomSubLayout.getVisibility() == View.VISIBLE) {
					bottomSubLayout.setVisibility(View.GONE);
				} else {
					bottomSubLayout.setVisibility(View.VISIBLE);
				}
			}
			break;
		case R.id.zoomin:
			if (gallery != null)
				gallery.zoomIn();
			break;
		case R.id.zoomout:
			if (gallery != null)
				gallery.zoomOut();
			break;
		// Same fall-through as delete: the panel flags a change, and both ids start the retake
		// camera with code 43.
		case R.id.retakeImg:
			isReplacingImage = true;
		case R.id.retakeBtn:
			startCamera(43);
			break;
		case R.id.chooseTypeItem:// sub type item on click event
			popup = PhotoEditFragment.create(popFrame, this,
					outgo.getSubTypeId());
			((PhotoEditFragment) popup).setListener(typeCallback);
			break;
		case R.id.chooseTimeItem:// Date item on click event
			popup = DateTimePopup.create(popFrame, this, new Date(
					outgo.getOutgoDate() * 1000L), 5,
					true);
			((DateTimePopup) popup).setCallback(timeCallback, null);
			break;
		case R.id.rlOutgoMoneyLine:// Calculator item on click event
			popup = CalculatorView.create(popFrame, this, DataRecord
					.toAmount(outgo.getMoney()), true);
			((CalculatorView) popup).setCallback(moneyCallback);
			break;
		case R.id.btnOK:
			// An amount of zero or less is rejected before any other check; only valid input
			// reaches the sub type, comment length and account and project checks, which fall back
			// to account 1 and project 4 when the stored ids do not exist.
			TransactionRecord trade = outgo;
			boolean isInputValid;
			if (this != null && trade != null) {
				if (trade.getMoney() <= 0) {
					AppUtil.playAnimationByResId(this, null, 0, null,
							R.string.txtInvalidMoney);
					isInputValid = false;
				} else {
					isInputValid = true;
				}
			} else {
				isInputValid = false;
			}
			if (isInputValid) {
				if (!DataRecord.existsById("TBL_OUTGOSUBTYPEINFO",
						outgo.getSubTypeId())) {
					AppUtil.playAnimationByResId(this, null, 0, null,
							R.string.InvalideOutgoST);
					return;
				}
				if (commentInput.getText().length() > 100) {
					AppUtil.playAnimationByResId(this, null, 0, null,
							R.string.txtCommendExceedLimit);
					return;
				}
				if (!DataRecord.existsById("TBL_ACCOUNTINFO",
						outgo.getAccountId())) {
					outgo.setAccountId(1);
				}
				if (!DataRecord.existsById("TBL_PROJECTINFO",
						outgo.getProjectId())) {
					outgo.setProjectId(4);
				}
				boolean isEdit = outgo.getRecordId() > 0;
				// For a new outgo only, the coordinates from MyApp are recorded, a target with no
				// coordinates yet takes them too, and one member share carrying the full amount is
				// added.
				if (!isEdit) {
					outgo.setLatitude(MyApp.latitude);
					outgo.setLongitude(MyApp.longitude);
					TradeTarget tmpTarget = TradeTarget
							.findTargetByName(TradeTarget.nameOf(outgo
									.getTargetId()));
					if (tmpTarget != null && tmpTarget.getLatitude() == 0.0
							&& tmpTarget.getLongitude() == 0.0) {
						tmpTarget.setLatitude(MyApp.latitude);
						tmpTarget.setLongitude(MyApp.longitude);
						tmpTarget.setEnable(false);
						tmpTarget.save();
					}
					MemberShare memberShare = AppUtil.findMatchingItem(outgo,
							1);
					memberShare.setShareMoney(outgo.getMoney());
					outgo.getMembers().add(memberShare);
				}
				outgo.setComment(commentInput.getText().toString());

				// The current list is set again because the camera flow rebuilds attachments with
				// a new list that the outgo would not otherwise hold.
				outgo.setAttachments(attachments);
				
				outgo.setEnable(false);
				outgo.save();
				syncIfLoggedIn();
				finishWithResult(isEdit ? 1 : 3);
			}
			break;
		case R.id.btnDelete:
			AppUtil.showAlertWithCancel(this, R.string.txtDeleteConfirm,
					new OutgoSaveDialogListener(this));
			break;
		case R.id.iv1:
		case R.id.iv2:
		case R.id.iv3:
		case R.id.iv4:
			ImageView imageView = (ImageView) v;
			if (AppUtil.isExternalStorageMounted()) {
				// An occupied slot has had its background cleared in refreshViews, so a slot with
				// a background still is empty and starts the camera to add a photo.
				if (imageView.getBackground() != null) {
					startCamera(42);
				} else {
					int gindex = 0;
					// Finds the row whose thumbnail id matches the click; if none matches, index 0
					// is used.
					for (int i = 0; i < maxImageSlots; i++) {
						if (id == imageIdPairs[i][0])
							gindex = i;
					}
					isInputMode = true;
					showImageDetail(gindex);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		clearPrefs(outgoPrefsName);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Intent intent = getIntent();
		outgoId = intent.getLongExtra("Extra_Id", -1);
		isInputMode = intent.getBooleanExtra("Extra_IsInputOutgo", true);
		toast = Toast.makeText(this, R.string.alert_no_network, Toast.LENGTH_SHORT);
		if (isInputMode) {
			setupOutgoView(outgoId);
		} else {
			if (outgoId > 0) {
				clearPrefs(imagePrefsName);
				outgo = OutgoInfo.loadById(outgoId);
				// A loaded outgo with several member shares is reduced to one share carrying the
				// full amount.
				if (outgo.getMembers().size() > 1) {
					outgo.getMembers().clear();
					MemberShare memberShare = AppUtil.findMatchingItem(outgo,
							1);
					memberShare.setShareMoney(outgo.getMoney());
					outgo.getMembers().add(memberShare);
				}
				attachments = outgo.getAttachments();
				imageCount = attachments.size();
				imagePrefs = getSharedPreferences(imagePrefsName, Context.MODE_PRIVATE);
				SharedPreferences.Editor imagePrefsEditor = imagePrefs.edit();
				int size = attachments.size();
				if (size <= 0) {
					setupOutgoView(outgoId);
				} else {
					for (int i = 0; i < size; i++) {
						attachment = (ImageRecord) attachments.get(i);
						imagePath = attachment.getFileName();

						// Attachments without a file name get a timestamp name, so each slot has a
						// name to key its later photo file.
						if (imagePath == null || imagePath.length() <= 0) {
							imagePath = AppUtil.timestampFileName();
						}
						long imageId = attachment.getRecordId();
						imagePrefsEditor
								.putString(imageNameKey + (i + 1), imagePath);
						imagePrefsEditor.putLong(imageIdKey + (i + 1), imageId);
						imagePrefsEditor.putBoolean(isImageReplaceKey + (i + 1),
								false);
					}
					imagePrefsEditor.commit();
					showImageDetail(0);
				}
			} 
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (gallery != null) {
			gallery.stopRendering();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && popup != null) {
			popup.dismiss(true);
			popup = null;
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onResume() {
		// The gallery keeps its own rendering, which onDestroy stops and onResume asks to redraw.
		super.onResume();
		if (gallery != null) {
			gallery.requestRender();
		}
	}
	
}
