/*
 * List adapter for nearby trade targets. It reads owner.items and owner.hasMore on every call
 * instead of keeping a copy, so changes to the owner show up on the next redraw. Each item is a
 * Hashtable whose name, address and distance fill three text views. When hasMore is set, a footer
 * row follows the items.
 */
package com.lanrovan.takepic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Hashtable;

// 本地周边交易对象列表
final class NearbyTargetAdapter extends BaseAdapter {
	
	private ChooseTargetNearBy owner;
	private Context context;
	private int layoutRes;
	private LayoutInflater inflater;
	
	public NearbyTargetAdapter(ChooseTargetNearBy aOwner, Context aContext, int aLayoutRes) {
		
		super();
		owner = aOwner;
		context = aContext;
		layoutRes = aLayoutRes;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public final int getCount() {
		// With hasMore, the count is one more than the items. For example, 5 items give 6 rows,
		// and the sixth is the footer.
		return owner.hasMore ? owner.items.size() + 1 : owner.items.size();
	}
	
	@Override
	public final Object getItem(int position) {
		// The position stands in for both item and id; row data is read from owner.items.
		return position;
	}
	
	@Override
	public final long getItemId(int position) {
		return position;
	}
	
	@Override
	public final int getItemViewType(int position) {
		// Type 0 is the footer and type 1 is an item row. With 5 items and hasMore, position 5 is
		// type 0 and positions 0 to 4 are type 1.
		return owner.hasMore && position >= owner.items.size() ? 0 : 1;
	}
	
	@Override
	public final int getViewTypeCount() {
		// Declaring two types makes the list hand back only a convertView of the same type as the
		// position.
		return 2;
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		
		View view = null;
		int type = getItemViewType(position);
		// A recycled view is reused as it is. Only a new view is inflated, from the layout that
		// matches its type.
		if (convertView == null) {
			
			if (type == 0) {
				view = inflater.inflate(R.layout.list_item_more, null);
			}
			else {
				view = inflater.inflate(layoutRes, null);
			}
		}
		else {
			view = convertView;
		}
		
		// The footer hands its progress bar and title to owner so they can be updated while
		// loading.
		if (position >= owner.items.size()) {
			owner.progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
			owner.titleView = (TextView)view.findViewById(R.id.showMore);
			return view;
		}
		
		Hashtable item = owner.items.get(position);
		// A null entry leaves the view's texts as they were, new or recycled.
		if (item == null) {
			return view;
		}
		
		// 交易对象名称
		TextView tv1 = (TextView)view.findViewById(R.id.listitem1);
		if (tv1 != null) {
			// The values are cast to CharSequence, so the name, address and distance entries must
			// hold text.
			tv1.setText((CharSequence)item.get("name"));
		}
		
		// 交易对象地址
		TextView tv2 = (TextView)view.findViewById(R.id.listitem2);
		if (tv2 != null) {
			tv2.setText((CharSequence)item.get("address"));
		}
		
		// 坐标距离
		TextView tv3 = (TextView)view.findViewById(R.id.listitem3);
		if (tv3 != null) {
			tv3.setText((CharSequence)item.get("distance"));
		}
		return view;
	}
}
