package com.lanrovan.takepic.widget;

public interface OnStartListener
{
    void onStart();
}
