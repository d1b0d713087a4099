package com.lanrovan.takepic;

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
	/**
	 * Rows come from the owner's items list, read on every call.
	 */
	private MonthlyDetailTab owner;
    public DetailListAdapter(MonthlyDetailTab ref)
    {
    	super();
        owner = ref;
        inflater = (LayoutInflater)owner.context.getSystemService("layout_inflater");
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
     * The position doubles as the row id.
     */
    public final long getItemId(int position)
    { return position; }

    /**
     * A new row is inflated on every call; the recycled view is not reused.
     */
    public final View getView(int position, View view, ViewGroup viewgroup)
    {
    	View view2 = inflater.inflate(R.layout.list_item_detail, null);
        // A position past the end returns a blank row instead of throwing.
        if(owner.items.size() > position)
        {
            SyncState state = (SyncState)owner.items.get(position);
            
            View view1 = view2.findViewById(R.id.tvSubtype);
            if(view1 != null)
                ((TextView)view1).setText(state.name);
            view1 = view2.findViewById(R.id.tvDate);
            // The ymd is a date number, converted to milliseconds before formatting.
            if(view1 != null)
                ((TextView)view1).setText(AppUtil.dateFormat.format(new Date(SimpleDate.dateNumberToMillis(state.ymd))));
            view1 = view2.findViewById(R.id.tvMoney);
            if(view1 != null)
            {
                ((TextView)view1).setText(String.valueOf(AppUtil.formatBalance(state.money)));
                ((TextView)view1).setTypeface(owner.font);
            }
            

            // Four indicators, slots 0 to 3, are each bound only when both their image and
            // container exist.
            ImageView imgIndicate = (ImageView)view2.findViewById(R.id.iv01);
            View llIndicate = view2.findViewById(R.id.ll01);
            if (imgIndicate != null && llIndicate != null)
                MonthlyDetailTab.bindIndicator(llIndicate, imgIndicate, 0, state);

            imgIndicate = (ImageView)view2.findViewById(R.id.iv02);
            llIndicate = view2.findViewById(R.id.ll02);
            if (imgIndicate != null && llIndicate != null)
                MonthlyDetailTab.bindIndicator(llIndicate, imgIndicate, 1, state);
            
            imgIndicate = (ImageView)view2.findViewById(R.id.iv03);
            llIndicate = view2.findViewById(R.id.ll03);
            if (imgIndicate != null && llIndicate != null)
                  MonthlyDetailTab.bindIndicator(llIndicate, imgIndicate, 2, state);

            imgIndicate = (ImageView)view2.findViewById(R.id.iv04);
            llIndicate = view2.findViewById(R.id.ll04);
            if (imgIndicate != null && llIndicate != null)
                MonthlyDetailTab.bindIndicator(llIndicate, imgIndicate, 3, state);
        }
        return view2;    
    	
    }
}
