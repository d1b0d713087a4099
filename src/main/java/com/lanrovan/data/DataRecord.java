/*
 * Passes a record's table name to DataEntity and adds nothing else.
 */
package com.lanrovan.data;

/**
 * Base class for a record of one table; its static helpers are DataEntity's.
 */
public abstract class DataRecord extends DataEntity {

	protected DataRecord(String tableName) {
		super(tableName);
	}
}
