/*
 * Handles the popup's OK and Cancel buttons; views other than these two are ignored.
 */
package com.lanrovan.takepic.widget;

import android.view.View;

import java.util.Calendar;

final class DateTimePopupClickListener implements View.OnClickListener
{
    private DateTimePopup popup;

    DateTimePopupClickListener(DateTimePopup popup)
    {
        this.popup = popup;
    }

    @Override
    public final void onClick(View v)
    {
        // OK reports the date and then dismisses without animation. Cancel reports no date and
        // passes true to dismiss.
        if(v.equals(this.popup.okButton))
        {
            if(null != this.popup.callback)
            {
                // In full-screen mode the result starts from selectedDate; timeSource replaces
                // hour, minute and second, and dateSource replaces year, month and day. Example: a
                // selected day D at 08:00:00 with timeSource at 14:30:15 gives D at 14:30:15, and
                // milliseconds stay those of selectedDate.
                if(this.popup.fullScreen)
                {
                    Calendar cd = Calendar.getInstance();
                    cd.setTime(this.popup.selectedDate);
                    Calendar cdTemp;

                    if (null != this.popup.timeSource)
                    {
                        cdTemp = Calendar.getInstance();
                        cdTemp.setTime(this.popup.timeSource);
                        cd.set(Calendar.HOUR_OF_DAY, cdTemp.get(Calendar.HOUR_OF_DAY));
                        cd.set(Calendar.MINUTE, cdTemp.get(Calendar.MINUTE));
                        cd.set(Calendar.SECOND, cdTemp.get(Calendar.SECOND));
                    }
                    if (null != this.popup.dateSource)
                    {
                        cdTemp = Calendar.getInstance();
                        cdTemp.setTime(this.popup.dateSource);
                        cd.set(Calendar.YEAR, cdTemp.get(Calendar.YEAR));
                        cd.set(Calendar.MONTH, cdTemp.get(Calendar.MONTH));
                        cd.set(Calendar.DAY_OF_MONTH, cdTemp.get(Calendar.DAY_OF_MONTH));
                    }

                    this.popup.selectedDate = cd.getTime();
                }
                this.popup.callback.onDateChanged(this.popup.selectedDate);
            }
            // The popup is dismissed even when no callback is set.
            this.popup.dismiss(false);
        }
        else if (v.equals(this.popup.cancelButton))
        {
            this.popup.dismiss(true);
        }
    }
}
