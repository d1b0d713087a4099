/*
 * Keeps a counter label in step with a text field. onTextChanged compares the current length with
 * maxLength and shows the characters left in blue, or the overflow in red with the label disabled.
 * isWithinLimit reuses the length saved by the last onTextChanged, so it reads 0 until the first
 * edit. When the limit is passed it shows a toast and returns false.
 */
package com.lanrovan.takepic;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

public final class InputLengthWatcher implements TextWatcher {
    private TextView counterView;

    private Context context;
    private int inputLength;
    private int maxLength;

    InputLengthWatcher(Context context, TextView textView, int maxLength) {
        this.context = context;
        this.counterView = textView;
        this.maxLength = maxLength;

        // Before any typing, the label shows the full maxLength as still available.
        this.counterView.setText(this.context.getResources().getString(R.string.weiboCharacterCanInput, maxLength));
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        inputLength = s.length();
        // With maxLength 140 and 145 characters typed, newCount is -5 and the label shows 5 over
        // the limit.
        int newCount = maxLength - inputLength;
        if (newCount < 0) {
            counterView.setText(this.context.getResources().getString(R.string.weiboInputTextExceedCount, -newCount));
            counterView.setTextColor(this.context.getResources().getColor(R.color.text_color_red));
            counterView.setEnabled(false);
        } else {
            counterView.setText(this.context.getResources().getString(R.string.weiboCharacterCanInput, newCount));
            counterView.setTextColor(this.context.getResources().getColor(R.color.text_color_cambridge_blue));
            counterView.setEnabled(true);
        }
    }

    public boolean isWithinLimit() {
        if (maxLength - inputLength < 0) {
            AppUtil.playAnimationByResId(context, null, 0, null, R.string.txtCountOutBound);
            return false;
        } else
            return true;
    }
}
