/*
 * Caches the single row of TBL_USERINFO in a lazily loaded singleton and writes it back with save;
 * setters change only memory until then. Loading and saving both recompute the static
 * hasOtherMoneyTypes flag from tbl_accountinfo against the default money type. Static helpers read
 * and upsert TBL_UPDATETIME rows keyed by a year and month packed into one number. reset discards
 * the cache so the next getInstance reads the database again. Every query goes through
 * FrameManager.getDatabase.
 */
package com.lanrovan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;

import com.lanrovan.data.DataRecord;

import java.sql.Date;

public final class UserInfo {
	private static UserInfo instance = null;
	
    /**
     * 上次修改数据的时间
     */
    private long baseModifyTime;
    private long newsBaseModifyTime;
    /**
     * Filled lazily by getDeviceId2, and null until a lookup succeeds.
     */
    private String deviceId;

    /**
     * 以下为账号相关信息
     */
    private String username = "";
    private String password = "";

    private String uid = "";
    private String email = "";
    // Session values of the server; kept in memory only.
    private String token = "";
    private String sessionKey = "";
    
    /**
     * 是否需要设置程序锁
     */
    private boolean needLocalPassword = false;
    // 程序锁
    private String localPassword = "";
    
    /**
     * 默认的币种
     */
    private long defaultMoneyType = 1;

    /**
     * True when any account uses a money type other than defaultMoneyType; set by
     * updateHasOtherMoneyTypes.
     */
    private static boolean hasOtherMoneyTypes = false;
    
    private UserInfo() {}
    
    /**
     * 从TBL_USERINFO表读取用户相关的配置信息
     */
    public static synchronized UserInfo getInstance() {
    	if (instance == null) {
	    	final UserInfo userInfo = new UserInfo();
	    	// Stored before querying, because updateHasOtherMoneyTypes below calls getInstance and
	    	// must receive this object rather than start a second load.
	    	instance = userInfo;
	    	Cursor cursor = null;
			// Every exception is swallowed, so a null database or a missing table leaves the
			// defaults. Only the first row is read. A null username throws on trim, which leaves
			// the fields after it at their defaults.
			try {
		    	final SQLiteDatabase db = FrameManager.getInstance().getDatabase();
		  		cursor = db.rawQuery("select * from TBL_USERINFO", null);
				if (cursor != null && cursor.moveToFirst()) {
					userInfo.username = cursor.getString(cursor.getColumnIndex("username")).trim();
					userInfo.password = cursor.getString(cursor.getColumnIndex("password"));
					userInfo.baseModifyTime = cursor.getLong(cursor.getColumnIndex("basemodifytime"));
					userInfo.newsBaseModifyTime = cursor.getLong(cursor.getColumnIndex("newsbasemodifytime"));
					userInfo.defaultMoneyType = cursor.getLong(cursor.getColumnIndex("defaultmoneytype"));
					userInfo.needLocalPassword = (cursor.getInt(cursor.getColumnIndex("isneedlocalpassword")) != 0);
					userInfo.localPassword = cursor.getString(cursor.getColumnIndex("localpassword"));
					
					userInfo.uid = cursor.getString(cursor.getColumnIndex("uid"));
					// Null uid and email are turned into empty strings, so isAccountUnbound and
					// save see non-null text.
					if (userInfo.uid == null) {
						userInfo.uid = "";
					}
					userInfo.email = cursor.getString(cursor.getColumnIndex("email"));
					if (userInfo.email == null) {
						userInfo.email = "";
					}
				}
			} catch(Exception exception) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		    
			updateHasOtherMoneyTypes();
    	}
    	return instance;
    }
    
    /**
     * Package-private; FrameManager.activate calls it after replacing the database file.
     */
    static synchronized void reset() {
    	instance = null;
    }
    
