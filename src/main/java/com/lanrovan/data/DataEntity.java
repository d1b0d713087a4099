package com.lanrovan.data;

import android.database.Cursor;
import android.util.Log;

import com.lanrovan.FrameManager;

/**
 * [数据基础抽象类]
 */

public abstract class DataEntity {

	private long recordId;
	private String tableName;

	protected DataEntity(String tableName) {
		super();
		this.tableName = tableName;
	}

	public void delete() {
		Log.e("LanrovanData", "Abstract Class not support delete!");
	}

	abstract public void save();

	//  缓存字符串方面处理
    private static int trimTrailingZeros(StringBuffer sb, int decimal, boolean forceTrim) {
    	// Returns how many leading chars of sb to keep. sb is cut to decimal places when decimal >
    	// 0, but trimmed zeros are only dropped from the returned length, so callers take
    	// substring(0, length). With forceTrim, "12.50" gives 4 ("12.5") and "12.00" gives 2
    	// ("12").
    	int length = 0;
    	if (sb == null) {
    		return length;
    	}
    	int pos = sb.indexOf(".");
    	if (pos >= 0) {
    		//	保留小数点后decimal位
    		if (decimal > 0) {
    			// Rounding can leave fewer digits after the point (0.995 gives "1.0"): pad them.
    			while (sb.length() < pos + decimal + 1) {
    				sb.append('0');
    			}
    			sb.delete(pos + decimal + 1, sb.length());
    		}
    		int cnt = 0;
    		length = sb.length();
    		int end = length - 1;
    		// Strip trailing zeros, then at most the decimal point itself
    		while (forceTrim && end >= pos) {
    			char ch = sb.charAt(end);
    			if (ch == '0') {
    				end--;
    				cnt++;
    				continue;
    			}
    			if (ch == '.') {
    				cnt++;
    			}
    			break;
    		}
    		length -= cnt;
    	}
    	else {
    		length = sb.length();
    	}
    	return length;
    }

	/**
	 * Delete the record with specified id.
	 * 
	 * @param tableName
	 *            name of target table
	 * @param id
	 *            value of the id
	 */
	public static void deleteById(String tableName, long id) {
		// Ids below 1 and empty table names do nothing. The table name is spliced in unquoted, so
		// it must be a fixed table name.
		if (tableName != null && tableName.length() > 0 && id > 0) {
			StringBuffer sb = new StringBuffer("DELETE FROM ");
			sb.append(tableName);
			sb.append(" WHERE id = ");
			sb.append(id);

			FrameManager.getInstance().getDatabase().execSQL(sb.toString());
		}
	}

	/**
	 * Get maximum record id in the table.
	 * 
	 * @param tableName
	 *            name of target table
	 * @return Max value of column 'id'
	 */
	public static int maxId(String tableName) {
		// -1 only for an empty table name. max() over an empty table still yields one row, holding
		// NULL. The cast to int cuts ids above the int range.
		int result = -1;
		if (tableName != null && tableName.length() > 0) {
			StringBuffer sb = new StringBuffer("select max(id) from ");
			sb.append(tableName);

			Cursor curMax = null;
			try {
				curMax = FrameManager.getInstance().getDatabase().rawQuery(sb.toString(),
						null);
				if (curMax != null && curMax.moveToNext()) {
					result = (int) curMax.getLong(0);
				}
			} finally {
				if (curMax != null) {
					curMax.close();
				}
			}
		}
		return result;
	}

