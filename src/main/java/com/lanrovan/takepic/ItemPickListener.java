package com.lanrovan.takepic;

public interface ItemPickListener {
	/**
	 * Receives the page and sub name of the picked item.
	 */
	public abstract void onItemPicked(final int page, final String subname);
}
