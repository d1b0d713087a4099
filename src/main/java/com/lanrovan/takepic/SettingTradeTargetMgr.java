/*
 * Lists the enabled trade targets from TBL_TRADETARGET and opens InputTradeTarget to edit one from
 * the Edit context-menu entry. loadTargets runs the query and switches between the list and the
 * empty hint. It runs from onCreate and again after any RESULT_OK. Button clicks go to a
 * TradeTargetButtonClickListener and item clicks to a TradeTargetItemClickListener.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lanrovan.FrameManager;

public class SettingTradeTargetMgr extends LanrovanActivity {
	private View.OnClickListener clickListener = new TradeTargetButtonClickListener(this);

	private ListView targetList;
	private ListAdapter targetAdapter;
	private TextView emptyHint;

	/**
	 * Unlike the type lists, this order ignores BasicSortStyle and always sorts by orderno
	 * ascending. The _id alias is the column the cursor adapter requires.
	 */
	private void loadTargets() {
		SQLiteDatabase db = FrameManager.getInstance().getDatabase();
		Cursor c = db
				.rawQuery(
						"select id as _id, name as _name from TBL_TRADETARGET where enable = 1 ORDER BY orderno asc",
						null);
		// The activity manages the cursor, tying its lifetime to the activity lifecycle.
		startManagingCursor(c);

		targetAdapter = new SimpleCursorAdapter(this, R.layout.list_item_only_title, c,
				new String[] { "_name" }, new int[] { R.id.listItem });

		targetList.setAdapter(targetAdapter);
		// An empty result hides the list and shows the no-target hint; otherwise the list shows
		// and the hint is hidden.
		if (targetAdapter.getCount() <= 0) {
			targetList.setVisibility(android.view.View.GONE);
			emptyHint.setText(R.string.txtNoTarget);
			emptyHint.setVisibility(android.view.View.VISIBLE);
		} else {
			targetList.setVisibility(android.view.View.VISIBLE);
			emptyHint.setVisibility(android.view.View.GONE);
		}
	}

	final void openTargetEditor(int index) {
		Cursor cursor = (Cursor) targetList.getItemAtPosition(index);
		// 0 is sent as Record_Id when no cursor is found at the index.
		long id = 0;
		if (cursor != null) {
			id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		}

		Intent intent = new Intent(this, InputTradeTarget.class);
		intent.putExtra("Record_Id", id);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code with RESULT_OK reloads, so edits made in InputTradeTarget appear on
		// return.
		if (resultCode == Activity.RESULT_OK) {
			loadTargets();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		switch (item.getItemId()) {
		case R.id.idEdit: {
			// The position comes from the context-menu info of the long-pressed row.
			openTargetEditor(info.position);
			break;
		}
		}

		return false;
	}

	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View v,
			android.view.ContextMenu.ContextMenuInfo menuInfo) {
		// The menu has a single Edit entry whichever row was long-pressed.
		menu.add(0, R.id.idEdit, 0, R.string.txtMenuEdit);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_item_list_list);

		Button back = (Button) findViewById(R.id.btnBack);
		back.setText(R.string.txtBack);
		back.setOnClickListener(clickListener);
		TextView title = (TextView) findViewById(R.id.tvTitle);
		title.setText(R.string.tradeTargetMgr);

		Button addButton = (Button) findViewById(R.id.btnOK);
		addButton.setText("");
		addButton.setBackgroundResource(R.drawable.btn_add_trip);
		addButton.setOnClickListener(clickListener);

		targetList = (ListView) findViewById(R.id.settingList);
		emptyHint = (TextView) findViewById(R.id.tvDefaultHint);

		// targetList and emptyHint are assigned before this call, since loadTargets uses both.
		loadTargets();

		targetList.setOnItemClickListener(new TradeTargetItemClickListener(this));
		// Registering makes a long-press on a row build its menu through onCreateContextMenu.
		registerForContextMenu(targetList);
	}
}
