package com.lanrovan.data;

/**
 * DataEntity under the name its callers use; the static helpers are DataEntity's.
 */
public abstract class DataRecord extends DataEntity {

	protected DataRecord(String tableName) {
		super(tableName);
	}
}
