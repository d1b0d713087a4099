/*
 * A single callback with no arguments; the caller decides when to fire it.
 */
package com.lanrovan.takepic.widget;

public interface OnLoadMoreListener
{
    void onLoadMore();
}
