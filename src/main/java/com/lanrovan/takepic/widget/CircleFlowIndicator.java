/*
 * Draws a row of evenly spaced dots, up to 20, and draws the current position over them with a
 * second paint. It takes the count and position from a WheelView through scroll and attach
 * callbacks, or from setCount and setCurrentIndex. Colors, fill styles, radius and autoFlow come
 * from styled attributes. Whenever autoFlow is positive, each of those four entry points starts a
 * CircleFlowAnimationTask or resets the one that is running. onMeasure derives the width from the
 * count and radius unless the spec is exact.
 */
package com.lanrovan.takepic.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

import com.lanrovan.takepic.AttrIds;

public class CircleFlowIndicator extends View implements AnimationListener, OnWheelScrollListener {
	
	private WheelView wheelView;
	private CircleFlowAnimationTask flowTask;

	Animation animation;
	
	private float dotRadius 			= 4f;
	/**
	 * Read from attributes; restartFlow does nothing unless this is greater than 0.
	 */
	int autoFlow 						= 0;
	
	private final Paint normalPaint 	= new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint selectedPaint 	= new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * Defaults to the view itself, whose three animation callbacks are empty.
	 */
	public AnimationListener animationListener = this;
	
	private int count 			= 3;
	private int currentIndex 	= 0;
	
	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
    	final TypedArray ta = context.obtainStyledAttributes(attrs, AttrIds.circleFlowIndicatorAttrs);
    	
    	int defaultFillColor = ta.getColor(0, 0xFFFFFFFF);
    	int defaultOutlineColor = ta.getColor(1, 0xFF8F8F8F);
    	
    	int selectedStyle 	= 	ta.getInt(6, 1);
    	int deselectedStyle =	ta.getInt(5, 0);
    	
    	dotRadius 			= 	ta.getDimension(2, 3.0f);
    	autoFlow 			= 	ta.getInt(4, 0);

        // Selected dots are stroked for 0; 1 or any other value fills them.
        switch(selectedStyle) {
            default:
            case 1:
                selectedPaint.setStyle(Style.FILL);
                break;
            case 0:
                selectedPaint.setStyle(Style.STROKE);
                break;
        }
        
        // The reverse default applies to unselected dots: 1 fills them, while 0 or any other value
        // strokes them.
        switch(deselectedStyle) {
            case 1:
                normalPaint.setStyle(Style.FILL);
                break;
            default:
            case 0:
                normalPaint.setStyle(Style.STROKE);
                break;
        }

		// The outline color goes to the normal dots and the fill color to the selected dot.
		normalPaint.setColor(defaultOutlineColor);
        selectedPaint.setColor(defaultFillColor);
        
        if(wheelView != null){
        	this.currentIndex = wheelView.getInitialItem();
        }
	}
	
	private void restartFlow(){
		if (autoFlow > 0){
			// A new task starts when there is none or the last one has stopped running; a task
			// still running is reset rather than duplicated.
			if ((flowTask == null) || !flowTask.running){
				flowTask = new CircleFlowAnimationTask(this);
				flowTask.execute();
			} else {
				flowTask.reset();
			}
		}
	}

	@Override
	public final void onScroll(int currentItem) {
		setVisibility(View.VISIBLE);
		
		restartFlow();
		
		this.currentIndex = currentItem;
        invalidate();
	}

	@Override
	public final void onWheelAttached(WheelView wheelView) {
		restartFlow();
		
		this.wheelView = wheelView;
        invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {		
		super.onDraw(canvas);
		if(wheelView != null){
			// While a wheel is attached, its item count replaces any value given through setCount
			// on every draw.
			count = wheelView.getItemsCount();
		}
		// Centers are five radii apart: one diameter plus a three-radius gap. At radius 4 with no
		// padding, the centers fall at 4, 24 and 44.
		float dotSpacing = (dotRadius * 2) + (dotRadius * 3);
		float firstCenterX = 0;
		
        int paddingLeft = getPaddingLeft();
        
        // With zero or one item, nothing is drawn.
        if (count > 1){
        	firstCenterX = paddingLeft + dotRadius;
        	
			for (int i = 0; i < (Math.min(count,20)); i++) {
				float centerX = (i * dotSpacing) + firstCenterX;
				
				canvas.drawCircle(centerX, getPaddingTop() + dotRadius, dotRadius, normalPaint);
			}
			
			float centralX = getPaddingLeft() + dotRadius;
			
			// The index is clamped to 19 to match the 20-dot cap. The selected dot is drawn after
			// the row so it covers the normal dot.
			float selectedCenterX = (Math.min(currentIndex, 19) * dotSpacing) + centralX;
			canvas.drawCircle(selectedCenterX, getPaddingTop() + dotRadius, dotRadius, selectedPaint);
        }
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float diameter = 2 * dotRadius;
		float gapWidth = 3 * dotRadius;
		
	    int width;
	    int height;
	    
	    int desiredWidth = 1;
	    
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
	    if (modeWidth == MeasureSpec.EXACTLY) {
	      width = sizeWidth;
	    } else {
	      if(wheelView != null){
	      	count = wheelView.getItemsCount();
	      }
	      // Padding plus count diameters plus (count-1) gaps plus 1. At radius 4, count 3 and no
	      // padding: 24 + 24 + 1 = 49.
	      desiredWidth = (int) (getPaddingLeft() + getPaddingRight() +
	      			(count * diameter) + (count - 1) * gapWidth + 1);
	    	
	      if (modeWidth == MeasureSpec.AT_MOST){
		      width = Math.min(desiredWidth, sizeWidth);
	      }else{
	    	  width = desiredWidth;
	      }
	    }
	    
		int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
	    // An EXACTLY height keeps the spec size. Otherwise the height is padding plus one diameter
	    // plus 1, capped by the spec under AT_MOST.
	    height = sizeHeight;
	    if (modeHeight == MeasureSpec.EXACTLY) {
	    } else {
	        int desiredHeight = (int) (getPaddingTop() + getPaddingBottom() + diameter + 1);
	        
	        if (modeHeight == MeasureSpec.AT_MOST){
		      height = Math.min(desiredHeight, sizeHeight);
		    }else{
		    	height = desiredHeight;
		    }
	    }
	    setMeasuredDimension(width, height);
	}

	@Override
	public void onAnimationEnd(Animation animation) {

	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}
	
    public final void setCount(int count) {
    	restartFlow();
    	
        this.count = count;
        invalidate();
    }

    
    public final void setCurrentIndex(int currentIndex) {
    	restartFlow();
    	
        this.currentIndex = currentIndex;
        invalidate();
    }
}
