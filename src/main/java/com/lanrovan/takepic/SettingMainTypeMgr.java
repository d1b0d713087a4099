/*
 * Lists the enabled main types from TBL_OUTGOMAINTYPEINFO. loadTypes runs the query, binds the
 * cursor to the list and switches between the list and the empty hint. onCreate calls it once, and
 * onActivityResult calls it again whenever a child screen returns RESULT_OK. The static helpers
 * openMainTypeEditor and openSubTypeList take the screen and a list position and start
 * InputMainType or SettingSubTypeMgr with that row's id as Record_Id, both with request code 0.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrovan.FrameManager;

public class SettingMainTypeMgr extends LanrovanActivity {
	private View.OnClickListener clickListener = new MainTypeButtonClickListener(this);

	ListView typeList;
	private ListAdapter typeAdapter;
	private TextView emptyHint;

	/**
	 * The BasicSortStyle profile value picks the order: 0 sorts by orderno, any other value by
	 * pinyin. Columns are aliased to _id and _name because cursor adapters require an _id column.
	 */
	private void loadTypes() {
		String sqlOrder;

		long sortStyle = com.lanrovan.UserProfileDao.getLongProperty("BasicSortStyle", 0);
		if (sortStyle == 0) {
			sqlOrder = "select id as _id, name as _name from TBL_OUTGOMAINTYPEINFO where enable = 1 "
					+ " ORDER BY orderno ASC ";
		} else {
			sqlOrder = "select id as _id, name as _name from TBL_OUTGOMAINTYPEINFO where enable = 1 "
					+ " ORDER BY pinyin ASC ";
		}
		SQLiteDatabase db = FrameManager.getInstance().getDatabase();
		Cursor c = db.rawQuery(sqlOrder, null);

		// The activity manages the cursor, so it follows the activity lifecycle instead of being
		// closed here.
		startManagingCursor(c);

		typeAdapter = new MainTypeCursorAdapter(this, this, R.layout.list_item_with_button, c,
				new String[] { "_name", "_id" }, new int[] { R.id.listContent });

		typeList.setAdapter(typeAdapter);

		// An empty result hides the list and shows the no-type hint, and a non-empty one does the
		// reverse, so each reload sets both views.
		if (typeAdapter.getCount() <= 0) {
			typeList.setVisibility(android.view.View.GONE);
			emptyHint.setText(R.string.txtNoType);
			emptyHint.setVisibility(android.view.View.VISIBLE);
		} else {
			typeList.setVisibility(android.view.View.VISIBLE);
			emptyHint.setVisibility(android.view.View.GONE);
		}
	}

	static void openMainTypeEditor(SettingMainTypeMgr mgr, int position) {
		Cursor cursor = (Cursor) mgr.typeList.getItemAtPosition(position);
		// -1 is sent as Record_Id when no cursor is found at the position.
		long id = -1;
		if (cursor != null) {
			id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		}

		Intent intent = new Intent(mgr, InputMainType.class);
		intent.putExtra("Record_Id", id);
		mgr.startActivityForResult(intent, 0);
	}

	static void openSubTypeList(SettingMainTypeMgr mgr, int position) {
		Cursor cursor = (Cursor) mgr.typeList.getItemAtPosition(position);
		long id = -1;
		if (cursor != null) {
			id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		}

		Intent intent = new Intent(mgr, SettingSubTypeMgr.class);
		intent.putExtra("Record_Id", id);
		mgr.startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code counts, so RESULT_OK from either the editor or the sub-type screen
		// reloads the list.
		if (resultCode == Activity.RESULT_OK) {
			loadTypes();
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_item_list_list);

		Button back = (Button) findViewById(R.id.btnBack);
		back.setText(R.string.txtBack);
		back.setOnClickListener(clickListener);

		emptyHint = (TextView) findViewById(R.id.tvDefaultHint);

		TextView title = (TextView) findViewById(R.id.tvTitle);
		title.setText(R.string.settingTypeMgr);

		Button addButton = (Button) findViewById(R.id.btnOK);
		addButton.setText("");
		addButton.setBackgroundResource(R.drawable.btn_add_trip);
		addButton.setOnClickListener(clickListener);

		typeList = (ListView) findViewById(R.id.settingList);

		// emptyHint and typeList must be assigned before this call, since loadTypes uses both.
		loadTypes();

		typeList.setOnItemClickListener(new MainTypeItemClickListener(this));
	}
}
