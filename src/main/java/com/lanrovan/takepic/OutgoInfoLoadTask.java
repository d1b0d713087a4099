/*
 * Loads the matching outgo rows for the owner on a background thread and then rebuilds the owner's
 * list on the UI thread. The task and the owner share items, total, hintView, listView and
 * adapter. onPreExecute shows a refreshing hint and hides the list. doInBackground fills items and
 * total from the database and returns the row count. onPostExecute uses that count to choose
 * between the empty hint and no hint, binds a new DetailListAdapter, and sends msgItemUpdate to
 * the owner's handler.
 */
package com.lanrovan.takepic;

import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;

import com.lanrovan.FrameManager;
import com.lanrovan.data.Attachment;

/**
 * Loads outgo rows within owner.date_range in the background, then rebuilds the owner's list.
 * onPreExecute empties owner.items and the summary first, because the query only appends to them.
 */
class OutgoInfoLoadTask extends AsyncTask{
	
	private MonthlyDetailTab owner;
	
	OutgoInfoLoadTask(MonthlyDetailTab owner){
		this.owner = owner;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// The Integer returned here is the value passed to onPostExecute.
		return queryOutgoings();
	}

	@Override
	protected void onPostExecute(Object result) {
		// queryOutgoings returns either 0 or the cursor count, never null, so this unboxing gets a
		// number; zero rows shows the detail hint.
		int count = (Integer)result;
		if (count <= 0){
			owner.hintView.setText(R.string.hint_detail);
			owner.hintView.setVisibility(View.VISIBLE);
		} else {
			owner.hintView.setVisibility(View.GONE);
		}
		owner.showTotal();
	    
	    owner.listView.setVisibility(View.VISIBLE);
	    
	    // The adapter is created only now, once items holds the loaded rows.
	    owner.adapter = new DetailListAdapter(owner);
	    owner.listView.setAdapter(owner.adapter);
		owner.handler.sendEmptyMessage(MonthlyDetailTab.msgItemUpdate);
	}

	@Override
	protected void onPreExecute() {
	    owner.hintView.setText(R.string.pull_to_refresh_refreshing_label);
	    owner.hintView.setVisibility(View.VISIBLE);
	    
	    owner.items.clear();
	    MonthlyDetailTab.clearTotal(owner);
		owner.showTotal();
	    // Drops the old adapter while items is emptied and refilled; onPostExecute attaches a new
	    // one.
	    owner.listView.setAdapter(null);
	    owner.listView.setVisibility(View.INVISIBLE);
	}
	
	private Integer queryOutgoings(){
		// Skips deleted rows and rows with a nonzero scheduleoutgoid or paybackid. Both ymd bounds
		// are inclusive and are cast to int for %d. Rows come newest outgodate first.
		String sql = String.format("select a.id as _id, b.name as _name, " +
				"a.ymd as _ymd, a.money as _money from tbl_outgoinfo a " +
				"join tbl_outgosubtypeinfo b on a.subtypeid = b.id " +
				"where a.isdelete = 0 and a.scheduleoutgoid = 0 and a.paybackid = 0 " +
				"and a.ymd >= %d and a.ymd <= %d order by a.outgodate desc",
				(int)owner.date_range.startYmd , (int)owner.date_range.endYmd);
		
		Cursor c = null;
		try {
			c = FrameManager.getInstance().getDatabase().rawQuery(sql, null);
			if (c == null){
				return 0;
			}
			
			while(c.moveToNext()){
				SyncState item = new SyncState(owner);
				item.name = c.getString(c.getColumnIndexOrThrow("_name"));
				item.ymd = c.getLong(c.getColumnIndexOrThrow("_ymd"));
				item.money = c.getLong(c.getColumnIndexOrThrow("_money"));
				item.id = c.getInt(c.getColumnIndexOrThrow("_id"));
				
				// Makes one extra Attachment.listByBiz call per row, with 0 and the row id.
				item.attachments = Attachment.listByBiz(0, item.id);
				
				owner.items.add(item);
				owner.total += item.money;
			}
			
			// The loop has read every row, so getCount equals the number of items appended.
			return c.getCount();
		} finally {
			// Runs even when getColumnIndexOrThrow throws for a missing column, so the cursor
			// still gets closed.
			if (c != null){
				c.close();
			}
		}		
	}
}
