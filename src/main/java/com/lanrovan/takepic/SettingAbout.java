package com.lanrovan.takepic;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.lanrovan.UserInfo;

public class SettingAbout extends LanrovanActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_about);

		UserInfo profile = UserInfo.getInstance();

		String version = UserInfo.getAppVersion();

		// With a non-empty build version the label is the app version, a dot, then the build
		// version; with an empty one the app version stands alone.
		StringBuilder buf = new StringBuilder(version);
		String buildVersion = com.lanrovan.AppConfig.getInstance().getBuildVersion();
		if (buildVersion.length() > 0) {
			buf.append(".");
			buf.append(buildVersion);
		}

		String titleString = getString(R.string.copyRightVersion, buf.toString());

		TextView title = (TextView) findViewById(R.id.id_aboutTitle);
		title.setText(titleString);

		Button closeButton = (Button) findViewById(R.id.btnBack);
		closeButton.setOnClickListener(new AboutCloseClickListener(this));

		Button copyRightButton = (Button) findViewById(R.id.btnOK);
		copyRightButton.setOnClickListener(new AboutCopyRightClickListener(this));
	}
}
