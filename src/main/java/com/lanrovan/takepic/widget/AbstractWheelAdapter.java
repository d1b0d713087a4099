/*
 * Builds the view for each wheel slot. It either reuses the cached view or creates one from a
 * resource id, then fills it in one of two ways: through configureItemView when the id is
 * positive, or by setting text from getItemText on a TextView. The id chooses the view: -1 makes a
 * plain TextView styled by configureTextView, 0 gives no view, and any other value is inflated as
 * a layout. getEmptyItem applies the same rules to padding slots, using the empty resource id.
 * Subclasses supply getItemsCount and getItemText, and may override configureItemView,
 * configureTextView and getInitialItem.
 */
package com.lanrovan.takepic.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public abstract class AbstractWheelAdapter implements WheelViewAdapter
{
    private int emptyResourceId;
    private int itemResourceId;
    /**
     * Never assigned in this class, so it stays 0 and findTextView uses the item view itself as
     * the text view.
     */
    private int textViewId;
    private LayoutInflater inflater;
    /**
     * Opaque black in ARGB. The size goes to TextView.setTextSize(float), which reads it in scaled
     * pixels.
     */
    private int textColor = 0xFF000000;
    private int textSize = 22;
    public Context context;

    protected AbstractWheelAdapter(Context context)
    {
        // With -1 for both ids, both items and empty slots become plain TextViews styled by
        // configureTextView.
        this(context, -1, -1);
    }

    protected AbstractWheelAdapter(Context context, int itemResourceId, int emptyResourceId)
    {
        this.itemResourceId = itemResourceId;
        this.emptyResourceId = emptyResourceId;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    protected abstract CharSequence getItemText(int index);

    /**
     * With id 0 it returns the view itself if that is a TextView, otherwise null. A nonzero id
     * looks up a child, and a child of the wrong type surfaces as IllegalStateException.
     */
    private static TextView findTextView(View view, int textViewId)
    {
        try
        {
            TextView text = null;

            if (textViewId == 0 && view instanceof TextView)
            {
                text = (TextView) view;
            }
            else if (textViewId != 0)
            {
                text = (TextView) view.findViewById(textViewId);
            }

            return text;
        }
        catch (ClassCastException e)
        {
            throw new IllegalStateException("AbstractWheelAdapter requires the resource ID to be a TextView", e);
        }
    }

    @Override
    public View getItem(int index, View cachedView)
    {
        // An index outside 0..count-1 returns null without creating or touching any view.
        if (index >= 0 && index < this.getItemsCount())
        {
            int itemResId = this.itemResourceId;
            int textId = this.textViewId;

            // createView(0) returns null, so an id of 0 with no cached view leaves itemView null.
            View itemView = cachedView != null ? cachedView : createView(itemResId);
            // With a layout id, no text is set here; the subclass must fill the view in
            // configureItemView.
            if (itemResId > 0)
            {
                configureItemView(itemView, index);
            }
            else
            {
                TextView textView;
                final CharSequence text = this.getItemText(index);
                // Only TextView items get text, and a null text keeps whatever a reused view
                // already shows.
                if (itemView != null && itemView instanceof TextView)
                {
                    textView = findTextView(itemView, textId);
                    if (textView != null)
                    {
                        if (text != null)
                        {
                            textView.setText(text);
                        }
                        // Styling applies only when the item was built as a plain TextView (id
                        // -1), not to ids of 0 or below that happen to reuse a TextView.
                        if (itemResId == -1)
                        {
                            configureTextView(textView);
                        }
                    }
                }
            }

            return itemView;
        }
        return null;
    }

    @Override
    public final View getEmptyItem(View cachedView) {
        int emptyItemResourceId = this.emptyResourceId;
        View emptyView = cachedView != null ? cachedView : createView(emptyItemResourceId);
        // Empty slots follow the item rules: id -1 gets TextView styling, and a positive id calls
        // configureItemView with index -1 so subclasses can tell an empty slot apart.
        if (emptyItemResourceId == -1 && emptyView instanceof TextView)
        {
            configureTextView((TextView) emptyView);
        }

        if (emptyItemResourceId > 0)
        {
            configureItemView(emptyView, -1);
        }

        return emptyView;
    }

    protected void configureTextView(TextView view)
            {
        view.setTextColor(this.textColor);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(this.textSize);
        view.setLines(1);
    }

    protected void configureItemView(View itemView, int index) {
        // no-op
    }

    @Override
    public int getInitialItem()
    {
        return 0;
    }

    /**
     * Example: -1 gives a new TextView, 0 gives null, and a layout id is inflated with no parent,
     * so the root's XML layout params are not applied.
     */
    public final View createView(int itemResourceId)
    {
        switch (itemResourceId)
        {
           case -1:
                return new TextView(this.context);
            case 0:
                return null;
            default:
                return this.inflater.inflate(itemResourceId, null, false);
        }
    }
}
