/*
 * Holds one page of sub-type names and ids, both sized to SubTypeGridAdapter.pageSize.
 */
package com.lanrovan.takepic;

public final class PageBuffer {
	private SubTypeGridAdapter owner;

	String[] names;
	int[] ids;

	protected PageBuffer(SubTypeGridAdapter adapter) {
		owner = adapter;
		names = new String[SubTypeGridAdapter.pageSize];
		ids = new int[SubTypeGridAdapter.pageSize];
	}
}
