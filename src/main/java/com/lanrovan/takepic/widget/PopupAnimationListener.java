/*
 * Reports onShown to the popup's callback when the entry animation ends; start and repeat need no
 * action.
 */
package com.lanrovan.takepic.widget;

import android.view.animation.Animation;

final class PopupAnimationListener implements Animation.AnimationListener
{
    private DateTimePopup popup;

    PopupAnimationListener(DateTimePopup popup)
    {
        this.popup = popup;
    }

    @Override
    public final void onAnimationStart(Animation animation)
    {
        ;
    }

    @Override
    public final void onAnimationEnd(Animation animation)
    {
        // The callback is read at animation end, so a callback set after create still gets
        // onShown.
        if (null != this.popup.callback)
        {
            this.popup.callback.onShown();
        }
    }

    @Override
    public final void onAnimationRepeat(Animation animation)
    {
        ;
    }

}
