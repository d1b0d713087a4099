package com.lanrovan.takepic;

public interface ItemPickListener {
	/**
	 * Receives the id and name of the picked item.
	 */
	public abstract void onItemPicked(final int id, final String name);
}
