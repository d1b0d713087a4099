/*
 * Opens InputMainType for a result with request code 21 whenever the bound button becomes checked;
 * unchecking does nothing. The adapter's context is cast to Activity, so it must be one.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;

final class PieTypeCheckListener implements CompoundButton.OnCheckedChangeListener {
    private MainTypeAdapter owner;

    PieTypeCheckListener(MainTypeAdapter mainTypeAdapter) {
        this.owner = mainTypeAdapter;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            ((Activity) this.owner.context).startActivityForResult(new Intent(this.owner.context, InputMainType.class), 21);
        }
    }
}
