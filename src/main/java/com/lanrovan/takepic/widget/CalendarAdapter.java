/*
 * Shows every day of a year as one wheel item, 365 items or 366 when leapYear is set. Each item's
 * index is a day of the year, and the month and day of month are found by walking the month-length
 * table from SimpleDate. The result is written as "month-day" into the item's text view.
 */
package com.lanrovan.takepic.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lanrovan.takepic.R;
import com.lanrovan.util.SimpleDate;

public final class CalendarAdapter extends AbstractWheelAdapter {

    public static final int WEEKDAY_LABELS[] = {
        R.string.txtMondaySimple, R.string.txtTuesdaySimple, R.string.txtWednesdaySimple, R.string.txtThursdaySimple,
        R.string.txtFridaySimple, R.string.txtSaturdaySimple, R.string.txtSundaySimple
        };
    private int firstDayOffset;
    private boolean leapYear;
    private int initialItem;

    @Override
    public final int getItemsCount() {
        // The item count is the number of days in the year, so valid indices run from 0 to 364, or
        // to 365 in a leap year.
        return !leapYear ? 365 : 366;
    }

    @Override
    protected final CharSequence getItemText(int index) {
        return null;
    }

    @Override
    protected final void configureItemView(View itemView, int index) {        
        if(itemView != null) {
            int days[] = !leapYear ?
                    SimpleDate.DAYS_IN_MONTH : SimpleDate.DAYS_IN_MONTH_LEAP;
            
            // convert the day of year into month and day of month
            int date[] = new int[3];
            int day = index;
            // Subtracts each month's length until the remainder fits inside a month, and both
            // results are one-based; if the first month has 31 days, index 40 leaves 9 in the
            // second month and gives 2-10.
            for(int i = 0; i < days.length; i++)
                if(day < days[i]) {
                    date[0] = i + 1;
                    date[1] = day + 1;
                    break;
                } else {
                    day -= days[i];
                }
            
            date[2] = (firstDayOffset + index) % 7;     

            StringBuilder formattedText;
            // Builds text such as "2-10", with no zero padding.
            formattedText =
                new StringBuilder().append(date[0]).append('-').append(date[1]);          

            ((TextView)itemView.findViewById(R.id.listitem1)).setText(formattedText);
        }
    }

    @Override
    public final int getInitialItem() {
        return initialItem;
    }

    /**
     * Every item is inflated from the list_item_datewithdesc layout.
     */
    protected CalendarAdapter(Context context) {
        super(context, R.layout.list_item_datewithdesc, -1);
    }
    
}
