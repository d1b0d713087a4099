/*
 * Has one method with no arguments, result or declared exceptions.
 */
package com.lanrovan.takepic;

/**
 * Told to redraw from its source; MonthlyDetailTab calls it after each change of month.
 */
public interface Refreshable {
	void refresh();
}
