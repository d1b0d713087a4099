/*
 * A callback with one no-argument method, onUpdate.
 */
package com.lanrovan.takepic;

public interface UpdateListener {
	public abstract void onUpdate();
}
