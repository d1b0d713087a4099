/*
 * Draws a wheel of adapter items, vertical or horizontal and optionally cyclic, with the item at
 * currentItem in the centre. Item views come from the adapter and are recycled through
 * WheelRecycler. They sit in a LinearLayout that is drawn by hand: onDraw fills it with the items
 * covering the view, measures and lays it out again when that range shifts, then draws it on a
 * canvas shifted by scrollOffset. Touches go to the WheelScroller, and doScroll adds pixel deltas
 * to scrollOffset, turning each item passed into a currentItem change. Item changes reach the
 * changed listener and every change listener unless locked is set.
 */
package com.lanrovan.takepic.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanrovan.takepic.AttrIds;

import java.util.LinkedList;
import java.util.List;

public class WheelView extends View {

    /**
     * Extra dp taken off each item's width in getItemWidth, converted to pixels with rounding.
     */
    private int paddingDp;
    /**
     * Number of item slots the view's length is divided into, default 5; must not be zero, since
     * getItemWidth and getItemHeight divide by it.
     */
    private int visibleItems;
    /**
     * Pixels kept on both sides of the content in measuring and layout, and the cross-axis shift
     * applied to the items when drawing.
     */
    private int itemPadding;
    private Drawable centerDrawable;

    /**
     * Adapter index of the centred item; setCurrentItem only stores indexes within 0 to count-1.
     */
    int currentItem = 0;
    /**
     * Item sizes fixed by onMeasure when the scroll-axis dimension is not EXACTLY; zero means the
     * size is derived from the current view size on each call.
     */
    private int cachedItemHeight = 0;
    private int cachedItemWidth = 0;

    /**
     * Snapshots taken in setAdapter and returned by getItemsCount and getInitialItem.
     */
    private int itemsCount = 0;
    private int initialItem = 0;

    boolean cyclic = false;
    boolean horizontal = false;
    /**
     * When true, notifyScroll sends nothing and a tap on a neighbouring item does not select it.
     */
    boolean locked;

    /**
     * Drawn over the two ends of the wheel in onDraw, but only when set.
     */
    private GradientDrawable topShadow;
    private GradientDrawable bottomShadow;

    private OnWheelGestureListener scrollListener;
    private OnFlingListener clickListener;

    WheelViewAdapter adapter;
    /**
     * Wheel index held by the container's first child; it may be negative or past the count, since
     * cyclic and empty filler slots use such indexes.
     */
    private int firstVisibleItem;
    /**
     * Press position from the last ACTION_DOWN, used on ACTION_UP to tell a tap from a drag.
     */
    private float downX = 0;
    private float downY = 0;

    private LinearLayout itemContainer;
    private OnWheelScrollListener changedListener;
    private WheelRecycler viewRecycler = new WheelRecycler(this);
    private List<OnWheelChangedListener> changeListeners = new LinkedList();
    private List<Object> scrollListeners = new LinkedList();
    private WheelTouchCallback scrollerListener = new WheelViewScrollHandler(this);
    WheelScroller scroller;
    /**
     * Pixel shift of the wheel along its axis from the centred position of currentItem; a positive
     * value moves the content down or right and shows earlier items.
     */
    int scrollOffset;

    /**
     * Reports the item to the single changed listener first, then to each change listener in the
     * order they were added.
     */
    private void notifyScroll(int currentItem) {
        if (locked) {
            return;
        }

        if (changedListener != null) {
            changedListener.onScroll(currentItem);
        }
        for (OnWheelChangedListener listener : changeListeners) {
            listener.onChanged(WheelView.this, currentItem);
        }
    }

    final int getItemHeight() {
        if (cachedItemHeight != 0) {
            return cachedItemHeight;
        }
        // Falls back to an equal share of the height, e.g. 500 px over 5 visible items gives 100
        // px; integer division drops any remainder.
        return getHeight() / visibleItems;
    }

