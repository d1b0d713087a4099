package com.lanrovan;

import android.database.sqlite.SQLiteDatabase;

/**
 * Brings a database kept from an earlier start up to the schema version of the asset
 * lanrovan365.so, which keeps it in PRAGMA user_version.
 */
final class DatabaseMigrator {

	/**
	 * Raising this number makes every database with a lower user_version run upgrade once more on
	 * its next start.
	 */
	static final int VERSION = 1;

	private DatabaseMigrator() {
	}

	/**
	 * db is null when it could not be opened. The listener hears only of a step that leaves the
	 * user something to do.
	 */
	static void upgrade(SQLiteDatabase db, CompletionListener listener) {
		if (db == null || db.getVersion() >= VERSION) {
			return;
		}
		// Version 0 kept no version. A lock switched on without a password can never be opened,
		// so it is switched off and the user is asked to set the password again.
		long locked = db.compileStatement("select count(*) from TBL_USERINFO where isneedlocalpassword <> 0 and ifnull(localpassword, '') = ''").simpleQueryForLong();
		if (locked > 0) {
			db.execSQL("update TBL_USERINFO set isneedlocalpassword = 0, localpassword = ''");
		}
		// The version is stamped whether or not a row changed, so the repair query runs once per
		// database.
		db.setVersion(VERSION);
		if (locked > 0 && listener != null) {
			listener.onComplete();
		}
	}
}
