/*
 * Supplies a wheel with its item count, item and empty views, and starting item.
 */
package com.lanrovan.takepic.widget;

import android.view.View;

public interface WheelViewAdapter
{
    int getItemsCount();

    View getEmptyItem(View cachedView);

    View getItem(int index, View cachedView);

    int getInitialItem();
}
