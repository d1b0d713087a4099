/*
 * Shows a date picker inside a given container and keeps the picked date in selectedDate. It
 * reports being shown, date changes and dismissal through DateTimePopupCallback. create picks a
 * layout by type, wires the picker through bindDate and then calls show. Picker changes go through
 * PopupDateChangeListener, button clicks through DateTimePopupClickListener, and the end of the
 * entry animation through PopupAnimationListener; each of these reads and writes this popup's
 * package-private fields. dismiss empties the container and gives it bottom-aligned layout params
 * again.
 */
package com.lanrovan.takepic.widget;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrovan.takepic.MyApp;
import com.lanrovan.takepic.R;
import com.lanrovan.util.SimpleDate;

import java.util.Calendar;
import java.util.Date;

public final class DateTimePopup extends PopupBase
{
    private ViewGroup parent = null;
    Activity activity = null;
    private LinearLayout contentView = null;
    private PickerYearMonthDay datePicker = null;
    /**
     * Current pick. The picker listener updates it on each change, and the OK handler reports it.
     */
    Date selectedDate = null;
    /**
     * Read only by the OK handler in full-screen mode: dateSource supplies year, month and day,
     * and timeSource supplies hour, minute and second.
     */
    Date dateSource = null;
    Date timeSource = null;
    TextView weekLabel = null;
    Button okButton = null, cancelButton = null;
    @SuppressWarnings("unused")
    private Object tag = null;
    DateTimePopupCallback callback = null;
    private boolean animated = true;
    /**
     * When true, show fills the container and reports onShown at once instead of animating.
     */
    boolean fullScreen = false;

    private View.OnClickListener clickListener = new DateTimePopupClickListener(this);

    /*构造函数*/
    public DateTimePopup()
    {
        super();
    }

    /*静态获取类实例*/
    public static DateTimePopup create(ViewGroup viewContainer, Activity creator, Date date, int datePickType, boolean animate)
    {
        DateTimePopup instance = new DateTimePopup();
        boolean yearMonthOnly = false;
        instance.activity = creator;
        instance.parent = viewContainer;
        instance.animated = animate;
        instance.selectedDate = date;

        // The inflater comes from the activity, so layouts are built with the activity's theme.
        LayoutInflater inflater = (LayoutInflater)instance.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 1: year and month only, 2: full date with ok/cancel buttons, 5: popup sized by screen
        if(1 == datePickType || 2 == datePickType)
        {
            yearMonthOnly = 1 == datePickType;
            final int resourceID= yearMonthOnly ? R.layout.choose_datetime_view_yearmonth : R.layout.choose_datetime_view_datefordialog;
            instance.contentView = (LinearLayout)inflater.inflate(resourceID, null);
            instance.datePicker = (PickerYearMonthDay)instance.contentView.findViewById(R.id.id_datepicker);
            instance.datePicker.setDayVisible(!yearMonthOnly);
            instance.bindDate(date);
            instance.okButton = (Button)instance.contentView.findViewById(R.id.id_ok);
            instance.okButton.setOnClickListener(instance.clickListener);
            instance.cancelButton = (Button)instance.contentView.findViewById(R.id.id_cancel);
            instance.cancelButton.setOnClickListener(instance.clickListener);
        }
        else if (datePickType == 5)
        {
            DisplayMetrics dm = MyApp.appContext.getResources().getDisplayMetrics();
            int resourceID;

            // Example: 480x800 gives the pop layout, 320x480 gives the hvga layout (320 is not
            // above 320), and 240x320 gives the qvga layout.
            if(dm.heightPixels > 240 && dm.widthPixels > 240)
            {
                if (dm.heightPixels > 320 && dm.widthPixels > 320)
                {
                    resourceID = R.layout.choose_datetime_ymd_for_pop;
                }
                else
                {
                    resourceID = R.layout.choose_datetime_for_hvga;
                }
            }
            else
            {
                resourceID = R.layout.choose_datetime_for_qvga;
            }

            instance.contentView = (LinearLayout)inflater.inflate(resourceID, null);
            instance.datePicker = (PickerYearMonthDay)instance.contentView.findViewById(R.id.id_datepicker);
            // Only the type 5 layouts look up a weekday label; types 1 and 2 leave it null, so
            // bindDate and the change listener skip the weekday text.
            instance.weekLabel = (TextView)instance.contentView.findViewById(R.id.weekOfGiveDate);
            instance.bindDate(date);
        }
        
        // create calls show before setCallback can be called, so on the paths where show notifies
        // the callback directly, setCallback delivers onShown instead.
        instance.show();
        return instance;
    }

    /*绑定已有的日期数据*/
    private void bindDate(Date date)
    {
        this.datePicker.setActivity(this.activity);
        this.datePicker.setDate(date);
        Calendar cd = Calendar.getInstance();
        cd.setTime(date);
        final int weekIndex = SimpleDate.toWeekIndex(cd.get(Calendar.DAY_OF_WEEK));
        if (this.weekLabel != null)
        {
            this.weekLabel.setText(this.activity.getResources().getText(CalendarAdapter.WEEKDAY_LABELS[weekIndex]).toString());
        }
        this.datePicker.setOnDateChangedListener(new PopupDateChangeListener(this));
    }

    @Override
    public final void show()
    {
        if(this.fullScreen)
        {
            RelativeLayout.LayoutParams rParams
            	= new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
            this.parent.setLayoutParams(rParams);
            LinearLayout.LayoutParams frameParams
            	= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
            this.contentView.setLayoutParams(frameParams);
            this.parent.addView(this.contentView);

            if (this.callback != null)
            {
                this.callback.onShown();
            }
        }
        else
        {
            LinearLayout.LayoutParams frameParams
            	= new LinearLayout.LayoutParams( android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            this.contentView.setLayoutParams(frameParams);
            this.parent.addView(this.contentView);

            if (this.animated)
            {
                Animation frameAnimation = AnimationUtils.loadAnimation(this.activity.getApplicationContext(), R.anim.popup_frame);
                frameAnimation.setAnimationListener(new PopupAnimationListener(this));
                // setAnimation only attaches the animation; it runs when the newly added view is
                // first drawn.
                this.contentView.setAnimation(frameAnimation);
            }
            else
            {
                if (this.callback != null)
                {
                    this.callback.onShown();
                }
            }
        }
    }

    /**
     * Each call on the full-screen or non-animated path fires onShown again. For animated popups,
     * PopupAnimationListener reads this field when the animation ends.
     */
    public final void setCallback(DateTimePopupCallback callback, Object tag)
    {
        this.callback = callback;
        this.tag = tag;
        if ((this.fullScreen || !this.animated) && this.callback != null)
        {
            this.callback.onShown();
        }
    }

    @Override
    public final void dismiss(boolean animate)
    {
        super.dismiss(animate);
        this.parent.removeAllViews();
        RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        rParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        this.parent.setLayoutParams(rParams);

        if(this.callback != null)
        {
            this.callback.onDismissed();
        }
    }

    @Override
    public final int getHeight()
    {
        // Returns 0 before any layout is inflated, and also before the content has been laid out.
        return null == this.contentView ? 0 : this.contentView.getHeight();
    }
}
