/*
 * Callback for a changed date; DateTimePopup registers it on its picker.
 */
package com.lanrovan.takepic.widget;

import java.util.Date;

public interface OnDateChangeListener
{
    void onDateChanged(Date newDate);
}