	/**
	 * Check if the specified id exists in the table.
	 * 
	 * @param tableName
	 *            name of the target table
	 * @param id
	 *            value of the id
	 * @return True if exists
	 */
	public static boolean existsById(String tableName, long id) {
		boolean result = false;
		if (id > 0 && tableName != null && tableName.length() > 0) {
			Cursor cursor = null;
			try {
				StringBuffer sbSQL = new StringBuffer("select * from ");
				sbSQL.append(tableName);
				sbSQL.append(" where id = ");

				sbSQL.append(id);

				cursor = FrameManager.getInstance().getDatabase().rawQuery(sbSQL.toString(), null);

				// Any matching row counts as existing.
				if (cursor != null && cursor.getCount() > 0) {
					result = true;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return result;
	}

	/**
	 * 
	 * @param tableName
	 *            name of the target table
	 * @return string value of the first enabled record
	 */
	private static String queryFirstString(String tableName, String fieldName) {
		// Returns "" on empty arguments or when no enabled row exists. The table needs enable and
		// orderno columns, and the lowest orderno wins.
		String result = "";
		if (tableName != null && tableName.length() > 0 && fieldName != null && fieldName.length() > 0) {

			StringBuffer sbSQL = new StringBuffer("select ");
			sbSQL.append(fieldName);
			sbSQL.append(" from ");
			sbSQL.append(tableName);
			sbSQL.append(" where enable = 1 order by orderno ASC");

			Cursor cursor = null;
			try {
				if ((cursor = FrameManager.getInstance()
						.getDatabase().rawQuery(
								sbSQL.toString(),
								null)) != null && cursor.moveToFirst()) {
					result = cursor.getString(cursor
							.getColumnIndexOrThrow(fieldName));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return result;
	}

	/**
	 * 
	 * @param tableName
	 *            name of the target table
	 * @return id of the first enabled record
	 */
	public static long queryFirstId(String tableName) {
		String result = queryFirstString(tableName, "id");
		// 0 means no enabled record. A non-numeric id makes parseLong throw.
		if (result != null && result.length() != 0) {
			return Long.parseLong(result);
		} else {
			return 0;
		}
	}

	/**
	 * Query string from table
	 * 
	 * @param tableName
	 *            name of the target table
	 * @param fieldName
	 *            name of the table field
	 * @param id
	 *            id of the record
	 * @return string value of the field
	 */
	public static String queryStringById(String tableName, String fieldName, int id) {
		String result = "";
		if (tableName != null && tableName.length() > 0 && fieldName != null && fieldName.length() > 0 && id > 0) {
			StringBuffer sbSQL = new StringBuffer("select ");
			sbSQL.append(fieldName);
			sbSQL.append(" from ");
			sbSQL.append(tableName);
			sbSQL.append(" where id = ");
			sbSQL.append(id);

			Cursor cursor = null;
			try {
				if ((cursor = FrameManager.getInstance()
						.getDatabase().rawQuery(
								sbSQL.toString(),
								null)) != null && cursor.moveToFirst()) {
					result = cursor.getString(cursor
							.getColumnIndexOrThrow(fieldName));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return result;
	}

	/**
	 * Query long value of uuid through local table.
	 * 
	 * @param tableName
	 *            name of the target table
	 * @param idName
	 *            name of key column
	 * @param uuid
	 *            id of the record
	 * @return long value of column idName of the record specified by uuid
	 */
	public static long queryLongByUuid(String tableName, String idName, String uuid, long defaultValue) {
		// defaultValue is returned on empty arguments or when no row has the uuid. The uuid is
		// escaped because it sits inside a quoted literal.
		long result = defaultValue;
		if (tableName != null && tableName.length() > 0 && idName != null && idName.length() > 0 && uuid != null && uuid.length() > 0) {
			StringBuffer sb = new StringBuffer("select ");
			sb.append(idName);
			sb.append(" from ");
			sb.append(tableName);
			sb.append(" where uuid = '");
			sb.append(escapeSql(uuid));
			sb.append('\'');

			Cursor curID = null;
			try {
				curID = FrameManager.getInstance().getDatabase().rawQuery(sb.toString(),
						null);
				if (curID != null && curID.moveToFirst()) {
					result = curID.getLong(curID.getColumnIndexOrThrow(idName));
				}
			} finally {
				if (curID != null) {
					curID.close();
				}
			}
		}
		return result;
	}

	public final long getRecordId() {
		return recordId;
	}

	public final void setRecordId(long recordId) {
		this.recordId = recordId;
	}

	public final String getTableName() {
		return tableName;
	}

	/**
	 * Convert double value to long value as cents.
	 * 
	 * @param dbl
	 *            double value to be converted
	 * @return long value of input double value
	 */
	public static long toCents(double dbl) {
		// The cast truncates toward zero, so adding or subtracting 0.5 by sign rounds halves away
		// from zero: 0.125 gives 13, and -0.125 gives -13.
		return (dbl >= 0) ? ((long) (dbl * 100 + 0.5))
				: ((long) (dbl * 100 - 0.5));
	}

	/**
	 * Convert long value of cents to double value as Yuan.
	 * 
	 * @param cents
	 *            long value to be converted
	 * @return double value of input long value
	 */
	public static double toAmount(long cents) {
		// Goes through the two-decimal string, so 12345 gives 123.45.
		return Double.valueOf(formatCents(cents));
	}

	// Format a value in cents as a string with two decimal places.
	public static String formatCents(long cents) {
		String result = "0.00";
		boolean bNegative = false;
		if (cents < 0) {
			bNegative = true;
			cents = -1 * cents;
		}
		StringBuffer sb = new StringBuffer(20);
		sb.append(cents);
		int len = sb.length();
		// Pads to at least three digits so a digit stays before the point: 5 becomes "005", then
		// "0.05", and -7 ends as "-0.07".
		for (int i = 3 - len; i > 0 && len <= 2; i--) {
			sb.insert(0, "0");
		}

		sb.insert(sb.length() - 2, ".");

		if (bNegative) {
			sb.insert(0, "-");
		}

		// forceTrim is false, so both decimals stay: 100 gives "1.00".
		int length = trimTrailingZeros(sb, 2, false);
		result = sb.substring(0, length);
		return result;
	}

	/**
	 * Format a double value to string by specified length of decimal part.
	 * 
	 * @param dbl
	 *            the double value to format
	 * @param decimal
	 *            length of decimal part, zero or negative means no truncation
	 * @return the formatted string
	 */
	public static String formatDouble(double dbl, int decimal) {
		String zero = "0.00";
		String result = zero;
		// Zero returns "0.00" whatever decimal is.
		if (dbl != 0) {
			boolean bNegative = false;
			if (dbl < 0) {
				dbl = -1.0 * dbl;
				bNegative = true;
			}
			int eIndex = 0;
			int dotPos = -1;
			int exponent = 0;
			int nLoop = 0;
			String dblString = null;
			
			if (decimal > 0) {
				// Adding half a unit of the last kept digit before truncating rounds the magnitude
				// half up. For example, 3.14159 with decimal 2 becomes about 3.14659 and is kept
				// as "3.14". A decimal of 0 or below neither rounds nor truncates.
				dbl = dbl + 0.5 * Math.pow(.1, decimal);
			}
			StringBuffer sb = new StringBuffer(64);
			sb.append(dbl);
			
			// Double.toString uses E notation for large and tiny magnitudes, so the digits are
			// rebuilt in plain form.
			if ((eIndex = sb.indexOf("E")) >= 0) {
				sb = new StringBuffer(64);
				dblString = Double.toString(dbl);

				exponent = Integer.parseInt(dblString.substring(eIndex + 1));
				if (exponent >= 0) {
					dotPos = dblString.indexOf(".");
					sb.append(dblString.substring(0, eIndex));
					if (dotPos >= 0) {
						sb.deleteCharAt(dotPos);
						//	Number of decimal digits in the original number
						exponent = eIndex - dotPos - 1 - exponent;
					}
					
					// 1.23456789E7 has eIndex 10 and dotPos 1, so 10 - 1 - 1 - 7 = 1 digit follows
					// the point: "12345678.9". For 1.2345E7 the count is -3, so three zeros are
					// appended: "12345000".
					if (exponent > 0) {
						sb.insert(sb.length() - exponent, '.');
					}
					else {
						nLoop = exponent * -1;
						for (int i = 0; i < nLoop; i++) {
							sb.append("0");
						}
					}
				}
				else {
					// A negative exponent means a magnitude below 1e-3, returned as "0.00" with no
					// sign.
					return zero;
				}
			}
			
			if (bNegative) {
				sb.insert(0, "-");
			}
			
			int length = trimTrailingZeros(sb, decimal, false);
			result = sb.substring(0, length);
		}
		return result;
	}

	/**
	 * Escape single quote marks with two single quotes in the string.
	 * 
	 * @param src
	 *            String to escape single quotes
	 * @return result string
	 */
	public static String escapeSql(String src) {
		// null becomes "". Doubling quotes keeps a value inside a '...' literal.
		return (src == null) ? "" : src.replace("'", "''");
	}

	public static long firstOutgoSubTypeId() {
		long result = -1;
		Cursor cursor = null;
		// A subtype's main type id is its id divided by 10000 with integer division, so 10003 maps
		// to 1. Both rows must be enabled. Returns -1 when nothing matches.
		final String sql = "select a.id as _id from TBL_OUTGOSUBTYPEINFO a, TBL_OUTGOMAINTYPEINFO b where a.id / 10000 = b.id and a.enable = 1 and b.enable = 1 order by a.id ASC";
		try {
			cursor = FrameManager.getInstance().getDatabase().rawQuery(sql, null);
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

}
