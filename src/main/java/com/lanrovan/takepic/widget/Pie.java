/*
 * Draws a pie chart from a list of Hashtables whose "TAG_FIRST" holds a numeric string and whose
 * "TAG_LABLE" holds a label. Slices wide enough carry a percentage label. A three-column legend of
 * color squares sits below, with the formatted total under the pie and two bitmaps. setData sums
 * the values into total and, above six entries, folds the tail into one "other" entry. On each
 * pass onDraw recomputes every pixel layout field before calling drawSlices and drawLegend, which
 * read those fields, and hasData decides whether either of them runs.
 */
package com.lanrovan.takepic.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.lanrovan.takepic.AppUtil;
import com.lanrovan.takepic.AttrIds;
import com.lanrovan.takepic.R;

import java.util.ArrayList;
import java.util.Hashtable;

public class Pie extends View {

	/**
	 * Six colors, matching the six entries setData can leave; longer lists passed straight to
	 * drawing would cycle through them.
	 */
	private static int[] PART_COLORS = {
		R.color.pie_part_1,
		R.color.pie_part_2,
		R.color.pie_part_3,
		R.color.pie_part_4,
		R.color.pie_part_5,
		R.color.pie_part_6,
	};
	
	private int legendItemHeight 	= 14;
	private int legendTextOffset 	= 5;
	private int centerTextSize 		= 30;
	
	private int columns 			= 3;
	private int rowCount;
	private int labelColumnWidth;
	private int labelTextSize;
	private float gap;
	private float textSize 			= 12.0f;
	private float contentHeight;
	private float lineBaseY;
	private float lineGap 			= 20.0f;
	private int legendMarginX 		= 10;
	private float legendLeft, legendTop, legendRight, legendBottom;
	
	private int viewWidth, topOffset;
	private Paint fillPaint, labelPaint;
	private int sampleTextWidth, sampleTextHeight;
	private ArrayList data;
	private double total;
	private Bitmap backgroundBitmap;
	private RectF pieBounds;
	private Context context;
	private int centerX, centerY, radius;

	public Pie(Context context, AttributeSet attrs) {		
		super(context, attrs);

		this.context = context;
		TypedArray a = this.context.obtainStyledAttributes(attrs, AttrIds.pieAttrs);
		textSize = a.getDimension(0, 12.0f);
		
        a.recycle();	
		
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setDither(true);
		fillPaint.setStrokeWidth(0);
		fillPaint.setStyle(Style.FILL);
		fillPaint.setStrokeJoin(Join.ROUND);
		fillPaint.setStrokeCap(Cap.ROUND);
		
		labelPaint = new Paint();
		labelPaint.setAntiAlias(true);
		labelPaint.setTextSize(textSize);
		labelPaint.setTextAlign(Align.CENTER);
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setColor(0xFFFFFFFF);
		
		Rect bounds = new Rect();
		// Only the first five characters are measured, leaving out the percent sign; drawSlices
		// uses the size to decide whether a label fits.
		labelPaint.getTextBounds("55.55%",0,5,bounds);			
		sampleTextWidth = bounds.right - bounds.left; 
		sampleTextHeight = bounds.bottom - bounds.top; 
	}
	
