/*
 * Lists consecutive integers from minValue to maxValue, one per item, as right-aligned plain
 * TextViews. Each label is the value formatted with format, or plain digits, or a Chinese numeral,
 * with suffix appended.
 */
package com.lanrovan.takepic.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.lanrovan.takepic.MyApp;

public final class NumericWheelAdapter extends AbstractWheelAdapter
{
    /**
     * Twelve numerals indexed by value - 1, so Chinese mode needs values from 1 to 12.
     */
    private String[] chineseNumerals
		    = new String[] { "一", "二", "三", "四", "五", "六", "七", "八", "九", "十", "十一", "十二" };
	private String format;
	private int maxValue;
	private int minValue;
	private String suffix;
	private int initialValue;
	private boolean useChinese;

	public NumericWheelAdapter(Context context, int minValue, int maxValue, int initialValue, String format, String suffix)
    {
        this(context, minValue, maxValue, initialValue, format, suffix, false);
    }

    public NumericWheelAdapter(Context context, int minValue, int maxValue, int initialValue, String format, String suffix, boolean useChinese)
    {
        // The one-argument super constructor uses -1 for both resources, so items are TextViews
        // styled by the configureTextView override below.
        super(context);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
        this.suffix = suffix;
        this.initialValue = initialValue;
        this.useChinese = useChinese;
    }

    @Override
    public final int getItemsCount()
    {
        // Inclusive range: 1 to 31 gives 31 items.
        return this.maxValue - this.minValue + 1;
    }

    @Override
    public final CharSequence getItemText(int index)
    {
        String itemText = null;
        if (index >= 0 && index < this.getItemsCount())
        {
            // Example: minValue 2000 and index 5 give 2005; format "%04d" and suffix "x" give
            // "2005x". suffix is concatenated as is, so a null suffix appends "null".
            final int value = this.minValue + index;
            if (this.useChinese)
            {
                // A value outside 1..12 throws ArrayIndexOutOfBoundsException.
                itemText = chineseNumerals[value - 1];
                return itemText + this.suffix;
            }
            return this.format != null ? String.format(this.format, value) + this.suffix : Integer.toString(value) + this.suffix;
        }
        return itemText;
    }

    @Override
    protected final void configureTextView(TextView view)
    {
        if (view != null)
        {
            super.configureTextView(view);
            // Replaces the centering set by the base class; the right padding is 10 dp.
            view.setGravity(Gravity.RIGHT);
            view.setPadding(0, 0, (int)(10 * MyApp.appContext.getResources().getDisplayMetrics().density), 0);
        }
    }

    @Override
    public final int getInitialItem()
    {
        // Maps a value to its index without clamping. Example: initial 2015 with minValue 2000
        // gives item 15.
        return this.initialValue - this.minValue;
    }
}
