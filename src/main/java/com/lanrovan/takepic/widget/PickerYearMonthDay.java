/*
 * A date picker that inflates three wheels for year, month and day; an attribute can hide the day
 * wheel. Positions are kept as offsets: year index 0 is 1970, month index 0 is January and day
 * index 0 is day 1. Changing the year or month resizes the day wheel to that month's length and
 * the weekday of its first day. Every change rebuilds selectedDate from the three indices and
 * passes it to the listener. The constructor calls setDate with the current time so that
 * selectedDate and dayAdapter exist before any change event arrives.
 */
package com.lanrovan.takepic.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.lanrovan.takepic.AttrIds;
import com.lanrovan.takepic.R;
import com.lanrovan.util.SimpleDate;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class PickerYearMonthDay extends LinearLayout implements OnWheelChangedListener {
	
	private Activity activity;
	private WheelView dayWheel = null;
	private WheelView monthWheel = null;
	private WheelView yearWheel = null;
	private int dayIndex, monthIndex, yearIndex;
	
	private Context context = null;
	private DayWheelAdapter dayAdapter;
	private OnDateChangeListener changeListener = null;
	private GregorianCalendar calendar;
	
	private Date selectedDate;
	
	public PickerYearMonthDay(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.lanrovan_date_picker, this, true);
		
		dayWheel = (WheelView) findViewById(R.id.id_day);
		dayWheel.addChangeListener(this);
		monthWheel = (WheelView) findViewById(R.id.id_month);
		monthWheel.addChangeListener(this);
		yearWheel = (WheelView) findViewById(R.id.id_year);
		yearWheel.addChangeListener(this);

    	TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.pickerYearMonthDayAttrs);
        boolean dayVisible = (a.getBoolean(0, true)); 
        setDayVisible(dayVisible);
        // The styled attributes are recycled once the single flag has been read.
        a.recycle();
		setDate(new Date());
	}
	
	private void updateDayWheel(){
		// Returns without changes if the day wheel has no adapter yet.
		DayWheelAdapter adapter = (DayWheelAdapter)dayWheel.getAdapter();
		if (adapter == null){
			return;
		}
		int year = this.yearIndex + 1970;
		int days = SimpleDate.getDaysInMonth(year, this.monthIndex + 1);
		
		// Clamps the day to the new month's length: a day index of 30 (the 31st) becomes 27 when
		// moving to a 28-day February.
		this.dayIndex = Math.min(this.dayIndex, days - 1);
		adapter.setDayCount(days);
		adapter.setStartDay(SimpleDate.weekdayOf(year, this.monthIndex + 1, 1));
		dayWheel.rebuild(true);
	}

	public final void setActivity(Activity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onChanged(WheelView wheel, int value) {
		if (wheel.equals(yearWheel)){
			this.yearIndex = value;
		    updateDayWheel();
		}else if (wheel.equals(monthWheel)){
			this.monthIndex = value;
			updateDayWheel();
		}else if (wheel.equals(dayWheel)){
			this.dayIndex = value;
			this.dayAdapter.setSelectedIndex(this.dayIndex);
		}
		
		// Starts from the previous selectedDate so the time of day is kept. The day was clamped
		// earlier, so the DATE value is valid for the month.
		Calendar c = Calendar.getInstance();
		c.setTime(this.selectedDate);
		c.set(Calendar.YEAR, this.yearIndex + 1970);
		c.set(Calendar.MONTH, this.monthIndex);
		c.set(Calendar.DATE, this.dayIndex + 1);
		this.selectedDate = c.getTime();

		if (changeListener != null){
			changeListener.onDateChanged(this.selectedDate);
		}
	}
	
	public final void setOnDateChangedListener(OnDateChangeListener listener){
		this.changeListener = listener;
	}
	
	public final void setDate(Date dt){
		// Date.clone copies the value, so later changes to the caller's Date leave the selection
		// unchanged.
		selectedDate = (Date) dt.clone();
		
		Calendar c = Calendar.getInstance();
		c.setTime(dt);
		
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DATE);

		if (calendar == null){
			calendar = new GregorianCalendar();
		}
		
		// Year 1970 to 2089 in four digits. Calendar.MONTH is zero-based, so the month wheel gets
		// month + 1 on its 1 to 12 scale.
		NumericWheelAdapter yr = new NumericWheelAdapter(context, 1970, 2089, year, "%04d", 
				context.getString(R.string.txtYear));
		NumericWheelAdapter mo = new NumericWheelAdapter(context, 1, 12, month + 1, null, 
						context.getString(R.string.txtMonth), true);
		yearWheel.setAdapter(yr);
		monthWheel.setAdapter(mo);
		
		// The day adapter gets the month length, the weekday of the 1st and the zero-based day as
		// its selected index.
		dayAdapter = new DayWheelAdapter(context, R.layout.list_item_datewithdesc, -1, 
				SimpleDate.getDaysInMonth(year, month + 1), SimpleDate.weekdayOf(year, month + 1, 1), day - 1);
		dayWheel.setAdapter(dayAdapter);
	}
	
	public final void setDayVisible(boolean visible){
		if (visible){
			dayWheel.setVisibility(View.VISIBLE);
		} else {
			dayWheel.setVisibility(View.GONE);
		}
	}
}
