/*
 * Takes no arguments and returns nothing; the refresh runs in the listener.
 */
package com.lanrovan.takepic.widget;

/**
 * Called once when a pull past the header releases into a refresh.
 */
public interface OnRefreshListener
{
    void onRefresh();
}
