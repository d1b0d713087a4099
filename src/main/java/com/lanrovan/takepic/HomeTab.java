/*
 * Ties the home layout to a query over pending rows, to the camera and to SyncManager.
 * onViewCreated opens the count cursor once and draws the status through SyncStatusUpdater. The
 * photo button stores a file name in InputOutgo's preferences before starting the camera, and a
 * camera result opens InputOutgo. The backup button checks the login and the network, then
 * registers its listeners and starts SyncManager.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrovan.FrameManager;
import com.lanrovan.sync.SyncManager;
import com.lanrovan.util.NetworkUtil;

/**
 * Home tab: takes the photo of a new expense, shows what still waits for a backup and backs it up.
 */
public class HomeTab extends TabBase implements View.OnClickListener {
	boolean notLoggedIn;
	Cursor statCursor;
	int recordCount;
	int picCount;
	TextView statusText;
	Button backupButton;

	public HomeTab() {
		layoutId = R.layout.home_tab;
	}

	// pending uploads: outgo records and attachments with updatestatus 0
	final void loadCounts() {
		// An empty cursor leaves the previous counts as they were.
		if (statCursor.moveToFirst()) {
			recordCount = statCursor.getInt(0);
			picCount = statCursor.getInt(1);
		}
	}

	// off Wi-Fi the photos are backed up too only after the user agrees (force)
	final void startSync(boolean force) {
		// Off Wi-Fi and without force, only the dialog is shown; ConfirmDialogListener2 handles
		// the answer.
		if (!force && !NetworkUtil.isWifiConnected()) {
			AppUtil.showAlertWithCancel(activity, R.string.alert_at2g_sync, new ConfirmDialogListener2(this));
			return;
		}
		SyncManager sm = SyncManager.getInstance();
		// The progress handler and this tab's result listener are set before start(), so they are
		// in place when the run begins.
		sm.startSync(force);
		sm.setProgressHandler(AppUtil.createSyncHandler(context));
		sm.addListener(new HomeSyncResultListener(this));
		sm.start();
	}

	final void postUiUpdate() {
		activity.runOnUiThread(new SyncStatusUpdater(this));
	}

	// the new expense's photo goes to DCIM under the name InputOutgo reads from its first slot
	private void takePhoto() {
		// Without mounted external storage the button does nothing.
		if (AppUtil.isExternalStorageMounted()) {
			String name = AppUtil.timestampFileName();
			// clear() drops image names left by an earlier expense, so InputOutgo finds only this
			// photo, in slot 1.
			activity.getSharedPreferences(InputOutgo.imagePrefsName, Context.MODE_PRIVATE).edit().clear()
					.putString(InputOutgo.imageNameKey + 1, name).commit();
			Intent intent = AppUtil.newActionIntent("android.media.action.IMAGE_CAPTURE");
			intent.putExtra("output", Uri.fromFile(AppUtil.getDcimFile(name)));
			// Request 41 comes back to onActivityResult, which then opens the expense form.
			activity.startActivityForResult(intent, 41);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnTakePhoto:
			takePhoto();
			break;
		case R.id.btnBackup:
			if (AppUtil.requireLogin(activity))
				startSync(false);
			break;
		}
	}

	/**
	 * 41: the camera took the photo, so the new expense opens (request 42). Others (the expense
	 * saved, a login) refresh the status line.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed result changes nothing, not even the status line.
		if (resultCode != Activity.RESULT_OK)
			return;
		if (requestCode == 41) {
			Intent intent = AppUtil.newIntent(activity, InputOutgo.class);
			intent.putExtra("Extra_IsInputOutgo", true);
			activity.startActivityForResult(intent, 42);
		} else {
			// The login state is read again because the returning screen may have logged the user
			// in.
			notLoggedIn = !AppUtil.isLoggedIn();
			new SyncStatusUpdater(this).run();
		}
	}

	@Override
	protected void onViewCreated(View view) {
		contentView = (LinearLayout) view;
		statusText = (TextView) contentView.findViewById(R.id.tvSyncStatus);
		backupButton = (Button) contentView.findViewById(R.id.btnBackup);
		backupButton.setOnClickListener(this);
		contentView.findViewById(R.id.btnTakePhoto).setOnClickListener(this);
		// The cursor is kept across view rebuilds; only the first creation runs the query.
		if (statCursor == null)
			statCursor = FrameManager.getInstance().getDatabase().rawQuery(
					"select (select count(id) from tbl_outgoinfo where updatestatus = 0),"
					+ " (select count(id) from tbl_attachments where updatestatus = 0)", null);
		notLoggedIn = !AppUtil.isLoggedIn();
		new SyncStatusUpdater(this).run();
		// every sync, whoever started it, refreshes the status line and shows new news
		SyncManager.getInstance().addListener(new NewsLoadCallback(this), true);
	}

	@Override
	public String getTitle() {
		return context.getResources().getString(R.string.app_name);
	}

	@Override
	public void onPause() {
	}
}
