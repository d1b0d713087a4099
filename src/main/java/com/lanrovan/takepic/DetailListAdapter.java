/*
 * List adapter for the monthly detail tab that reads count and rows straight from the owner's
 * items list of SyncState entries, so it always reflects that list's current contents. Each row is
 * freshly inflated and filled with the subtype name, the formatted date, the balance in the
 * owner's font, and four indicator slots drawn by MonthlyDetailTab.bindIndicator.
 */
package com.lanrovan.takepic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrovan.util.SimpleDate;

import java.util.Date;

/**
 * 交易明细列表的Adapter
 * 
 */
final class DetailListAdapter extends BaseAdapter 
{
	private MonthlyDetailTab owner;
    public DetailListAdapter(MonthlyDetailTab ref)
    {
    	super();
        owner = ref;
        // owner.context must already be set when the adapter is built, because the inflater is
        // fetched from it here.
        inflater = (LayoutInflater)owner.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private LayoutInflater inflater;

    public final int getCount()
    {
        return owner.items.size();
    }

    public final Object getItem(int position)
    {
        return owner.items.get(position);
    }
    
    /**
     * The id is just the position, so ids do not stay with a row when the list changes.
     */
    public final long getItemId(int position)
    { return position; }

    public final View getView(int position, View convertView, ViewGroup parent)
    {
    	// A new row is inflated on every call and convertView is never reused, so no earlier row's
    	// values can carry over.
    	View row = inflater.inflate(R.layout.list_item_detail, null);
        // A position past the current list size returns the blank inflated row instead of failing
        // on items.get.
        if(owner.items.size() > position)
        {
            SyncState state = owner.items.get(position);
            
            // Each view is looked up and null-checked, so a layout without one of these ids still
            // renders the others.
            View field = row.findViewById(R.id.tvSubtype);
            if(field != null)
                ((TextView)field).setText(state.name);
            field = row.findViewById(R.id.tvDate);
            // The ymd is a date number, converted to milliseconds before formatting.
            if(field != null)
                ((TextView)field).setText(AppUtil.dateFormat.format(new Date(SimpleDate.dateNumberToMillis(state.ymd))));
            field = row.findViewById(R.id.tvMoney);
            // Money goes through AppUtil.formatBalance and gets the owner's font.
            if(field != null)
            {
                ((TextView)field).setText(AppUtil.formatBalance(state.money));
                ((TextView)field).setTypeface(owner.font);
            }
            

            // The four slots pair iv01..iv04 with ll01..ll04 and pass indices 0 to 3; a slot is
            // skipped when either of its two views is missing.
            ImageView imgIndicate = (ImageView)row.findViewById(R.id.iv01);
            View llIndicate = row.findViewById(R.id.ll01);
            if (imgIndicate != null && llIndicate != null)
                MonthlyDetailTab.bindIndicator(llIndicate, imgIndicate, 0, state);

            imgIndicate = (ImageView)row.findViewById(R.id.iv02);
            llIndicate = row.findViewById(R.id.ll02);
            if (imgIndicate != null && llIndicate != null)
                MonthlyDetailTab.bindIndicator(llIndicate, imgIndicate, 1, state);
            
            imgIndicate = (ImageView)row.findViewById(R.id.iv03);
            llIndicate = row.findViewById(R.id.ll03);
            if (imgIndicate != null && llIndicate != null)
                  MonthlyDetailTab.bindIndicator(llIndicate, imgIndicate, 2, state);

            imgIndicate = (ImageView)row.findViewById(R.id.iv04);
            llIndicate = row.findViewById(R.id.ll04);
            if (imgIndicate != null && llIndicate != null)
                MonthlyDetailTab.bindIndicator(llIndicate, imgIndicate, 3, state);
        }
        return row;    
    	
    }
}
