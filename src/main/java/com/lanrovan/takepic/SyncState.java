package com.lanrovan.takepic;

import java.util.ArrayList;

final class SyncState {
	private MonthlyDetailTab owner;
	String name;
	long ymd;
	long money;
	long id;
	ArrayList attachments;

	/**
	 * Starts empty: a blank name, zero numbers and no attachment list yet.
	 */
	SyncState(MonthlyDetailTab owner) {
		this.owner = owner;
		name = "";
		ymd = money = id = 0L;
		attachments = null;
	}
}
