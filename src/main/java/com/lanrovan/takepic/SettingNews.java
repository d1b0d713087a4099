package com.lanrovan.takepic;

import android.app.NotificationManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lanrovan.FrameManager;
import com.lanrovan.data.DataEntity;

public class SettingNews extends LanrovanActivity {
	// id of the newest news row when the list was read
	private int shownMaxId;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.news_list);

		NotificationManager notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Clears notification id 0 once this screen opens.
		notificationMgr.cancel(0);

		Button btnLeft = (Button) this.findViewById(R.id.btnLeft);
		btnLeft.setVisibility(android.view.View.VISIBLE);
		btnLeft.setText(R.string.txtBack);
		btnLeft.setOnClickListener(new SettingNewsCloseListener(this));

		TextView title = (TextView) findViewById(R.id.tvTitle);
		title.setText(R.string.settingNews);

		ListView lv = (ListView) findViewById(R.id.IOList);

		SQLiteDatabase db = FrameManager.getInstance().getDatabase();
		shownMaxId = DataEntity.maxId("TBL_NEWS");
		// Lists only unread news, highest orderno first.
		String sql = "select id as _id, title, comments from TBL_NEWS WHERE ISREAD = 0 ORDER BY ORDERNO DESC";

		Cursor cursor = db.rawQuery(sql, null);
		startManagingCursor(cursor);

		ListAdapter adapter = new SimpleCursorAdapter(this, R.layout.list_item_line2_news, cursor,
				new String[] { "title", "comments" }, new int[] { R.id.listitem1, R.id.listitem2 });
		lv.setAdapter(adapter);
		lv.setItemsCanFocus(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs on destroy, but not on a rotation, and marks read the rows there were when the list
		// was read; news that came in while the screen was open stays unread.
		if (isChangingConfigurations())
			return;
		String updateSQL = "update TBL_NEWS SET ISREAD = 1 WHERE ID <= ?";
		FrameManager.getInstance().getDatabase().execSQL(updateSQL, new Object[] { shownMaxId });
	}
}