    final int getItemWidth() {
        if (cachedItemWidth != 0) {
            return cachedItemWidth;
        }

        if (paddingDp > 0) {
            // The dp padding is scaled by density and rounded, e.g. 600 px wide, 5 items and 4 dp
            // at density 2 give 120 - 8 = 112 px.
            return getWidth() / visibleItems - (int) (getResources().getDisplayMetrics().density * paddingDp + 0.5f);
        }
        return getWidth() / visibleItems;
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are read by position, so indexes 0 to 5 must follow the order of
        // AttrIds.wheelViewAttrs.
        TypedArray attributes = context.obtainStyledAttributes(attrs, AttrIds.wheelViewAttrs);
        visibleItems = attributes.getInteger(0, 5);
        centerDrawable = attributes.getDrawable(1);
        itemPadding = attributes.getInteger(2, 0);
        cyclic = attributes.getBoolean(3, false);
        horizontal = attributes.getBoolean(4, false);
        paddingDp = attributes.getInteger(5, 0);

        attributes.recycle();

        // The scroller reports back through scrollerListener, which field initialisation has
        // already built around this view.
        scroller = new WheelScroller(getContext(), scrollerListener);
    }

    private boolean isItemValid(int index) {
        // In cyclic mode any index is valid once the adapter has items; otherwise the index must
        // lie within 0 to count-1.
        return (adapter != null && adapter.getItemsCount() > 0) && (cyclic || index >= 0 && index < adapter.getItemsCount());
    }

    private void createItemContainer() {
        // Built once; its orientation follows horizontal as it is at that moment.
        if (itemContainer == null) {
            itemContainer = new LinearLayout(getContext());
            if (horizontal) {
                itemContainer.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                itemContainer.setOrientation(LinearLayout.VERTICAL);
            }
        }
    }

    /**
     * Builds the view for a wheel index and inserts it at the front when first is set, or appends
     * it. Returns false while either item size is still zero or when the adapter gives no view.
     */
    private boolean addItemView(int index, boolean first) {
        boolean added = false;
        int position = -1;
        if (getItemWidth() > 0 && getItemHeight() > 0) {
            View view;
            if (adapter == null || adapter.getItemsCount() == 0) {
                view = null;
            } else {
                int count = adapter.getItemsCount();
                if (isItemValid(index)) {
                    // Negative cyclic indexes are wrapped, e.g. -2 with 5 items becomes 3;
                    // non-cyclic indexes that reach here are already in range.
                    while (index < 0) {
                        index += count;
                    }

                    int modelIndex = index % count;
                    view = adapter.getItem(modelIndex, viewRecycler.getItem());
                } else {
                    // Out-of-range indexes in non-cyclic mode get the adapter's empty view, so the
                    // ends of the wheel still fill their slots.
                    view = adapter.getEmptyItem(viewRecycler.getEmptyItem());
                }
            }

            ViewGroup.LayoutParams params = null;
            if (view != null) {
                if (horizontal) {
                    // Each child takes exactly one item's size along the scroll axis and fills the
                    // container across it.
                    params = new ViewGroup.LayoutParams(getItemWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
                } else {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getItemHeight());
                }

                // An index of -1 makes ViewGroup.addView append the child at the end.
                itemContainer.addView(view, first ? 0 : position, params);
                added = true;
            }
        }

        return added;
    }

    protected final void onScrollStarted() {
        for (Object listener : scrollListeners) {
        }
    }

    protected final void onScrollFinished() {
        for (Object listener : scrollListeners) {
        }
        // Once a scroll ends, the item it settled on is reported through notifyScroll.
        notifyScroll(currentItem);
    }

