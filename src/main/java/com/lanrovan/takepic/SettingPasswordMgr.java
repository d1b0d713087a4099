/*
 * Turns local password protection on or off, or changes the password, by starting
 * LocalPasswordMgr. It shows either the open row or the close-and-change row to match the current
 * state. The same number is both the mode passed to LocalPasswordMgr.createIntent and the request
 * code. onActivityResult can therefore tell from the code which action succeeded: 0 and 2 show the
 * close-and-change row, and 1 shows the open row.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrovan.UserInfo;

public class SettingPasswordMgr extends LanrovanActivity implements View.OnClickListener {
	private LinearLayout openLocalLine;
	private LinearLayout closeAndChangeLine;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_password_mgr);

		Button okButton = (Button) findViewById(R.id.btnOK);
		okButton.setVisibility(android.view.View.GONE);

		TextView title = (TextView) findViewById(R.id.tvTitle);
		title.setText(R.string.PSWLocalTitle);

		Button back = (Button) findViewById(R.id.btnBack);
		back.setText(R.string.txtBack);
		back.setOnClickListener(this);

		openLocalLine = (LinearLayout) findViewById(R.id.openLocalPswLine);
		openLocalLine.setOnClickListener(this);

		closeAndChangeLine = (LinearLayout) findViewById(R.id.closeAndChangePswLine);

		// The initial rows come from UserInfo. After that they change only through returned
		// results, without reading UserInfo again.
		if (UserInfo.getInstance().isNeedLocalPassword()) {
			openLocalLine.setVisibility(android.view.View.GONE);
			closeAndChangeLine.setVisibility(android.view.View.VISIBLE);
		} else {
			openLocalLine.setVisibility(android.view.View.VISIBLE);
			closeAndChangeLine.setVisibility(android.view.View.GONE);
		}

		TextView btnClose = (TextView) findViewById(R.id.closeLocalPsw);
		btnClose.setOnClickListener(this);

		TextView btnChange = (TextView) findViewById(R.id.changeLocalPsw);
		btnChange.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result other than RESULT_OK leaves the rows as they were.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 0: // 打开本地保护
			case 2: // 修改密码
				openLocalLine.setVisibility(android.view.View.GONE);
				closeAndChangeLine.setVisibility(android.view.View.VISIBLE);
				break;
			case 1: // 关闭本地保护
				openLocalLine.setVisibility(android.view.View.VISIBLE);
				closeAndChangeLine.setVisibility(android.view.View.GONE);
				break;
			}
		}
	}

	/**
	 * The back button, the open row and the close and change labels all share this handler, told
	 * apart by view id.
	 */
	public void onClick(View clickedView) {
		switch (clickedView.getId()) {
		case R.id.btnBack: {
			finish();
			break;
		}
		case R.id.openLocalPswLine: {
			startActivityForResult(LocalPasswordMgr.createIntent(this, 0), 0);
			break;
		}
		case R.id.closeLocalPsw: {
			startActivityForResult(LocalPasswordMgr.createIntent(this, 1), 1);
			break;
		}
		case R.id.changeLocalPsw: {
			startActivityForResult(LocalPasswordMgr.createIntent(this, 2), 2);
			break;
		}
		}
	}
}
