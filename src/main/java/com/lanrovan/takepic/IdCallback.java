/*
 * Callback that receives a single long id from whoever invokes onIdSelected.
 */
package com.lanrovan.takepic;

public interface IdCallback {
	void onIdSelected(long aId);
}
