/*
 * A ListView with a pull-down refresh header above the first row and sideways swipe gestures.
 * Every touch event goes through onTouchEvent, which also feeds a GestureDetector. The first move
 * of more than 10 px picks touchMode: vertical pull or horizontal swipe. In a vertical pull the
 * header's top padding follows the finger. The gesture onScroll flips the arrow and headerState
 * between pull and release, and letting go past the line starts a refresh and calls the refresh
 * listener. In a horizontal swipe the content shifts sideways and snaps back, reporting a left or
 * right swipe; callers end a refresh with hideHeader.
 */
package com.lanrovan.takepic.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrovan.takepic.R;

import java.lang.reflect.InvocationTargetException;

/**
 * Serves as its own gesture listener and list scroll listener, so touch, gesture and scroll
 * callbacks all read and write the same touchMode, headerState and scrollState fields.
 */
public class PullToRefreshListView
  extends ListView
  implements GestureDetector.OnGestureListener, AbsListView.OnScrollListener
{
  /**
   * Built with this as listener, so the detector's onScroll calls land in this class. onTouchEvent
   * feeds it before its own switch, so a gesture callback sees the touchMode chosen on an earlier
   * event.
   */
  private GestureDetector gestureDetector = new GestureDetector(this);
  
  private OnRefreshListener refreshListener;
  
  private TouchCallback touchCallback;
  
  private OnLoadMoreListener loadMoreListener;
  
  private OnScrollOffsetListener scrollOffsetListener;
  /**
   * Set on ACTION_DOWN; dx and dy are measured as down point minus current point, so a positive dx
   * means the finger moved left.
   */
  private int downX;
  private int downY;
  // 0: undecided, 1: vertical drag, 2: horizontal drag
  private int touchMode;
  private RotateAnimation flipAnimation;
  private RotateAnimation reverseFlipAnimation;
  private LayoutInflater inflater;
  private LinearLayout headerView;
  private TextView headerText;
  private ImageView arrowImage;
  private ProgressBar progressBar;
  private TextView lastUpdatedText;
  private LinearLayout divider;
  /**
   * Top padding from the layout, put back by resetHeaderPadding after dragging has changed it.
   */
  private int headerPaddingTop;
  // 0: pull to refresh, 1: release to refresh, 2: refreshing
  private int headerState;
  /**
   * Measured once in the constructor; the header's bottom edge must pass headerHeight + 20 px to
   * reach the release state.
   */
  private int headerHeight;
  /**
   * Mirrors the list's scroll state; pull feedback and padding changes are skipped while it is
   * SCROLL_STATE_FLING.
   */
  private int scrollState;
  /**
   * Kept only so isContentShort can count items; null means no adapter is set.
   */
  private ListAdapter adapter;
  
  public PullToRefreshListView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }
  
  public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    
    // Turns the arrow from 0 to -180 degrees about its centre in 200 ms, and fillAfter keeps it
    // turned. The reverse animation below turns it back.
    this.flipAnimation = new RotateAnimation(0.0F, -180.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
    this.flipAnimation.setInterpolator(new LinearInterpolator());
    this.flipAnimation.setDuration(200L);
    this.flipAnimation.setFillAfter(true);
    this.reverseFlipAnimation = new RotateAnimation(-180.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
    
    this.reverseFlipAnimation.setInterpolator(new LinearInterpolator());
    this.reverseFlipAnimation.setDuration(200L);
    this.reverseFlipAnimation.setFillAfter(true);
    
    this.inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    
    // Inflated without a parent, so its layout params may be null; the null case is handled before
    // measuring below.
    this.headerView = ((LinearLayout)this.inflater.inflate(R.layout.pull_to_refresh_header, null));
    this.headerText = ((TextView)this.headerView.findViewById(R.id.pull_to_refresh_text));
    this.arrowImage = ((ImageView)this.headerView.findViewById(R.id.pull_to_refresh_image));
    this.progressBar = ((ProgressBar)this.headerView.findViewById(R.id.pull_to_refresh_progress));
    this.lastUpdatedText = ((TextView)this.headerView.findViewById(R.id.pull_to_refresh_updated_at));
    this.divider = ((LinearLayout)this.headerView.findViewById(R.id.divider));
    
    this.arrowImage.setMinimumHeight(50);
    this.headerPaddingTop = this.headerView.getPaddingTop();
    this.headerState = 0;
    addHeaderView(this.headerView);
    // Stays INVISIBLE, though it still takes space, until setAdapter is given a non-null adapter.
    this.headerView.setVisibility(View.INVISIBLE);
    
    // Registers this view as the list's single scroll listener; a later external
    // setOnScrollListener call would replace it and stop scrollState updates.
    super.setOnScrollListener(this);
    View header = this.headerView;
    ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
    if (layoutParams == null) {
      layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    // The header is measured once here so that headerHeight is known for the pull threshold before
    // any layout pass. MeasureSpec.EXACTLY is used only when the layout gives a fixed height.
    int childSpec = ViewGroup.getChildMeasureSpec(0, 0, layoutParams.width);
    int lpHeight = layoutParams.height;
    int childHeightSpec;
    if (lpHeight > 0) {
      childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
    } else {
      childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }
    header.measure(childSpec, childHeightSpec);
    this.headerHeight = this.headerView.getMeasuredHeight();
  }
  
  /**
   * Collapses the header and its children to height 0, or gives them WRAP_CONTENT again, with the
   * divider at 1 px. This changes layout height, not View visibility. The steps are nested, so if
   * one view has no layout params, the views after it keep their heights.
   */
  private void setHeaderVisible(boolean toShow)
  {
    if (toShow)
    {
      ViewGroup.LayoutParams layoutParams = this.headerView.getLayoutParams();
      if (layoutParams != null) {
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.headerView.setLayoutParams(layoutParams);
        ViewGroup.LayoutParams progressParams = this.progressBar.getLayoutParams();
        if (progressParams != null) {
          progressParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
          this.progressBar.setLayoutParams(progressParams);
          ViewGroup.LayoutParams textParams = this.headerText.getLayoutParams();
          if (textParams != null) {
            textParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            this.headerText.setLayoutParams(textParams);
            ViewGroup.LayoutParams arrowParams = this.arrowImage.getLayoutParams();
            if (arrowParams != null) {
              arrowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
              this.arrowImage.setLayoutParams(arrowParams);
              ViewGroup.LayoutParams updatedParams = this.lastUpdatedText.getLayoutParams();
              if (updatedParams != null) {
                updatedParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                this.lastUpdatedText.setLayoutParams(updatedParams);
                ViewGroup.LayoutParams dividerParams = this.divider.getLayoutParams();
                if (dividerParams != null) {
                  dividerParams.height = 1;
                  this.divider.setLayoutParams(dividerParams);
                }
              }
            }
          }
        }
      }
    }
    else
    {
      ViewGroup.LayoutParams layoutParams = this.headerView.getLayoutParams();
      if (layoutParams != null) {
        layoutParams.height = 0;
        this.headerView.setLayoutParams(layoutParams);
        ViewGroup.LayoutParams progressParams = this.progressBar.getLayoutParams();
        if (progressParams != null) {
          progressParams.height = 0;
          this.progressBar.setLayoutParams(progressParams);
          ViewGroup.LayoutParams textParams = this.headerText.getLayoutParams();
          if (textParams != null) {
            textParams.height = 0;
            this.headerText.setLayoutParams(textParams);
            ViewGroup.LayoutParams arrowParams = this.arrowImage.getLayoutParams();
            if (arrowParams != null) {
              arrowParams.height = 0;
              this.arrowImage.setLayoutParams(arrowParams);
              ViewGroup.LayoutParams updatedParams = this.lastUpdatedText.getLayoutParams();
              if (updatedParams != null) {
                updatedParams.height = 0;
                this.lastUpdatedText.setLayoutParams(updatedParams);
                ViewGroup.LayoutParams dividerParams = this.divider.getLayoutParams();
                if (dividerParams != null) {
                  dividerParams.height = 0;
                  this.divider.setLayoutParams(dividerParams);
                }
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Counts each row as 128 dp. For example, a 1280 px tall list at density 2 fits 1280 / 256 = 5
   * rows, so 5 or fewer items is short. A null adapter is always short, and before layout, when
   * the height is 0, only an empty adapter is.
   */
  private boolean isContentShort()
  {
    if (this.adapter == null) {
      return true;
    }
    if (this.adapter.getCount() <= getHeight() / (128.0F * getResources().getDisplayMetrics().density)) {
      return true;
    }
    return false;
  }
  
  /**
   * Undoes the finger-following top padding set during ACTION_MOVE.
   */
  private void resetHeaderPadding()
  {
    this.headerView.setPadding(this.headerView.getPaddingLeft(), 
      this.headerPaddingTop, 
      this.headerView.getPaddingRight(), 
      this.headerView.getPaddingBottom());
  }
  
  /**
   * In the pull state this returns at once, so the padding and texts stay as they are.
   */
  private void resetHeader()
  {
    if (this.headerState == 0) {
      return;
    }
    this.headerState = 0;
    resetHeaderPadding();
    this.headerText.setText(R.string.pull_to_refresh_pull_label);
    this.arrowImage.setImageResource(R.drawable.ic_pulltorefresh_arrow);
    this.arrowImage.clearAnimation();
    this.progressBar.setVisibility(View.GONE);
  }
  
  /**
   * Shows the spinner instead of the arrow and sets state 2. While it holds, pull feedback,
   * sideways scrolling and swipe callbacks are blocked until hideHeader resets the state.
   */
  public final void startRefreshing()
  {
    resetHeaderPadding();
    this.arrowImage.setVisibility(View.INVISIBLE);
    this.arrowImage.setImageDrawable(null);
    this.progressBar.setVisibility(View.VISIBLE);
    this.lastUpdatedText.setVisibility(View.GONE);
    this.headerText.setText(R.string.pull_to_refresh_refreshing_label);
    this.headerState = 2;
  }
  
  public final void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener)
  {
    this.loadMoreListener = loadMoreListener;
  }
  
  public final void setOnScrollOffsetListener(OnScrollOffsetListener onScrollOffsetListener)
  {
    this.scrollOffsetListener = onScrollOffsetListener;
  }
  
  public final void setOnRefreshListener(OnRefreshListener onRefreshListener)
  {
    this.refreshListener = onRefreshListener;
  }
  
  public final void setOnTouchCallback(TouchCallback touchCallback)
  {
    this.touchCallback = touchCallback;
  }
  
  /**
   * Null hides the line; any other text shows it.
   */
  public final void setLastUpdatedText(CharSequence lastUpdated)
  {
    if (lastUpdated != null)
    {
      this.lastUpdatedText.setVisibility(View.VISIBLE);
      this.lastUpdatedText.setText(lastUpdated);
    }
    else
    {
      this.lastUpdatedText.setVisibility(View.GONE);
    }
  }
  
  /**
   * Ends a refresh. If the header's bottom edge is still below the list's top, it collapses the
   * header for short content, or else selects row 1 so the header sits just above the visible
   * area.
   */
  public final void hideHeader()
  {
    resetHeader();
    if (this.headerView.getBottom() > 0)
    {
      invalidateViews();
      if (isContentShort()) {
        setHeaderVisible(false);
      } else {
        setSelection(1);
      }
    }
  }
  
  @Override
  public boolean onDown(MotionEvent e)
  {
    return false;
  }
  
  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
  {
    return false;
  }
  
  @Override
  public void onLongPress(MotionEvent e) {}
  
  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
  {
    // A fling that reaches the top hides the header when content is short. Otherwise it
    // selects row 1, so the header is skipped unless the user pulls.
    if ((this.scrollState == SCROLL_STATE_FLING) && (firstVisibleItem == 0) && (this.headerState != 2)) {
      if (isContentShort()) {
        setHeaderVisible(false);
      } else {
        setSelection(1);
      }
    }
  }
  
  /**
   * In horizontal mode, scrollBy shifts the content by the step since the last event and passes it
   * on. In vertical mode at the top, it compares the header's bottom with headerHeight + 20 and
   * only acts on a crossing, so each flip animation runs once. With headerHeight 60, a bottom of
   * 81 means release and 79 means pull; exactly 80 changes nothing.
   */
  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
  {
    if ((this.touchMode == 2) && (this.headerState != 2))
    {
      scrollBy((int)distanceX, 0);
      if (this.scrollOffsetListener != null) {
        this.scrollOffsetListener.onScroll(distanceX);
      }
    }
    else if (this.touchMode == 1)
    {
      int firstVisiblePosition = getFirstVisiblePosition();
      if ((this.scrollState != SCROLL_STATE_FLING) && (this.headerState != 2) && (firstVisiblePosition == 0)) {
        if ((this.headerView.getBottom() > this.headerHeight + 20) && (this.headerState != 1))
        {
          this.headerText.setText(R.string.pull_to_refresh_release_label);
          this.arrowImage.clearAnimation();
          this.arrowImage.startAnimation(this.flipAnimation);
          this.headerState = 1;
        }
        else if ((this.headerView.getBottom() < this.headerHeight + 20) && (this.headerState != 0))
        {
          this.headerText.setText(R.string.pull_to_refresh_pull_label);
          this.arrowImage.clearAnimation();
          this.arrowImage.startAnimation(this.reverseFlipAnimation);
          this.headerState = 0;
        }
      }
    }
    // Returning false leaves the event unconsumed by the detector; onTouchEvent ignores the
    // detector's result anyway.
    return false;
  }
  
  /**
   * onLoadMore fires every time scrolling settles to idle, wherever the list rests, so the
   * listener must check the position itself.
   */
  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState)
  {
    this.scrollState = scrollState;
    if ((this.loadMoreListener != null) && 
      (this.scrollState == SCROLL_STATE_IDLE)) {
      this.loadMoreListener.onLoadMore();
    }
  }
  
  @Override
  public void onShowPress(MotionEvent e) {}
  
  @Override
  public boolean onSingleTapUp(MotionEvent e)
  {
    return false;
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    this.gestureDetector.onTouchEvent(event);
    
    int x = (int)event.getX();
    int y = (int)event.getY();
    // Computed before the switch; on ACTION_DOWN they use the previous gesture's point but nothing
    // reads them there.
    int dx = this.downX - x;
    int dy = this.downY - y;
    switch (event.getAction())
    {
    case MotionEvent.ACTION_DOWN: 
      this.downX = x;
      this.downY = y;
      this.touchMode = 0;
      break;
    case MotionEvent.ACTION_UP: 
      if (this.touchCallback != null) {
        this.touchCallback.hideSwipeHint();
      }
      // Content snaps back with scrollTo(0, 0), and state 0 is reported first. A width of 900
      // gives a 300 px threshold: dx above 300 reports a left swipe (1), below -300 a right swipe
      // (2), and anything between reports only 0.
      if (this.touchMode == 2)
      {
        if (this.scrollOffsetListener != null) {
          this.scrollOffsetListener.onSwipeStateChanged(0);
        }
        scrollTo(0, 0);
        if ((dx > getWidth() / 3) && (this.headerState != 2))
        {
          if (this.touchCallback != null) {
            this.touchCallback.onSwipeLeft();
          }
          if (this.scrollOffsetListener != null) {
            this.scrollOffsetListener.onSwipeStateChanged(1);
          }
          invalidate();
        }
        else if ((dx < -getWidth() / 3) && (this.headerState != 2))
        {
          if (this.touchCallback != null) {
            this.touchCallback.onSwipeRight();
          }
          if (this.scrollOffsetListener != null) {
            this.scrollOffsetListener.onSwipeStateChanged(2);
          }
          invalidate();
        }
      }
      else if ((this.touchMode == 1) && (getFirstVisiblePosition() == 0) && (this.headerState != 2))
      {
        if ((this.headerView.getBottom() > this.headerHeight + 20) && (this.headerState == 1))
        {
          // The state is set before startRefreshing, which also sets it, so that onRefresh
          // always sees the refreshing state.
          this.headerState = 2;
          startRefreshing();
          if (this.refreshListener != null) {
            this.refreshListener.onRefresh();
          }
        }
        else
        {
          resetHeader();
          if (isContentShort()) {
            setHeaderVisible(false);
          } else {
            setSelection(1);
          }
        }
      }
      break;
    case MotionEvent.ACTION_MOVE: 
      if (this.touchCallback != null) {
        if ((this.touchMode == 2) && (dx != 0))
        {
          this.touchCallback.showSwipeHint();
          this.touchCallback.updateSwipeHint();
        }
        else
        {
          this.touchCallback.hideSwipeHint();
        }
      }
      int distX = Math.abs(dx);
      int distY = Math.abs(dy);
      // 10 px slop; a tie goes horizontal, so dx 12 and dy 12 pick touchMode 2.
      if ((this.touchMode == 0) && (Math.max(distX, distY) > 10)) {
        if (distX >= distY)
        {
          this.touchMode = 2;
        }
        else
        {
          this.touchMode = 1;
          // Re-expands a header that an earlier release, fling or setAdapter may have collapsed to
          // 0.
          setHeaderVisible(true);
        }
      }
      if (this.touchMode == 1)
      {
        // getPointerCount is looked up reflectively; falls back to a single pointer
        int count = 1;
        try
        {
          count = ((Integer)MotionEvent.class.getMethod("getPointerCount").invoke(event)).intValue();
        }
        catch (NoSuchMethodException e)
        {
          // not available: keep a single pointer
        }
        catch (IllegalArgumentException e)
        {
          throw e;
        }
        catch (IllegalAccessException e)
        {
          System.err.println("unexpected " + e);
          count = 1;
        }
        catch (InvocationTargetException e)
        {
          System.err.println("unexpected " + e);
          count = 1;
        }
        for (int i = 0; i < count; i++) {
          if ((this.scrollState != SCROLL_STATE_FLING) && (this.headerState != 2) && (getFirstVisiblePosition() == 0))
          {
            // Padding follows the finger at 1/1.7 of the distance, less the header height. With
            // headerHeight 60 and a 162 px drag, (162 - 60) / 1.7 = 60. A drag under 60 px gives
            // negative padding, which keeps part of the header hidden. Each pointer overwrites the
            // padding, so the last pointer's value is the one kept.
            int delta = (int)(((int)event.getY(i) - this.downY - this.headerHeight) / 1.7D);
            this.headerView.setPadding(this.headerView.getPaddingLeft(), 
              delta, 
              this.headerView.getPaddingRight(), 
              this.headerView.getPaddingBottom());
          }
        }
      }
      break;
    }
    // Only undecided or vertical touches reach ListView's own handling, so the list does not
    // scroll vertically during a sideways swipe.
    return (this.touchMode == 0) || (this.touchMode == 1) ? super.onTouchEvent(event) : false;
  }
  
  /**
   * Saves the adapter for isContentShort and collapses the header when content is short. Selecting
   * row 1 puts the first real item at the top with the header just above it, and only then is the
   * header made visible.
   */
  @Override
  public void setAdapter(ListAdapter adapter)
  {
    super.setAdapter(adapter);
    if (adapter == null)
    {
      this.adapter = null;
      setHeaderVisible(false);
    }
    else
    {
      this.adapter = adapter;
      if (isContentShort()) {
        setHeaderVisible(false);
      } else {
        setHeaderVisible(true);
      }
      setSelection(1);
      this.headerView.setVisibility(View.VISIBLE);
    }
  }
}
