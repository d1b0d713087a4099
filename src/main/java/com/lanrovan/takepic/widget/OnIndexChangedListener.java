package com.lanrovan.takepic.widget;

/**
 * Callback receiving the newly selected index.
 */
public interface OnIndexChangedListener
{
    void onIndexChanged(int selectedIndex);
}
