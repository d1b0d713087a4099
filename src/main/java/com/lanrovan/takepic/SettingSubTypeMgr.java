/*
 * Lists the enabled sub-types of one main type, whose id arrives as the Record_Id extra.
 * loadSubTypes derives an id range from that parent id, runs the query in the user's sort style
 * and switches between the list and the empty hint. onCreate calls it, and onActivityResult calls
 * it again after any RESULT_OK. The context menu's Edit entry calls openSubTypeEditor, which
 * starts InputType for the chosen row.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lanrovan.FrameManager;

public class SettingSubTypeMgr extends LanrovanActivity {
	private View.OnClickListener clickListener = new SubTypeClickListener(this);

	Button addButton;
	Button backButton;
	private ListView subTypeList;
	private TextView emptyHint;
	private SimpleCursorAdapter subTypeAdapter;
	long parentId = -1;

	/**
	 * Sub-type ids are grouped by parent: parent id P owns ids from P*10000 up to, but not
	 * including, (P+1)*10000. With parent 3 the query keeps ids 30000 through 39999. Without the
	 * extra, parentId is -1 and the range is -10000 up to 0.
	 */
	private void loadSubTypes() {
		Intent intent = getIntent();
		// parentId is read again from the launching Intent on each load, and openSubTypeEditor
		// uses it too.
		parentId = intent.getLongExtra("Record_Id", -1);

		long sIdx = parentId * 10000;
		long eIdx = (parentId + 1) * 10000;
		String selection = String
				.format("select id as _id, name as _name, isdefault as _isdefault from TBL_OUTGOSUBTYPEINFO WHERE id >= %d and id < %d and enable = 1 ",
						sIdx, eIdx);

		// Same sort rule as the main-type list: 0 sorts by orderno, any other value by pinyin.
		long sortStyle = com.lanrovan.UserProfileDao.getLongProperty("BasicSortStyle", 0);
		if (sortStyle == 0) {
			selection += " ORDER BY orderno ASC ";
		} else {
			selection += " ORDER BY pinyin ASC ";
		}

		SQLiteDatabase db = FrameManager.getInstance().getDatabase();
		Cursor c = db.rawQuery(selection, null);

		startManagingCursor(c);

		subTypeAdapter = new SimpleCursorAdapter(this, R.layout.list_item_only_title, c,
				new String[] { "_name" }, new int[] { R.id.listItem });

		subTypeList.setAdapter(subTypeAdapter);

		if (subTypeAdapter.getCount() <= 0) {
			subTypeList.setVisibility(android.view.View.GONE);
			emptyHint.setText(R.string.txtNoType);
			emptyHint.setVisibility(android.view.View.VISIBLE);
		} else {
			subTypeList.setVisibility(android.view.View.VISIBLE);
			emptyHint.setVisibility(android.view.View.GONE);
		}
	}

	final void openSubTypeEditor(int index) {
		Cursor cursor = (Cursor) subTypeList.getItemAtPosition(index);
		// 0 is sent as Record_Id when no cursor is found at the index. Parent_Record_Id carries
		// the current parentId to the editor.
		long id = 0;
		if (cursor != null) {
			id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		}

		Intent intent = new Intent(this, InputType.class);
		intent.putExtra("Record_Id", id);
		intent.putExtra("Parent_Record_Id", parentId);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code with RESULT_OK reloads the list.
		if (resultCode == Activity.RESULT_OK) {
			loadSubTypes();
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		switch (item.getItemId()) {
		case R.id.idEdit: {
			openSubTypeEditor(info.position);
			break;
		}
		}

		return false;
	}

	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View v,
			android.view.ContextMenu.ContextMenuInfo menuInfo) {
		// The menu has a single Edit entry whichever row was long-pressed. onContextItemSelected
		// takes the row's position from the menu info.
		menu.add(0, R.id.idEdit, 0, R.string.txtMenuEdit);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_item_list_list);

		addButton = (Button) findViewById(R.id.btnOK);
		addButton.setText("");
		addButton.setBackgroundResource(R.drawable.btn_add_trip);
		addButton.setOnClickListener(clickListener);

		TextView title = (TextView) findViewById(R.id.tvTitle);
		title.setText(R.string.settingSubTypeMgr);

		backButton = (Button) findViewById(R.id.btnBack);
		backButton.setText(R.string.txtBack);
		backButton.setOnClickListener(clickListener);

		emptyHint = (TextView) findViewById(R.id.tvDefaultHint);

		subTypeList = (ListView) findViewById(R.id.settingList);
		// emptyHint and subTypeList are assigned before this call, since loadSubTypes uses both.
		loadSubTypes();

		subTypeList.setOnItemClickListener(new SubTypeItemClickListener(this));
		// Registering makes a long-press on a row build its menu through onCreateContextMenu.
		registerForContextMenu(subTypeList);
	}
}