    /**
     * Counts the distinct money types in tbl_accountinfo that differ from the default, and sets
     * the flag false on any failure. For example, a default of 1 with accounts of types 1, 1 and 3
     * gives a count of 1, so the flag becomes true. Calling getInstance here loads the user row
     * first if no instance exists yet.
     */
    public static void updateHasOtherMoneyTypes() {
		final String sql = String.format("select count(distinct moneytype) as ct from tbl_accountinfo where moneytype <> %d",
				getInstance().defaultMoneyType);
		Cursor cursor = null;
		try {
	    	final SQLiteDatabase db = FrameManager.getInstance().getDatabase();
	  		cursor = db.rawQuery(sql, null);
			long ct = 0;
			if (cursor != null && cursor.moveToFirst()) {
				ct = cursor.getLong(cursor.getColumnIndex("ct"));
			}
			hasOtherMoneyTypes = ct > 0;
		} catch(Exception exception) {
			hasOtherMoneyTypes = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
    }
 
	public final String getDeviceId2() {
		// Only a null result is retried. Any exception, such as a missing permission, is swallowed
		// and null is returned, so the next call tries again.
		if (deviceId == null) {
			final Context context = FrameManager.getInstance().getContext();
			try {
				final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = tm.getDeviceId();
			} catch(Exception exception) {
			}
		}
		return deviceId;
	}
	
	public static long queryModifyTime(final long year, final long month, boolean nullIsNegative)
	{
		// Year and month are packed with zero day digits: year 1, month 7 gives 10700.
		// saveModifyTime uses the same key.
		final long recordDate = 10000 * year + 100 * month;
		final SQLiteDatabase db = FrameManager.getInstance().getDatabase();
		Cursor cursor = null;
		long modifyTime = 0;
		try {
    		final String sql = String.format("select modifytime from TBL_UPDATETIME where recorddate = %d", recordDate);
	  		cursor = db.rawQuery(sql, null);
			if (cursor != null && cursor.moveToFirst()) {
				modifyTime = cursor.getLong(0);
			}
		} catch(Exception exception) {
			modifyTime = 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// With nullIsNegative set, a missing row, a stored zero and a read error (which first
		// yields 0) all become -1.
		if (nullIsNegative && modifyTime == 0) {
			modifyTime = -1;
		}
		return modifyTime;
	}
	
	/**
	 * Upserts on the packed year-month key: an existing row is updated, otherwise a new one is
	 * inserted. A null database makes this do nothing. SQL errors propagate to the caller, unlike
	 * in queryModifyTime.
	 */
	public static void saveModifyTime(final long year, final long month, final long modifyTime)
	{
		final long recordDate = 10000 * year + 100 * month;
		final String sql = String.format("select * from TBL_UPDATETIME where recorddate = %d", recordDate);
		final SQLiteDatabase db = FrameManager.getInstance().getDatabase();
		if (db != null) {
			Cursor cursor = null;
			try {
		  		cursor = db.rawQuery(sql, null);
				boolean update = (cursor.getCount() > 0);
				
		        final String updateSql = update
						? String.format("update TBL_UPDATETIME set modifytime = %d where recorddate = %d", modifyTime, recordDate)
						: String.format("insert into TBL_UPDATETIME (recorddate, modifytime) VALUES (%d, %d)", recordDate, modifyTime);
		        db.execSQL(updateSql);
			
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}
	
	
	/** 获取本机的当前版本名称 */
	public static String getAppVersion() {
		final FrameManager frame = FrameManager.getInstance();
		// Returned when the package lookup fails.
		String verName = "unknown";
	    try {
	    	final Context context = frame.getContext();
	    	PackageManager pm = context.getPackageManager();
	    	PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
	        verName = packageInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	    }
	    return verName;
	}

    /** 上次修改数据的时间 */
    public final void setBaseModifyTime(long baseModifyTime) {
        this.baseModifyTime = baseModifyTime;
    }
    
    public final void setUsername(final String username) {
    	this.username = username;
    }
    
    public final void setNeedLocalPassword(boolean isNeedLocalPassword) {
    	needLocalPassword = isNeedLocalPassword;
    	// Turning the lock off also clears the stored lock password.
    	if (!needLocalPassword) {
    		localPassword = "";
    	}
    }
    
    /**
     * With force set, an unset time of 0 is reported as -1, matching queryModifyTime's
     * nullIsNegative.
     */
    public final long getBaseModifyTime(boolean force) {
        long modifyTime = baseModifyTime;
        if (force) {
        	if (modifyTime == 0) {
        		modifyTime = -1;
        	}
        }
        return modifyTime;
    }
    
    public final String getUsername() {
		return username;
    }
    
    public final void setNewsBaseModifyTime(long newsBaseModifyTime) {
        this.newsBaseModifyTime = newsBaseModifyTime;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    public final String getPassword() {
        return password;
    }

	public final void setToken(final String token) {
		this.token = token;
	}

	public final void setSessionKey(final String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public final void setUid(final String uid) {
		this.uid = uid;
	}

	public final String getUid() {
		return uid;
	}
	
	public final void setEmail(String email) {
		// Null is ignored, which keeps email non-null for save.
		if (email != null) {
			this.email = email;
		}
	}
	
	public final String getEmail() {
		return email;
	}
	
	public final void setLocalPassword(final String localPassword) {
		this.localPassword = localPassword;
		// A null or empty password turns the lock off, and that in turn clears localPassword, so
		// setLocalPassword(null) leaves an empty string.
		setNeedLocalPassword(localPassword != null && localPassword.length() > 0);
	}
	
	public final void setDefaultMoneyType(final String defaultMoneyId) {
		// Resolves the given id through DataRecord.queryLongByUuid on TBL_MONEYTYPE.
		// hasOtherMoneyTypes is not recomputed until save or updateHasOtherMoneyTypes runs.
		defaultMoneyType = DataRecord.queryLongByUuid("TBL_MONEYTYPE", "id", defaultMoneyId, 1);
	}

    public final boolean isNeedLocalPassword() {
        return needLocalPassword;
    }

    public final String getLocalPassword() {
    	return localPassword;
    }

	/**
     * 从defaultmodifytime字段读取修改时间
     */
    public final long getDefaultModifyTime() {
    	SQLiteDatabase db = null;
    	Cursor cursor = null;
    	
        // Falls back to baseModifyTime when no row has a non-null defaultmodifytime.
        long modifyTime = baseModifyTime;
        try {
        	db = FrameManager.getInstance().getDatabase();
            cursor = db.rawQuery("select defaultmodifytime from TBL_USERINFO where defaultmodifytime IS NOT NULL", null);
            if (cursor != null && cursor.moveToFirst()) {
                // java.sql.Date.valueOf expects yyyy-[m]m-[d]d text and yields local midnight, and
                // dividing by 1000 gives seconds. Malformed text throws and the method returns -1,
                // as it also does for a null database.
                modifyTime = Date.valueOf(cursor.getString(0)).getTime() / 1000;
            }
        } catch(Exception exception) {
        	modifyTime = -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return modifyTime;
    }
    
    public final long getNewsBaseModifyTime() {
        return newsBaseModifyTime;
    }

    public final long getDefaultMoneyType() {
        return defaultMoneyType;
    }
    
    public final void save() {
        // Username, password and lock password are escaped with DataRecord.escapeSql and formatted
        // into the SQL text, while uid and email are bound as arguments. The statement has no
        // where clause, so every row of tbl_userinfo is updated. The lock password is written
        // empty when the lock is off.
        final String INFO_SQL = "update tbl_userinfo set username = '%s', password = '%s', basemodifytime = %d, newsbasemodifytime = %d, defaultmoneytype = %d, isneedlocalpassword = %d, localpassword = '%s', uid = ?, email = ?";
		final String sql = String.format(INFO_SQL, DataRecord.escapeSql(username.trim()), DataRecord.escapeSql(password),
				baseModifyTime, newsBaseModifyTime, defaultMoneyType, (needLocalPassword ? 1 : 0),
				(needLocalPassword ? DataRecord.escapeSql(localPassword) : ""));
		FrameManager.getInstance().getDatabase().execSQL(sql, new Object[] { uid, email });
		
		// Recomputed because defaultMoneyType may have changed since the last load.
		updateHasOtherMoneyTypes();
    }
    
    public final boolean isAccountUnbound() {
    	// True only for a non-empty uid with an empty or null username; for example, uid u1 with
    	// an empty username gives true.
    	return uid != null && uid.length() > 0 && (username == null || username.length() <= 0);
    }

}
