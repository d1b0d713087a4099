package com.lanrovan.takepic;

/**
 * Fixed tables of attribute ids, grouped by kind; final fixes the array references, not their
 * elements.
 */
public final class AttrIds {
	public static final int[] themeAttrs = {
		2130771975,
		2130771976,
		2130771977,
		2130771978,
		2130771979,
		2130771980,
		2130771981
	};

	public static final int[] androidAttrs = {
		16842901
	};

	public static final int[] iconAttrs = {
		2130771974
	};

	public static final int[] colorAttrs = {
		2130771968,
		2130771969,
		2130771970,
		2130771971,
		2130771972,
		2130771973
	};
}
