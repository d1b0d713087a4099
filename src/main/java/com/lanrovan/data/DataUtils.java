/*
 * Gives the data package DataEntity's static helpers through a private constructor that passes a
 * null table name.
 */
package com.lanrovan.data;

/**
 * Holds DataEntity's static helpers and latestId; it has no instances.
 */
abstract class DataUtils extends DataEntity {

	private DataUtils() {
		super(null);
	}

	// The id of the row just inserted into the table.
	static int latestId(String tableName) {
		return maxId(tableName);
	}
}
