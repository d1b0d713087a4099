/*
 * When a compound button becomes checked, starts InputType for a result and passes the adapter's
 * parentId as Parent_Record_Id.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;

final class CheckedInputListener 
	implements CompoundButton.OnCheckedChangeListener 
{
	private SubTypeGridAdapter owner;
	CheckedInputListener(SubTypeGridAdapter host) 
	{
		owner = host;        
	}   
	
	@Override 
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{  
		// Unchecking does nothing. The adapter's context must be an Activity, and request code 6
		// is the value its onActivityResult receives.
		if (isChecked)
		{
			Intent intent = new Intent(owner.context, InputType.class);
        	intent.putExtra( "Parent_Record_Id", owner.parentId );
        	((Activity)owner.context).startActivityForResult( intent, 6 );
		}
	}
}
