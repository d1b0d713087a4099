/*
 * Date popup callbacks for the outgo input screen. Show and dismiss are forwarded to InputOutgo. A
 * date change is stored on the record in seconds, and the year-month and day labels are refreshed.
 */
package com.lanrovan.takepic;

import com.lanrovan.takepic.widget.DateTimePopupCallback;
import com.lanrovan.util.SimpleDate;

import java.util.Date;

// 日期改变处理程序
final class OutgoDateListener implements DateTimePopupCallback {
	
	private InputOutgo outgo;
	
	OutgoDateListener(InputOutgo aOutgo) {
		outgo = aOutgo;
	}
	
	// 日期弹出
	@Override
	public final void onShown() {
		InputOutgo.onPopupShown(outgo);
	}
	
	// 日期改变
	@Override
	public final void onDateChanged(Date aCurDate) {
		long curDate = aCurDate.getTime();
		// Converts milliseconds to whole seconds by integer division. For example, 1,234,567 ms
		// becomes 1234.
		outgo.outgo.setOutgoDate(curDate / 1000);
		// Format 1 fills the year-month label and format 2 the day label, both from the same date
		// number.
		outgo.yearMonthText.setText(AppUtil.formatDate(outgo, SimpleDate.toDateNumber(curDate), 1));
		outgo.dayText.setText(AppUtil.formatDate(outgo, SimpleDate.toDateNumber(curDate), 2));
	}
	
	// 日期关闭
	@Override
	public final void onDismissed() {
		// The closed popup's reference is cleared before onPopupDismissed runs.
		outgo.popup = null;
		InputOutgo.onPopupDismissed(outgo);
	}
}
