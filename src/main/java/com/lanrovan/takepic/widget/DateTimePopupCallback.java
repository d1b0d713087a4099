/*
 * Events a DateTimePopup reports: shown, date changed or confirmed, dismissed.
 */
package com.lanrovan.takepic.widget;

import java.util.Date;

public interface DateTimePopupCallback
{
    void onShown();

    void onDateChanged(Date newDate);

    void onDismissed();
}
