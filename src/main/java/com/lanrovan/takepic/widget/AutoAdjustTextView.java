/*
 * Shrinks a TextView's text size until the whole text fits the width on one line, but never below
 * a minimum from a dimension resource. It refits when the width changes or the text changes. The
 * width allowed excludes compound padding and the shadow recorded through setShadowLayer.
 */
package com.lanrovan.takepic.widget;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanrovan.takepic.R;

public class AutoAdjustTextView extends TextView {

	private TextPaint measurePaint;
	private Resources resources = getContext().getResources();
	private float minTextSize = resources.getDimension(R.dimen.TextView_MinSize);
	/**
	 * Pixel size captured at construction; every fit starts from it, so shorter text can grow back
	 * to this size.
	 */
	private float originalTextSize = getTextSize();
	private float shadowRadius, shadowDx;
	
	public AutoAdjustTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void fitTextToWidth(String text, int textWidth){
		if ((textWidth <= 0) || (text == null) || (text.length() <= 0)){
			return;
		}
		if (originalTextSize <= minTextSize){
			return;
		}
		
		if (measurePaint == null){
			measurePaint = new TextPaint(getPaint());
		}
		int remainingWidth = textWidth - getCompoundPaddingLeft() - getCompoundPaddingRight();
		
		if (isPaddingOffsetRequired()){
			// The shadow radius plus its x offset is removed from both sides.
			remainingWidth -= (shadowRadius + shadowDx) * 2;
		}
		
		// shrink one pixel at a time until the text fits or the minimum size is passed
		float amount;
		// Example: original 30px and minimum 20px. If 26px is the first size that fits, the loop
		// stops at 26. If nothing fits, the loop ends at 19, one step below the last size tried.
		for (amount = originalTextSize; amount >= minTextSize;  amount--){
			measurePaint.setTextSize(amount);
			if (measurePaint.measureText(text) <= remainingWidth){
				break;
			}
		}
		// setTextSize(float) takes sp, so pixels are divided by scaledDensity: 26px at 2.0 gives
		// 13sp.
		setTextSize(amount / resources.getDisplayMetrics().scaledDensity);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Only a change of width triggers a refit; a change of height alone does not.
		if (w != oldw){
			fitTextToWidth(getText().toString(), w);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore,
			int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		
		fitTextToWidth(text.toString(), getWidth());
	}

	@Override
	public void setShadowLayer(float radius, float dx, float dy, int color) {
		super.setShadowLayer(radius, dx, dy, color);
		
		this.shadowRadius = radius;
		this.shadowDx = dx;
	}
	
	
}
