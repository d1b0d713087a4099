/*
 * Reads the clicked view's tag as an Integer index and opens that main type's subtype list through
 * the adapter's manager; the tag must be a non-null Integer.
 */
package com.lanrovan.takepic;

import android.view.View;

final class TypeItemClickListener implements android.view.View.OnClickListener 
{
	private MainTypeCursorAdapter owner;
	TypeItemClickListener(MainTypeCursorAdapter adapter)
	{
		owner = adapter;
	}

	public void onClick(View v)
	{
		int idx = (Integer)v.getTag();
		SettingMainTypeMgr.openSubTypeList(owner.manager, idx);
	}
}
