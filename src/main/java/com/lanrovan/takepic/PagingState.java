/*
 * Paging settings for the stat tab: page size 10, zero time range.
 */
package com.lanrovan.takepic;

final class PagingState {
	private StatTab owner;
	int pageSize;
	long startTime;
	long endTime;
	PagingState(StatTab parent) {
		owner = parent;
		pageSize = 10;
		startTime = endTime = 0L;
	}
}
