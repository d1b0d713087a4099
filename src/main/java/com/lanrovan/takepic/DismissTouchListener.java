/*
 * Dismisses any open popup of the InputOutgo form on each touch, passing false, and returns false
 * so the touched view still handles the event.
 */
package com.lanrovan.takepic;

import android.view.MotionEvent;
import android.view.View;

final class DismissTouchListener implements View.OnTouchListener {
    private InputOutgo outgo;

    DismissTouchListener(InputOutgo outgo) {
        this.outgo = outgo;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (outgo.popup != null)
            outgo.popup.dismiss(false);

        return false;
    }
}
