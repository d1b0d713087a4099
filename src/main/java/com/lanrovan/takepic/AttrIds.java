package com.lanrovan.takepic;

/**
 * Fixed tables of attribute ids, one for each custom view that reads attributes; final fixes the
 * array references, not their elements.
 */
public final class AttrIds {
	public static final int[] circleFlowIndicatorAttrs = {
		R.attr.activeColor,
		R.attr.inactiveColor,
		R.attr.radius,
		R.attr.centered,
		R.attr.fadeOut,
		R.attr.inactiveType,
		R.attr.activeType
	};

	public static final int[] pieAttrs = {
		android.R.attr.textSize
	};

	public static final int[] pickerYearMonthDayAttrs = {
		R.attr.showDay
	};

	public static final int[] wheelViewAttrs = {
		R.attr.visibleItems,
		R.attr.centerDrawable,
		R.attr.itemPadding,
		R.attr.cyclic,
		R.attr.horizontal,
		R.attr.itemGapDp
	};
}