    /**
     * Returns the wheel's cross-axis size: height when horizontal, width otherwise. A first
     * unconstrained pass finds the content size, the result is chosen from the parent's mode, and
     * a second pass fixes the container's cross-axis to that result less padding on both sides.
     */
    private int measureContent(int parentSize, int parentMode) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemContainer.setLayoutParams(params);
        itemContainer.measure(MeasureSpec.makeMeasureSpec(parentSize, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        int horizontalContent = itemContainer.getMeasuredWidth();
        int verticalContent = itemContainer.getMeasuredHeight();
        int resultWidth;
        int resultHeight;
        boolean isOverSize;

        // EXACTLY takes the parent size outright and counts as oversize, so the content is shrunk
        // by the padding.
        if (parentMode == MeasureSpec.EXACTLY) {
            isOverSize = true;
            resultHeight = parentSize;
            resultWidth = parentSize;
        } else {
            // Otherwise the content plus padding, at least the suggested minimum; AT_MOST then
            // caps it, e.g. content 300 with padding 10 under AT_MOST 250 gives 250 and a content
            // size of 230.
            resultWidth = Math.max(horizontalContent + itemPadding * 2, getSuggestedMinimumWidth());
            resultHeight = Math.max(verticalContent + itemPadding * 2, getSuggestedMinimumHeight());
            isOverSize = false;

            if (parentMode == MeasureSpec.AT_MOST && parentSize < resultWidth) {
                isOverSize = true;
                resultWidth = parentSize;
            }

            if (parentMode == MeasureSpec.AT_MOST && parentSize < resultHeight) {
                isOverSize = true;
                resultHeight = parentSize;
            }
        }

        if (isOverSize) {
            horizontalContent = resultWidth - itemPadding * 2;
            verticalContent = resultHeight - itemPadding * 2;
        }

        // The scroll axis stays unspecified in the second pass so every child keeps its item size
        // along it.
        if (horizontal) {
            itemContainer.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(verticalContent, MeasureSpec.EXACTLY));
        } else {
            itemContainer.measure(MeasureSpec.makeMeasureSpec(horizontalContent, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        return horizontal ? resultHeight : resultWidth;
    }

    private void layoutContent(int width, int height) {
        // The container is placed at the origin, and the padding offset is added by the canvas
        // translation in onDraw.
        int contentWidth = width - itemPadding * 2;
        int contentHeight = height - itemPadding * 2;
        itemContainer.layout(0, 0, contentWidth, contentHeight);
    }

    public final WheelViewAdapter getAdapter() {
        return adapter;
    }

    public final void setClickListener(OnFlingListener listener) {
        clickListener = listener;
    }

    public final void setScrollListener(OnWheelGestureListener listener) {
        scrollListener = listener;
    }

    public final void setAdapter(WheelViewAdapter adapter) {
        this.adapter = adapter;
        if (adapter != null) {
            // Count and initial item are copied here, so later adapter changes are not reflected
            // until setAdapter is called again.
            itemsCount = adapter.getItemsCount();
            initialItem = adapter.getInitialItem();
        }
        // rebuild(true) drops every old view and moves to the new adapter's initial item.
        rebuild(true);
    }

    /**
     * Out-of-range items wrap in cyclic mode and are ignored otherwise. With animation only a
     * scroll is started, so the change of currentItem is left to the scroll; without it, the item
     * changes at once and listeners are told.
     */
    private void setCurrentItem(int item, boolean withAnim) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }

        int count = adapter.getItemsCount();
        if (item < 0 || item >= count) {
            if (cyclic) {
                while (item < 0) {
                    item += count;
                }
                // e.g. -7 with 5 items becomes -2, then 3, and 3 % 5 leaves 3; 12 becomes 2.
                item %= count;
            } else
                return;
        }
        if (item != currentItem) {
            if (withAnim) {
                int offset = item - currentItem;
                if (cyclic) {
                    // Cyclic wheels take the shorter way round: from 1 to 4 of 5 items the direct
                    // offset 3 exceeds 5 + 1 - 4 = 2, so the offset becomes -2.
                    int maxOffset = count + Math.min(item, currentItem) - Math.max(item, currentItem);
                    if (maxOffset < Math.abs(offset)) {
                        offset = offset < 0 ? maxOffset : -maxOffset;
                    }
                }

                // Item offset times item size, less the part already scrolled, so the scroll ends
                // exactly on the target item.
                int distance = offset;
                if (horizontal) {
                    distance *= getItemWidth();
                    distance -= scrollOffset;
                } else {
                    distance *= getItemHeight();
                    distance -= scrollOffset;
                }

                scroller.smoothScrollTo(distance, 0, horizontal);
            } else {
                scrollOffset = 0;
                currentItem = item;
                notifyScroll(currentItem);
                invalidate();
            }
        }
    }

    // Adds a scroll delta and moves the current item once more than half an item has passed
    static void doScroll(WheelView view, int delta) {
        // Requires an adapter and non-zero item sizes, as both are used without checks below.
        view.scrollOffset += delta;

        int itemWidth = view.getItemWidth();
        int itemHeight = view.getItemHeight();
        int count;
        int pos;
        int fixPos;

        if (view.horizontal) {
            // count is the number of whole items passed, with the offset's sign, and pos the item
            // they lead to; e.g. offset 250 with 100 px items gives count 2 and remainder 50, and
            // a remainder of at most half an item is dropped.
            count = view.scrollOffset / itemWidth;
            pos = view.currentItem - count;
            fixPos = view.scrollOffset % itemWidth;
            if (Math.abs(fixPos) <= itemWidth / 2) {
                fixPos = 0;
            }
        } else {
            count = view.scrollOffset / itemHeight;
            pos = view.currentItem - count;
            fixPos = view.scrollOffset % itemHeight;
            if (Math.abs(fixPos) <= itemHeight / 2) {
                fixPos = 0;
            }
        }

        int adapterCount = view.adapter.getItemsCount();
        // In cyclic mode a remainder over half an item moves one item further, and pos is wrapped
        // into range.
        if (view.cyclic && adapterCount > 0) {
            if (fixPos > 0) {
                pos--;
                count++;
            } else if (fixPos < 0) {
                pos++;
                count--;
            }
            while (pos < 0) {
                pos += adapterCount;
            }
            pos %= adapterCount;
        } else if (pos < 0) {
            count = view.currentItem;
            pos = 0;
        } else if (pos >= adapterCount) {
            count = view.currentItem - adapterCount + 1;
            pos = adapterCount - 1;
        } else if (pos > 0 && fixPos > 0) {
            pos--;
            count++;
        } else if (pos < adapterCount - 1 && fixPos < 0) {
            pos++;
            count--;
        }

        // Saved because setCurrentItem without animation resets scrollOffset to 0.
        int offset = view.scrollOffset;
        if (pos != view.currentItem) {
            view.setCurrentItem(pos, false);
        } else {
            view.invalidate();
        }

        if (view.horizontal) {
            // The pixels of the items moved are taken off, e.g. 250 - 2 * 100 = 50; a remainder
            // larger than the view is folded back to between one and two view lengths.
            view.scrollOffset = offset - itemWidth * count;
            if (view.scrollOffset > view.getWidth()) {
                view.scrollOffset = view.scrollOffset % view.getWidth() + view.getWidth();
            }
        } else {
            view.scrollOffset = offset - count * itemHeight;
            if (view.scrollOffset > view.getHeight()) {
                view.scrollOffset = view.scrollOffset % view.getHeight() + view.getHeight();
            }
        }
    }

    public final void setChangedListener(OnWheelScrollListener listener) {
        // The new listener is told at once through onWheelAttached.
        changedListener = listener;
        if (changedListener != null) {
            changedListener.onWheelAttached(this);
        }
    }

    public final void addChangeListener(OnWheelChangedListener listener) {
        // Duplicates are kept, so a listener added twice is called twice per change.
        changeListeners.add(listener);
    }

    /**
     * With reset, all recycled and child views are dropped and the item jumps to the index from
     * adapter.getInitialItem(). Without it, every child is recycled through an empty range so the
     * next draw repopulates. Both clear the scroll offset.
     */
    public final void rebuild(boolean reset) {
        if (reset) {
            viewRecycler.clearViews();
            if (itemContainer != null) {
                itemContainer.removeAllViews();
            }

            if (adapter != null) {
                setCurrentItem(adapter.getInitialItem(), false);
            }
        } else if (itemContainer != null) {
            viewRecycler.recycleViews(itemContainer, currentItem, new ItemRange(0, 0));
        }

        scrollOffset = 0;
        invalidate();
    }

    public final int getItemsCount() {
        return itemsCount;
    }

    public final int getInitialItem() {
        return initialItem;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }

        ItemRange itemRange;
        // The range to show is built around currentItem: count starts at 1 and grows by 2, one
        // slot each side, until the items cover the view; e.g. height 500 with 100 px items gives
        // count 5 and first = currentItem - 2.
        if (getItemWidth() != 0 && getItemHeight() != 0) {
            int first = currentItem;
            int count;
            if (horizontal) {
                for (count = 1; getItemWidth() * count < getWidth(); count += 2) {
                    first--;
                }
                // While scrolled, one extra slot covers the partly shown item, a positive offset
                // moves first back one more, and whole items of offset shift it further.
                if (scrollOffset != 0) {
                    if (scrollOffset > 0) {
                        first--;
                    }
                    count++;
                    first -= scrollOffset / getItemWidth();
                }
            } else {
                for (count = 1; getItemHeight() * count < getHeight(); count += 2) {
                    first--;
                }
                if (scrollOffset != 0) {
                    if (scrollOffset > 0) {
                        first--;
                    }
                    count++;
                    first -= scrollOffset / getItemHeight();
                }
            }
            itemRange = new ItemRange(first, count);
        } else {
            itemRange = null;
        }
        // A view too small for visibleItems gives items of 0 px, so there is nothing to draw.
        if (itemRange == null) {
            return;
        }

        boolean needMeasure;
        if (itemContainer != null) {
            // The recycler gets the range and the old first index, and its result becomes the new
            // first index; a change means the container must be measured again.
            int newFirst = viewRecycler.recycleViews(itemContainer, firstVisibleItem, itemRange);
            needMeasure = (firstVisibleItem != newFirst);
            firstVisibleItem = newFirst;
        } else {
            createItemContainer();
            needMeasure = true;
        }

        // Update view
        if (!needMeasure) {
            // Also measure again unless the kept children already match the range in both start
            // and count.
            needMeasure = !(firstVisibleItem == itemRange.getStart() && itemContainer.getChildCount() == itemRange.getCount());
        }

        // If the range starts before the first child, views are prepended back to the range start,
        // stopping at the first that cannot be added; otherwise the first index jumps to the range
        // start.
        if (firstVisibleItem > itemRange.getStart() && firstVisibleItem <= itemRange.getEnd()) {
            for (int i = firstVisibleItem - 1; i >= itemRange.getStart() && addItemView(i, true); i--) {
                firstVisibleItem = i;
            }
        } else {
            firstVisibleItem = itemRange.getStart();
        }

        int firstPosition = firstVisibleItem;
        int childCount = itemContainer.getChildCount();

        // Remaining slots are appended; while the container is still empty, each failed add moves
        // the first index on by one.
        for (int i = childCount; i < itemRange.getCount(); i++) {
            if (!addItemView(firstVisibleItem + i, false) && itemContainer.getChildCount() == 0) {
                ++firstPosition;
            }
        }

        firstVisibleItem = firstPosition;

        // The view's own cross-axis size is passed as EXACTLY, and layout follows so new children
        // have positions before drawing.
        if (needMeasure) {
            if (horizontal) {
                measureContent(getHeight(), MeasureSpec.EXACTLY);
            } else {
                measureContent(getWidth(), MeasureSpec.EXACTLY);
            }
            layoutContent(getWidth(), getHeight());
        }

        canvas.save();

        if (horizontal) {
            int x = (currentItem - firstVisibleItem) * getItemWidth() + (getItemWidth() - getWidth()) / 2;
            canvas.translate(-x + scrollOffset, itemPadding);
        } else {
            // Centres currentItem, e.g. current 7, first 5, 100 px items and height 500 give y =
            // 200 - 200 = 0, and scrollOffset is then added.
            int y = (currentItem - firstVisibleItem) * getItemHeight() + (getItemHeight() - getHeight()) / 2;
            canvas.translate(itemPadding, -y + scrollOffset);
        }

        itemContainer.draw(canvas);

        canvas.restore();

        if (centerDrawable != null) {
            if (horizontal) {
                int center = getWidth() / 2;
                // The highlight spans 1.2 items around the middle, e.g. 100 px items give 50 * 1.2
                // = 60 px on each side.
                int offset = (int) (getItemWidth() / 2 * 1.2);
                centerDrawable.setBounds(center - offset, 0, center + offset, getHeight());
            } else {
                int center = getHeight() / 2;
                int offset = (int) (getItemHeight() / 2 * 1.2);
                centerDrawable.setBounds(0, center - offset, getWidth(), center + offset);
            }
            centerDrawable.draw(canvas);
        }

        int width = getWidth();
        int height = getHeight();

        if (horizontal) {
            // Each shadow covers one and a half items at its own end of the wheel and the full
            // cross-axis.
            width = (int) (getItemWidth() * 1.5);
        } else {
            height = (int) (getItemHeight() * 1.5);
        }

        if (topShadow != null) {
            topShadow.setBounds(0, 0, width, height);
            topShadow.draw(canvas);
        }

        if (bottomShadow != null) {
            bottomShadow.setBounds(getWidth() - width, getHeight() - height, getWidth(), getHeight());
            bottomShadow.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // This is a plain View, so the container is the only thing laid out.
        layoutContent(right - left, bottom - top);
    }

    /**
     * Fills the container with up to visibleItems views around currentItem, measures the
     * cross-axis from them, and sizes the scroll axis from the item size unless the parent fixes
     * it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width = widthSize;
        int height = heightSize;

        if (itemContainer != null) {
            // Every child is recycled first, through an empty range, so measuring starts from an
            // empty container.
            viewRecycler.recycleViews(itemContainer, firstVisibleItem, new ItemRange(0, 0));
        } else {
            createItemContainer();
        }

        int visibleItemsHalf = visibleItems / 2;
        // Items are added from the far end backwards at the front, leaving ascending order, e.g. 5
        // visible around item 3 adds 5, 4, 3, 2, 1; while item sizes are zero nothing is added.
        for (int i = currentItem + visibleItemsHalf; i >= currentItem - visibleItemsHalf; i--) {
            if (addItemView(i, true)) {
                firstVisibleItem = i;
            }
        }

        if (horizontal) {
            height = measureContent(heightSize, heightMode);
            if (widthMode != MeasureSpec.EXACTLY) {
                cachedItemWidth = getItemWidth();
                // The wheel length is visibleItems items less a fifth of one, e.g. 100 px items
                // and 5 visible give 500 - 20 = 480.
                width = Math.max(cachedItemWidth * visibleItems - cachedItemWidth * 10 / 50, getSuggestedMinimumWidth());

                if (widthMode == MeasureSpec.AT_MOST) {
                    width = Math.min(width, widthSize);
                }
            }
        } else {
            width = measureContent(widthSize, widthMode);
            if (heightMode == MeasureSpec.EXACTLY) {
                height = heightSize;
            } else {
                cachedItemHeight = getItemHeight();
                height = Math.max(cachedItemHeight * visibleItems - cachedItemHeight * 10 / 50, getSuggestedMinimumHeight());
                if (heightMode == MeasureSpec.AT_MOST) {
                    height = Math.min(height, heightSize);
                }
            }
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Without an adapter every event is consumed and ignored. A release on a neighbouring item
     * selects it with an animated scroll and returns early; a release within 30 px of the press
     * otherwise counts as a click. Events not returned early go to the scroller.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                if (scrollListener != null) {
                    scrollListener.onFling(downX, downY);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (scrollListener != null) {
                    scrollListener.onStart();
                }
                if (!locked) {
                    if (horizontal) {
                        int x = (int) event.getX();
                        int index = x - getWidth() / 2;
                        // The distance from the centre is rounded to whole items in either
                        // direction, e.g. height 500, 100 px items and y = 420 give 170, then (170
                        // + 50) / 100 = 2 items down.
                        index = index > 0 ? (index + getItemWidth() / 2) / getItemWidth() : (index - getItemWidth() / 2) / getItemWidth();
                        // Taps on the centre item or on an invalid index fall through to the click
                        // check.
                        if (index != 0 && isItemValid(currentItem + index)) {
                            setCurrentItem(currentItem + index, true);
                            return true;
                        }
                    } else {
                        int y = (int) event.getY();
                        int index = y - getHeight() / 2;
                        index = index > 0 ? (index + getItemHeight() / 2) / getItemHeight() : (index - getItemHeight() / 2) / getItemHeight();
                        if (index != 0 && isItemValid(currentItem + index)) {
                            setCurrentItem(currentItem + index, true);
                            return true;
                        }
                    }
                }
                // Movement of more than 30 px on either axis since the press counts as a drag, not
                // a click.
                if (Math.abs(event.getX() - downX) > 30 || Math.abs(event.getY() - downY) > 30) {
                    break;
                }

                // When a click listener is set, it replaces performClick.
                if (clickListener != null) {
                    clickListener.onFling(downX, downY);
                } else {
                    performClick();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Keep the parent from intercepting the drag
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    if (scrollListener != null) {
                        scrollListener.onEnd();
                    }
                }
                break;
        }

        return scroller.onTouch(event, horizontal);
    }

    public static long lastTouchDownTime;
}
