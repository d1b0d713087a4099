package com.lanrovan.takepic;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

public class SettingCopyRight extends LanrovanActivity {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_copyright);

		Button back = (Button) findViewById(R.id.btnBack);
		back.setText(R.string.txtBack);
		back.setOnClickListener(new CloseOnClickListener(this));

		Button okButton = (Button) findViewById(R.id.btnOK);
		// GONE, unlike INVISIBLE, also frees the space the button took in the header.
		okButton.setVisibility(android.view.View.GONE);

		TextView title = (TextView) findViewById(R.id.tvTitle);
		title.setText(R.string.copyRightTitle);
	}
}
