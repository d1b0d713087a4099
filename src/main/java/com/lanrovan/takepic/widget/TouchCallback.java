/*
 * Five callbacks without arguments, so implementers keep any swipe state themselves.
 */
package com.lanrovan.takepic.widget;

/**
 * Sideways swipe hooks: hint shown, updated and hidden, and a swipe left or right.
 */
public interface TouchCallback
{
    void showSwipeHint();

    void updateSwipeHint();

    void hideSwipeHint();

    void onSwipeLeft();

    void onSwipeRight();
}
