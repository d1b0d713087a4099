/*
 * Callbacks for a popup: it was shown, a long id was selected, or it was dismissed.
 */
package com.lanrovan.takepic;

// 支出分类监听器
public interface OutgoListener {
	
	void onShown();
	void onTypeSelected(long aId);
	void onDismissed();
}
