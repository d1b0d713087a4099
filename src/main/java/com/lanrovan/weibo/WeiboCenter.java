/*
 * A single lazily built instance reads every row of TBL_WEIBOINFO into an array of WeiboInfo, each
 * pointing back to this center. The apk and aps columns pass through CodecUtils.mirrorChars before
 * they are stored, and the other columns are copied as read. reload discards the array and reads
 * the table again.
 */
package com.lanrovan.weibo;

import android.database.Cursor;
import android.util.Log;

import com.lanrovan.FrameManager;
import com.lanrovan.util.CodecUtils;

/**
 * 微博配置类
 * 
 */
public final class WeiboCenter {
	/**
	 * 单例模式
	 */
	private static WeiboCenter instance = null;
	
	/**
	 * 微博配置集合
	 */
	private WeiboInfo[] infos;
	
	private WeiboCenter(){
		load();
	}
	

	/**
	 * synchronized makes concurrent first callers share one instance, and the table is read once,
	 * in the constructor.
	 */
	public synchronized static WeiboCenter getInstance() {
		if (null == instance) {
			instance = new WeiboCenter();
		}
		return instance;
	}
	
	/**
	 * 读取配置
	 */
	private boolean load() {
		Cursor cursor = null;
		try {
			cursor = FrameManager.getInstance().getDatabase().rawQuery(
					"SELECT * from TBL_WEIBOINFO",null);
			
			if (cursor != null && cursor.moveToFirst()) 
			{	
				// The array is sized from getCount before it is filled; if an exception is thrown
				// partway through, load returns false and the remaining slots stay null.
				infos = new WeiboInfo[cursor.getCount()];
	
				for (int i = 0; i < cursor.getCount(); i++) 
				{		
					final WeiboInfo info = new WeiboInfo(this);
					
					info.id = cursor.getLong(cursor
							.getColumnIndex("id"));
					
					info.type = cursor.getLong(cursor
							.getColumnIndex("type"));
					
					info.name = cursor.getString(cursor
							.getColumnIndex("name"));
					
					info.apk = CodecUtils.mirrorChars(cursor.getString(cursor
							.getColumnIndex("apk")));
					
					info.aps = CodecUtils.mirrorChars(cursor.getString(cursor.
							getColumnIndex("aps")));
					
					info.tk = cursor.getString(cursor
							.getColumnIndex("tk"));
					
					info.tks = cursor.getString(cursor
							.getColumnIndex("tks"));
					
					info.wac = cursor.getString(cursor
							.getColumnIndex("wac"));
					
					info.isrwc = cursor.getLong(cursor
							.getColumnIndex("isrwc")) > 0;
					
					infos[i] = info;
					
					cursor.moveToNext();
				}
			}
			else
			{
				// A null cursor or an empty table returns false and leaves infos null, on the
				// first load and after reload.
				return false;
			}
		} catch (Exception e) {
			Log.e("WeiboCenter", "init exception:" + e.getMessage());
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return true;
	}

	/**
	 * 清除缓存重新从数据库中读取数据
	 *
	 */
	public void reload(){
		// Because the array is cleared first, a failed reload leaves infos null rather than
		// holding the old values.
		infos = null;
		load();
	}
}
