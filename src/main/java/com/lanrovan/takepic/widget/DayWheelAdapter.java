/*
 * Lists dayCount items, each labelled with its 1-based day number followed by the localized day
 * string, right-aligned and padded; the wheel starts at selectedIndex. Labels are set in
 * configureItemView rather than through getItemText, so a positive item resource is needed for
 * them to appear.
 */
package com.lanrovan.takepic.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lanrovan.takepic.MyApp;
import com.lanrovan.takepic.R;

public final class DayWheelAdapter extends AbstractWheelAdapter
{
    private int selectedIndex;
    private int dayCount;
    private int startDay;

    public DayWheelAdapter(Context context, int itemResource, int emptyItemResource, int dayCount, int startDay, int selectedIndex)
    {
        super(context, itemResource, emptyItemResource);
        this.dayCount = dayCount;
        this.startDay = startDay;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public final int getItemsCount()
    {
        return this.dayCount;
    }

    @Override
    protected final void configureItemView(View itemView, int index)
    {
        if (itemView != null)
        {
            StringBuilder sb = new StringBuilder();
            // Example: index 0 shows 1 followed by the txtDay string. An empty slot with a
            // positive resource arrives here with index -1.
            sb.append(index + 1).append(this.context.getResources().getString(R.string.txtDay));
            // The item layout must contain a TextView with id listitem1, or setText fails.
            TextView textView = (TextView)itemView.findViewById(R.id.listitem1);
            textView.setText(sb);
            textView.setGravity(Gravity.RIGHT);
            // Right padding is 10 dp and bottom padding 5 dp; at density 2.0 that is 20 px and 10
            // px.
            itemView.setPadding(0, 0, (int)(10 * MyApp.appContext.getResources().getDisplayMetrics().density), (int)(5 * MyApp.appContext.getResources().getDisplayMetrics().density));
        }
    }

    @Override
    protected final CharSequence getItemText(int index)
    {
        // Never read for items built from a positive resource id, so no text is needed here.
        return null;
    }

    public final void setSelectedIndex(int index)
    {
        // Only the upper end is clamped. Example: with 28 days, index 30 becomes 27, the 28th day.
        this.selectedIndex = Math.min(index, this.dayCount - 1);
    }

    public final void setDayCount(int dayCount)
    {
        this.dayCount = dayCount;
        // Shrinking the month keeps the selection valid. Example: a selection of 30 with a new
        // count of 28 becomes 27.
        this.selectedIndex = Math.min(this.selectedIndex, this.dayCount - 1);
    }

    public final void setStartDay(int startDay)
    {
        this.startDay = startDay;
    }

    @Override
    public final int getInitialItem()
    {
        return this.selectedIndex;
    }
}
