/*
 * Close button listener that finishes the news screen.
 */
package com.lanrovan.takepic;

import android.view.View;

// 关闭新闻页面
final class SettingNewsCloseListener implements View.OnClickListener {
	
	private SettingNews news;
	
	SettingNewsCloseListener(SettingNews aNews) {
		news = aNews;
	}
	
	@Override
	public final void onClick(View v) {
		news.finish();
	}
}
