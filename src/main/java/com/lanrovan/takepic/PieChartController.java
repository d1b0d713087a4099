/*
 * Drives a pie-chart statistics page that the user swipes sideways to move between months. On
 * finger lift, onTouch compares the pie's scroll offset with a third of the view width. It may
 * then call shiftPeriod to move the query window one month forward or back, and it snaps the pie
 * back with a slide animation. shiftPeriod notifies the stat listener and calls refreshData, which
 * reruns the provider's query and refreshes the views on the UI thread. setQueryType creates the
 * provider, and shiftPeriod does nothing until that has happened.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrovan.takepic.widget.Pie;
import com.lanrovan.util.SimpleDate;

public final class PieChartController extends QueryPage implements GestureDetector.OnGestureListener, View.OnTouchListener {
    Pie pieView = null;
    ListView listView = null;
    private TextView titleView = null;
    private ViewRefreshRunnable refreshRunnable = new ViewRefreshRunnable(this);
    /**
     * getLayoutId returns this value; refreshTabEnabled checks the base class's layoutId against
     * the same pie-tab layout.
     */
    private int pieLayoutId = R.layout.stat_pie_tab;
    /**
     * Chooses the provider in setQueryType: 1 gives OutgoCategoryQuery, 2 gives TargetRankLoader,
     * and any other value leaves statData null.
     */
    private int pieType;
    private StatDataProvider statData;
    /**
     * Receives every touch event from onTouch after that method does its own lift handling; of its
     * callbacks, only onScroll does anything.
     */
    private GestureDetector gestureDetector;

    public PieChartController(Activity activity, int pieType) {
        super(activity);
        this.pieType = pieType;
        this.gestureDetector = new GestureDetector(this);
    }

    /**
     * The slide lasts 500 * sin(max(0.34, |fromX / width|) * pi / 2) ms. A full-width start gives
     * 500 ms, and any start under about a third of the width is clamped to about 254 ms. A zero
     * width gives a duration of 0.
     */
    static TranslateAnimation createSlideAnimation(float fromX, float toX, int width) {
        // Moves only along x; both y values stay at 0.
        TranslateAnimation translateAnimation = new TranslateAnimation(fromX, toX, 0.0f, 0.0f);
        translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        translateAnimation.setDuration((long) (500.0d * Math.sin(((Math.max(0.34d, Math.abs(fromX / width)) * Math.PI) / 2.0d))));
        return translateAnimation;
    }

    /**
     * Moves the query window by one month. Going forward, one nextMonth call from endTime followed
     * by day 1 gives the new start; a second nextMonth call with the time zeroed, minus 1000 ms,
     * gives the new end. A March window therefore becomes April 1 up to one second before May 1.
     * Going back works from startTime: March gives an end one second before March 1 and a start of
     * February 1.
     */
    private void shiftPeriod(boolean forward) {
        if (statData != null) {
            if (queryInfo != null) {
                if (forward) {
                    SimpleDate date = SimpleDate.fromDateNumber(queryInfo.endTime);
                    date.nextMonth();
                    date.day = 1;
                    queryInfo.startTime = date.getDateNumber();
                    date.nextMonth();
                    date.hour = 0;
                    date.minute = 0;
                    date.second = 0;
                    queryInfo.endTime = SimpleDate.toDateNumber(date.toMillis() - 1000);
                } else {
                    SimpleDate date = SimpleDate.fromDateNumber(queryInfo.startTime);
                    date.day = 1;
                    date.hour = 0;
                    date.minute = 0;
                    date.second = 0;
                    queryInfo.endTime = SimpleDate.toDateNumber(date.toMillis() - 1000);
                    date.previousMonth();
                    queryInfo.startTime = date.getDateNumber();
                }
            }
            // The listener is told of an update even when queryInfo is null and the window did not
            // move.
            if (this.statListener != null) {
                this.statListener.onUpdate();
            }
            refreshData();
        }
    }

    /**
     * Runs the query on the calling thread, then hands refreshRunnable to runOnUiThread, which
     * runs it immediately on the UI thread or queues it otherwise.
     */
    private void refreshData() {
        this.statData.query(this.queryInfo);
        this.activity.runOnUiThread(this.refreshRunnable);
        this.activity.runOnUiThread(this.refreshRunnable);
    }

    /**
     * Does nothing while pieView or titleView is null.
     */
    final void refreshTabEnabled() {
        if (this.pieView != null) {
            boolean hasData = this.pieView.hasData();
            if (this.layoutId == R.layout.stat_pie_tab && this.titleView != null) {
                this.titleView.setEnabled(hasData);
            }
        }
    }

    @Override
    public final void refresh() {
        refreshData();
    }

    /**
     * The provider is created only on the first call and shares queryItems, the same list that
     * initViews gives the pie. Later calls keep that provider, and each call sets period 4 after
     * the base type is applied.
     */
    @Override
    public final void setQueryType(int type) {
        super.setQueryType(type);
        if (this.statData == null) {
            this.statData = StatDataProvider.create(this.activity, this.queryItems, this.pieType);
        }
        this.queryInfo.setPeriod(4);
    }

    @Override
    public final void initViews() {
        this.pieView = (Pie) this.contentView.findViewById(R.id.pieView);
        if (this.pieView != null) {
            this.pieView.setData(this.queryItems);
        }
        this.pieView.setFocusable(true);
        this.pieView.setOnTouchListener(this);
        // Being long-clickable makes the pie's own onTouchEvent consume ACTION_DOWN when onTouch
        // returns false, so the later move and lift events keep reaching onTouch.
        this.pieView.setLongClickable(true);
        refreshTabEnabled();
    }

    /**
     * Only request code 29 reloads the data; other codes are ignored.
     */
    @Override
    public final void onSelect(int requestCode) {
        if (requestCode == 29) {
            refreshData();
        }
    }

    @Override
    protected final int getLayoutId() {
        return this.pieLayoutId;
    }

    @Override
    public final boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public final void onLongPress(MotionEvent motionEvent) {
    }

    /**
     * Drags the pie by the x delta. A finger moving left gives a positive distanceX, which raises
     * getScrollX; onTouch later reads that as a forward swipe.
     */
    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        this.pieView.scrollBy((int) distanceX, 0);
        return false;
    }

    @Override
    public final void onShowPress(MotionEvent motionEvent) {
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    /**
     * On finger lift with a width of 900: a scrollX of 400 exceeds 300, so the period moves
     * forward and the slide starts at 900. A scrollX of -400 moves back and starts at -900. A
     * scrollX of 100 moves nothing and slides back from -100.
     */
    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_UP:
                int scrollX = this.pieView.getScrollX();
                int width = view.getWidth();
                int fromX = -this.pieView.getScrollX();
                if (scrollX > width / 3) {
                    shiftPeriod(true);
                    fromX = width;
                }
                if (scrollX < (-width) / 3) {
                    fromX = -width;
                    shiftPeriod(false);
                }
                // The scroll is reset before the animation is set, so the animation alone carries
                // the pie from fromX back to 0.
                this.pieView.scrollTo(0, 0);
                this.pieView.setAnimation(createSlideAnimation(fromX, 0.0f, width));
                break;
        }
        // Every event, the lift included, still goes to the gesture detector, and its return value
        // becomes this method's.
        return this.gestureDetector.onTouchEvent(motionEvent);
    }
}
