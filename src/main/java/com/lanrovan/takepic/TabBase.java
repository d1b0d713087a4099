/*
 * Base for tabs drawn into a shared LinearLayout. attach stores the context, activity and
 * container, clears the container, and then either inflates layoutId into it or re-adds the kept
 * contentView, ending every time with onViewCreated. contentView stays null until a subclass sets
 * it, so until then each attach inflates the layout again.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public abstract class TabBase
{

    public final void attach(LinearLayout layout, Context context, Activity activity)
    {
        this.context = context;
        this.activity = activity;
        container = layout;
        layout.removeAllViews();
        View layoutView;
        if(contentView == null)
        {
            LayoutInflater layoutinflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutView = layoutinflater.inflate(layoutId, layout);
            // With the container passed as root, inflate attaches the layout and returns the
            // container itself, so the view with id mainLayout is looked up inside it and handed
            // to onViewCreated.
            layoutView = layoutView.findViewById(R.id.mainLayout);
        } else
        {
            // Re-adding keeps the views and their state from the earlier attach instead of
            // building new ones.
            layout.addView(contentView);
            layoutView = contentView;
        }
        onViewCreated(layoutView);
    }

    
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    
    protected abstract void onViewCreated(View view);

    public abstract String getTitle();

    public abstract void onPause();

    Context context;
    Activity activity;
    private LinearLayout container;
    protected String title;
    protected int layoutId;
    protected LinearLayout contentView;
    
    public TabBase()
    {
        context = null;
        activity = null;
        container = null;
        title = "";
    }
}
