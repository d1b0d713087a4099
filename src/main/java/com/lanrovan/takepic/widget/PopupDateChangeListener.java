/*
 * Keeps a DateTimePopup in step with its picker. It stores each new date as selectedDate,
 * refreshes the weekday label when the layout has one, and forwards the date to the callback.
 */
package com.lanrovan.takepic.widget;

import com.lanrovan.util.SimpleDate;

import java.util.Calendar;
import java.util.Date;

final class PopupDateChangeListener implements OnDateChangeListener
{
    private DateTimePopup popup;

    PopupDateChangeListener(DateTimePopup popup)
    {
        this.popup = popup;
    }

    @Override
    public final void onDateChanged(Date date)
    {
        this.popup.selectedDate = date;
        Calendar cd = Calendar.getInstance();
        cd.setTime(date);
        final int weekIndex = SimpleDate.toWeekIndex(cd.get(Calendar.DAY_OF_WEEK));
        if (this.popup.weekLabel != null)
        {
            this.popup.weekLabel.setText(this.popup.activity.getResources().getText(CalendarAdapter.WEEKDAY_LABELS[weekIndex]).toString());
        }
        // With no callback yet, the date is still kept, and the OK handler reports it later.
        if(null != this.popup.callback)
        {
            this.popup.callback.onDateChanged(date);
        }
    }
}
