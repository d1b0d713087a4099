package com.lanrovan.takepic.widget;

/**
 * Wheel lifecycle hooks: idle, scroll start and end, selection, and data change.
 */
public interface WheelStateListener
{
    void onIdle();

    void onScrollStart();

    void onScrollEnd();

    void onItemSelected();

    void onDataChanged();
}
