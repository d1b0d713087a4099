/*
 * Callbacks for a popup: it started, an item was chosen with its id and text, or it was cancelled.
 */
package com.lanrovan.takepic;

// 支出项监听器
public interface OutgoCallback {
	
	void onStart();
	void onItemChosen(int aItemId, String aItemText);
	void onCancel();
}
