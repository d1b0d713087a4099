/*
 * Array adapter that draws each settings item as an icon plus title row, inflating
 * list_item_setting_tab only when no recycled view is given.
 */
package com.lanrovan.takepic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public final class SettingTabAdapter extends ArrayAdapter<SettingItem> {
	private Context context = null;

	public SettingTabAdapter(Context context, int textViewResourceId,
		SettingItem[] items) {
		super(context, textViewResourceId, items);

		// save context reference
		this.context = context;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View mView = convertView;
		// Reusing convertView avoids inflating a view per row; passing false leaves attaching the
		// row to the list.
		if(mView == null) {
			LayoutInflater viewCreator = (LayoutInflater) 
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mView = viewCreator.inflate(R.layout.list_item_setting_tab, parent, false);
		}
	
		SettingItem item = getItem(position);
		// A null item leaves the row's icon and title as the recycled view had them.
		if(item != null) {
				((ImageView) mView.findViewById(R.id.listIcon)).setImageResource(item.icon);
				((TextView) mView.findViewById(R.id.listItem)).setText(item.title);
		}
		return mView;
	}
}
