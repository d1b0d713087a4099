/*
 * Settings tab: a fixed list of setting items, each naming its screen class by full name, with
 * clicks handled by SettingTabItemClickListener. It also shows the last data backup time and a
 * sync button. It registers RefreshCallback2 with the shared SyncManager so that sync
 * notifications can reach the tab.
 */
package com.lanrovan.takepic;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrovan.UserProfileDao;
import com.lanrovan.sync.SyncManager;

import java.util.Date;

public class SettingsTab extends TabBase {
	// 所有设置项目
	static private SettingItem[] settingItems =
	{
		new SettingItem(R.string.settingUser, R.drawable.setting_user, "com.lanrovan.takepic.SettingUserMgr"),
		new SettingItem(R.string.settingTypeMgr, R.drawable.setting_type_mgr, "com.lanrovan.takepic.SettingMainTypeMgr"),
		new SettingItem(R.string.tradeTargetMgr, R.drawable.trade_target_mgr, "com.lanrovan.takepic.SettingTradeTargetMgr"),
        new SettingItem(R.string.settingPasswordMgr, R.drawable.setting_password_mgr, "com.lanrovan.takepic.SettingPasswordMgr"),
        new SettingItem(R.string.txtSoftIntroduce, R.drawable.setting_soft_introduce, "com.lanrovan.takepic.SoftIntroduce"),
        new SettingItem(R.string.settingFeedback, R.drawable.setting_feedback, "com.lanrovan.takepic.SettingFeedback"),
        new SettingItem(R.string.settingAbout, R.drawable.setting_about, "com.lanrovan.takepic.SettingAbout")
	};
	

	
	ListView settingList;
	private AdapterView.OnItemClickListener itemClickListener;
	
	public SettingsTab()
	{
	   // layoutId must be set before the first TabBase.attach, which inflates it.
	   layoutId = R.layout.setting_item_list;
	   itemClickListener = new SettingTabItemClickListener(this);
	}

	// 启动数据同步
	static void syncData(SettingsTab tab)
	{
		// Does nothing when AppUtil.checkNetwork is false. Otherwise the shared SyncManager is
		// reset first, then given the progress handler and an ErrorCallback, and start comes last
		// so both are attached before the sync runs.
		if (AppUtil.checkNetwork()) {
			SyncManager manager = SyncManager.getInstance();
			manager.reset();
			manager.setProgressHandler(AppUtil.createSyncHandler(tab.activity));
			manager.addListener(new ErrorCallback(tab));
			manager.start();
		}
	}

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Do nothing
    }
    
    final void refreshBackupDate() {
    	// The property holds a count of seconds that is multiplied by 1000 into milliseconds; a
    	// stored "86400" becomes 86400000 ms. A null, empty or non-numeric value shows an empty
    	// string, and nothing happens when the layout has no tvDate.
    	String date = UserProfileDao.getProperty("DataBackupInterval");
    	TextView tv = (TextView)contentView.findViewById(R.id.tvDate);
    	if (tv != null) {
    		if ((date == null) || (date.length() <= 0))
    			tv.setText("");
    		else
    		{
    			try {
    				long value = Long.valueOf(date);
    				tv.setText(AppUtil.dateTimeFormat.format(new Date(value * 1000L)));
    			} catch (Exception ex) {
					tv.setText("");    				
    			}
    		}
    	}
    }
    

	/**
	 * TabBase.attach calls this on every attach, so the list adapter, the click listeners and the
	 * SyncManager listener are bound again each time the tab is shown.
	 */
	protected void onViewCreated( View view )
	{
		// The view passed in must be a LinearLayout; it is kept as contentView, so later attaches
		// re-add it instead of inflating again.
		contentView = (LinearLayout)view;

		settingList = (ListView)contentView.findViewById( R.id.settingList );
		
		settingList.setAdapter( new SettingTabAdapter( context, R.layout.list_item_setting_tab, settingItems ));
		settingList.setOnItemClickListener(itemClickListener);
		// refreshBackupDate reads through contentView, so it must run after the assignment above.
		refreshBackupDate();
		
		// 绑定同步按钮处理函数
		RelativeLayout rlSync = (RelativeLayout) contentView.findViewById(R.id.synData);
		// The sync row is forced visible whatever visibility the layout declares.
		rlSync.setVisibility(View.VISIBLE);
		Button btnSync = (Button)rlSync.findViewById(R.id.btnSyn);
		btnSync.setOnClickListener(new LoginClickListener(this));
		
		// 绑定同步通知
		SyncManager.getInstance().addListener(new RefreshCallback2(this), true);
	}
	
	
	public String getTitle()
	{
		return context.getResources().getString( R.string.txtSetting );
	}

	
	public void onPause()
	{
	}

}