	private static int dpToPx(Context context, float dipValue)
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Rounds to the nearest pixel: 24dp at density 2.0 gives 48.5, which truncates to 48.
		return (int)(dipValue * dm.density + 0.5f);
	}
	
	// cuts the text to the character count that fits the width and appends "..."
	private static String ellipsize(String value, float widthPixel, float txtSize){		
		if (value == null){
			return "";
		}else if (value.length() * txtSize <= widthPixel) {
			return value;
		}
		
		int result;
		if (1 > value.length()){
			result = value.length();
		}else{
			// Searches for the largest prefix that fits while one more character would not. Width
			// 50 at size 12 stops at 4 characters, since 48 fits and 60 does not.
			int step = (value.substring(0, 1).length() * txtSize > widthPixel) ? -1 : 1;
			result = 1;
			if (1 < value.length()){
				while (!(value.substring(0, result).length() * txtSize <= widthPixel) 
						|| !(value.substring(0, result + 1).length() * txtSize > widthPixel)){
					result += step;
					if (result == value.length()){
						break;
					}
				}
			}
		}
	    // Keeps one character fewer than the prefix found before adding the dots, so the example
	    // above gives three characters plus "...".
	    return value.substring(0, result - 1) + "...";
	}
	
	@SuppressWarnings(value = { "unchecked" })
	private void drawSlices(final Canvas canvas, final int size){
		double start = 0.0;
		for (int i = 0; i < size; i ++){
			Hashtable item = (Hashtable) data.get(i);
			if(item == null){
				continue;
			}
			fillPaint.setColor(context.getResources().getColor(PART_COLORS[i % PART_COLORS.length]));
			double range = 0.0;
			// Every slice except the last gets value / total * 360; for values 1, 1 and 2 that is
			// 90, 90 and then the rest.
			if (i != size - 1){
				if (total != 0.0){
					range = Double.parseDouble((String)item.get("TAG_FIRST")) / total * 360;
				}
			}else{
				
				// The last slice takes whatever remains, so the sweeps always add up to exactly
				// 360 degrees.
				range = 360.0 - start;
			}
			canvas.drawArc(pieBounds, (float)start, (float)range, true, fillPaint);
			
			PointF pnt = null;
			// A slice covering the whole circle gets its label at centerX and half of centerY.
			if ((size == 1) || (range == 360.0)){
				pnt = new PointF(centerX, centerY / 2);
			}else{
				double end = start + range;
				double rangeSpan = end - start;
				int labelRadius = radius >> 1;
				// A label is drawn only when the slice spans at least 10 degrees and the radius
				// exceeds twice the larger sample text dimension.
				if ((rangeSpan >= 10) && (radius > (Math.max(sampleTextWidth, sampleTextHeight) << 1))){
					double vDeg = (start + end) * 0.5;
					if (rangeSpan < 30){
						// Slices under 30 degrees push the label from half the radius to three
						// quarters of it: radius 100 moves it from 50 to 75.
						labelRadius = (labelRadius >> 1) * 3;
					}
					
					double x, y;
					// Each quadrant branch works out to x = r·cos(mid) and y = r·sin(mid). drawArc
					// angles run clockwise from three o'clock and canvas y grows downward, so at
					// 45 degrees with r = 50 the label sits about 35 right of and 35 below the
					// center.
					if (vDeg <= 90){
						double rad = vDeg * 3.1415926 / 180;
						x =  labelRadius * Math.cos(rad);
						y = labelRadius * Math.sin(rad);
					}else if (vDeg <= 180){
						double rad = (180 - vDeg) * 3.1415926 / 180;
						x =  - labelRadius * Math.cos(rad);
						y = labelRadius * Math.sin(rad);
					}else if (vDeg <= 270){
						double rad = (270 - vDeg) * 3.1415926 / 180;
						x =  - labelRadius * Math.sin(rad);
						y = - labelRadius * Math.cos(rad);
					}else{
						double rad = (360 - vDeg) * 3.1415926 / 180;
						x =  labelRadius * Math.cos(rad);
						y = - labelRadius * Math.sin(rad);
					}
					pnt = new PointF((float)x + centerX, (float)y + centerY);
				}
			}
			if (pnt != null){
				String value;
				if (total != 0.0){
					// The percentage is value * 100 / total with two decimals; a zero total gives
					// the fixed "0.00%".
					value = AppUtil.formatAmount(100 * Double.parseDouble((String)item.get("TAG_FIRST")) / total, 2) + "%";
				}else{
					value = "0.00%";
				}
				canvas.drawText(value, 0, value.length(), pnt.x, pnt.y, labelPaint);
			}
			
			start += range;
		}
			
		return;
	}
	
	@SuppressWarnings(value = { "unchecked" })
	private void drawLegend(Canvas canvas, int size){
		for (int j = 0; j < rowCount; j ++){
			for (int k = 0; k < columns; k++){
				
				// Entry index is k + j * columns, so row 1, column 2 is entry 5; cells past the
				// last entry are skipped.
				if(k + j * columns > size - 1){
					continue;
				}
				Hashtable item = (Hashtable)data.get(k + j * columns);
				if(item == null){
					continue;
				}
				fillPaint.setColor(context.getResources().getColor(PART_COLORS[(k + j * columns) % PART_COLORS.length]));
				// The legend square's side equals gap. Columns step by labelColumnWidth + gap, and
				// rows by gap + legendItemHeight.
				legendLeft = legendMarginX + (labelColumnWidth + gap) * k;
				legendTop = lineBaseY + (gap + legendItemHeight) * j;
				legendRight = legendLeft + gap;
				legendBottom = legendTop + gap;
				canvas.drawRect(legendLeft, legendTop, legendRight, legendBottom, fillPaint);
				String value = (String)item.get("TAG_LABLE");

				Paint legendPaint = new Paint();
				legendPaint.setAntiAlias(true);
				legendPaint.setTextAlign(Align.LEFT);
				legendPaint.setTextSize(labelTextSize);
				legendPaint.setColor(0xFF326698);
				
				legendPaint.setShadowLayer(1.0f, 0.0f, 1.0f, 0xFFFFFFFF);
				// The label width is the column width less twice textSize. ellipsize estimates it
				// with textSize, while the label is drawn at labelTextSize.
				float legendLabelLen = labelColumnWidth - textSize * 2.0f;
				value = ellipsize(value, legendLabelLen, textSize);
				canvas.drawText(value, legendRight + legendTextOffset, legendTop + gap, legendPaint);
			}
		}
	}
	
	@SuppressWarnings(value = { "unchecked" })
	public final void setData(ArrayList list){
		// Resetting total stops repeated calls from adding up. The sum is taken before merging, so
		// it includes the entries folded into "other".
		total = 0.0;
		this.data = list;
		if (this.data != null){
			int size = this.data.size();
			for (int i = 0; i < size; i ++){
				total += Double.parseDouble((String)((Hashtable)this.data.get(i)).get("TAG_FIRST"));
			}
			
			// more than six parts: keep five and merge the rest into "other"
			if (6 < this.data.size()){
				int other = 0;
				int len = this.data.size();
				// Removes indices len-1 down to 5; with 8 entries that is 7, 6 and 5. Each value
				// is rounded to cents via round(100 * v) and summed, then formatAmountFromCents
				// turns the sum back into a string.
				for (int i = len; i > 5; i --){
					other = (int) (other + Math.round(100 * Double.parseDouble((String)((Hashtable)this.data.get(i - 1)).get("TAG_FIRST"))));
					this.data.remove(i - 1);
				}
				Hashtable val = new Hashtable();
				val.put("TAG_LABLE", getResources().getString(R.string.txtOther));
				val.put("TAG_FIRST", AppUtil.formatAmountFromCents(other, 2));
				
				this.data.add(val);
			}
		}
	}

	public final boolean hasData(){
		// A positive total is also required, so a list whose values are all zero draws neither
		// slices nor legend.
		return (this.data != null) && (this.data.size() > 0) && (this.total > 0);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.chart_piebg);
		
		this.viewWidth = getWidth();
		
		this.topOffset = dpToPx(getContext(), 24.0f);
		
		int viewHeight = Math.min(getWidth(),this.topOffset);
		
		// The pie diameter is the background bitmap width minus 4.
		int size = backgroundBitmap.getWidth() - 4;
		// No data gives no rows. This is ceiling division: 4 to 6 entries in 3 columns give 2
		// rows.
		this.rowCount = (data == null) ? 0 : (data.size() + (columns - 1)) / columns;
		this.gap = dpToPx(getContext(), 12.0f);
		this.legendMarginX = dpToPx(getContext(), 40.0f);
		this.legendItemHeight = dpToPx(getContext(), 14.0f);
		this.labelColumnWidth = dpToPx(getContext(), 84.0f);
		this.legendTextOffset = dpToPx(getContext(), 6.0f);
		this.centerTextSize = dpToPx(getContext(), 20.0f);
		this.lineGap = dpToPx(getContext(), 12.0f);
		// The legend starts above the bottom edge by two gaps, one item height and lineGap.
		this.lineBaseY = getHeight() - (this.gap * 2 + this.legendItemHeight * 1 + this.lineGap);
		labelTextSize = dpToPx(getContext(), 13.0f);
		// If the leftover height is less than 1.5 times centerTextSize, topOffset becomes half the
		// leftover, floored at 0. For example, height 400, content 380 and text 20 give a leftover
		// of 20, which is under 30, so topOffset becomes 10.
		contentHeight = this.gap * 2 + size + (this.topOffset * 2+ this.legendItemHeight * 1) + lineGap;
		if ((getHeight() - contentHeight) < (centerTextSize + centerTextSize / 2)){
			this.topOffset = (int)(getHeight() - contentHeight) / 2;
			this.topOffset = Math.max(this.topOffset,0);
		}
		
		// Centers the pie horizontally. The pie is the background width minus 4 and starts 2 below
		// topOffset, so it sits 2 pixels inside the background bitmap.
		int dx = (viewWidth - size) >> 1;
		int dy = topOffset + 2;
		pieBounds = new RectF(dx, dy, dx + size, dy + size);
		radius = size >> 1;
		centerX = dx + radius;
		centerY = dy + radius;
		
		if (hasData()){
			int count = data.size();
			drawSlices(canvas,count);
			drawLegend(canvas,count);
		}
		
		String strTotal;
		
		Paint totalPaint = new Paint();
		totalPaint.setAntiAlias(true);
		totalPaint.setTextSize(centerTextSize);
		totalPaint.setColor(0xFF2B5F86);
		totalPaint.setTextAlign(Align.LEFT);
		totalPaint.setShadowLayer(1.0f, 0.0f, 1.0f, 0xFFFFFFFF);

		Typeface face = Typeface.createFromAsset(getContext().getAssets(), "font/wacaittf.ttf");
		totalPaint.setTypeface(face);
		strTotal = AppUtil.formatAmount(total,2);
 		float txtLen = totalPaint.measureText(strTotal);
 		
	 	float halfSpare = Math.max((getHeight() - contentHeight) / 2.0f, 0);
		// The total's baseline sits below the pie by one centerTextSize plus half of any spare
		// height.
		canvas.drawText(strTotal, (getWidth() - txtLen) / 2.0f, pieBounds.bottom + centerTextSize + halfSpare, totalPaint);
		Bitmap line = BitmapFactory.decodeResource(context.getResources(), R.drawable.pie_line);
		canvas.drawBitmap(line, 0, lineBaseY - lineGap, fillPaint);
		
		int deltaX = (viewWidth - backgroundBitmap.getWidth()) >> 1;
		int deltaY = this.topOffset;
		RectF dst = new RectF(deltaX, deltaY, deltaX + backgroundBitmap.getWidth(), deltaY + backgroundBitmap.getHeight());
		
		// The background is drawn last, at topOffset and centered, so it lies on top of the slices
		// and labels.
		canvas.drawBitmap(backgroundBitmap, null, dst, fillPaint);
	}
}
