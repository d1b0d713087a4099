/*
 * On click, opens the InputTradeTarget screen for a result with request code 24; the popup's
 * context must be an Activity, or the cast throws.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class OpenTradeTargetListener implements View.OnClickListener {
    private ChooseTargetPopup owner;

    OpenTradeTargetListener(ChooseTargetPopup owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(owner.context, InputTradeTarget.class);
        ((Activity) owner.context).startActivityForResult(intent, 24);
    }
}
