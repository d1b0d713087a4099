package com.lanrovan.data;

/**
 * DataEntity's static helpers under the name PaybackRecord uses.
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
