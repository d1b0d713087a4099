/*
 * Cursor adapter for the main-type list in SettingMainTypeMgr; it binds columns as usual and wires
 * up each row's edit button.
 */
package com.lanrovan.takepic;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;

final class MainTypeCursorAdapter extends SimpleCursorAdapter {
	public MainTypeCursorAdapter(SettingMainTypeMgr activity, Context context, int layout,
			Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		manager = activity;
	}
	
	final SettingMainTypeMgr manager;
	
	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		
		Button editButton = (Button) view.findViewById(R.id.btnEdit);
		// The tag holds the row's cursor position and is rewritten on every bind, because row
		// views are reused; each bind also gets a new listener that holds this adapter.
		editButton.setTag(Integer.valueOf(cursor.getPosition()));
		editButton.setOnClickListener(new TypeItemClickListener(this));
    }
}
