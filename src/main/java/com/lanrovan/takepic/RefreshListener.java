/*
 * Single callback with no arguments, named onRefresh.
 */
package com.lanrovan.takepic;

public interface RefreshListener {
	void onRefresh();
}
