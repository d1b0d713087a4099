package com.lanrovan.takepic;

import java.util.ArrayList;

final class SyncState {
	private MonthlyDetailTab owner;
	String key;
	long timestamp;
	long version;
	long count;
	ArrayList items;

	/**
	 * Starts empty: a blank key, zero counters and no item list yet.
	 */
	SyncState(MonthlyDetailTab owner) {
		this.owner = owner;
		key = "";
		timestamp = version = count = 0L;
		items = null;
	}
}
