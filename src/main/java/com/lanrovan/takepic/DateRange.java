/*
 * A start and end date as numbers, both zero until assigned.
 */
package com.lanrovan.takepic;

final class DateRange {
	public long startYmd, endYmd;

	public DateRange() {
		startYmd = 0;
		endYmd = 0;
	}
}
