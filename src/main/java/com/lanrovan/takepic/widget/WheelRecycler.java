/*
 * Pools item views that scroll out of a wheel's layout and keeps real items apart from empty
 * padding slots so each kind is reused for its own kind. recycleViews moves off-range children
 * into the pools. getItem and getEmptyItem hand them back first in, first out, or return null when
 * a pool is empty. Both lists are created on first use, and clearViews empties them.
 */
package com.lanrovan.takepic.widget;

import android.view.View;
import android.widget.LinearLayout;

import java.util.LinkedList;
import java.util.List;

public final class WheelRecycler
{
    private WheelView wheel;
    private List items;
    private List emptyItems;

    public WheelRecycler(WheelView wheel)
    {
        this.wheel = wheel;
    }

    private static View pollView(List list)
    {
        View view = null;

        if (list != null && list.size() > 0)
        {
            view = (View)list.get(0);
            list.remove(0);
        }

        return view;
    }

    private static List pushView(View view, List list)
    {
        if (list == null)
        {
            list = new LinkedList();
        }

        list.add(view);
        return list;
    }

    /**
     * Walks the children, giving each the item index firstItemIndex plus its original position. A
     * removed child does not advance i, because the next child shifts into that slot. Example:
     * first index 5, four children, shown range 6..7: item 5 is removed at i 0 and first becomes
     * 6, items 6 and 7 stay, item 8 is removed at i 2, and 6 is returned.
     */
    public final int recycleViews(LinearLayout itemsLayout, int firstItemIndex, ItemRange shownItems)
    {
        int index = firstItemIndex;
        int i = 0;
        int newFirstIndex = firstItemIndex;

        while (i < itemsLayout.getChildCount())
        {
            int itemIndex = index++;
            if (!(itemIndex >= shownItems.getStart() && itemIndex <= shownItems.getEnd()))
            {
                View view = itemsLayout.getChildAt(i);
                final int count = this.wheel.getAdapter().getItemsCount();
                // Views for real items, or any view on a cyclic wheel, go to items. Views for
                // out-of-range positions go to emptyItems.
                if ((itemIndex >= 0 && itemIndex < count) || this.wheel.cyclic)
                {
                    this.items = pushView(view, this.items);
                }
                else
                {
                    this.emptyItems = pushView(view, this.emptyItems);
                }
                itemsLayout.removeViewAt(i);
                // Only removals at the front move the first index; a removal after the first kept
                // child does not.
                if (i == 0)
                    ++newFirstIndex;
            }
            else
            {
                i++;
            }
        }

        return newFirstIndex;
    }

    public final View getItem()
    {
        return pollView(this.items);
    }

    public final View getEmptyItem()
    {
        return pollView(this.emptyItems);
    }

    public final void clearViews()
    {
        if (this.items != null)
        {
            this.items.clear();
        }

        if (this.emptyItems != null)
        {
            this.emptyItems.clear();
        }
    }
}
