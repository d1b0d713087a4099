/*
 * Outgo statistics tab that shows one of two pie chart pages, mainTypePage and targetPage, in a
 * shared base layout. Each page is created the first time its tab is shown and then reused.
 * Switching carries the previous page's paging state into the next one, which is then attached and
 * refreshed. Activity results go to the current page, and the title is its query's formatted start
 * date.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

// 支出统计
public class StatOutgoFragment extends TabBase {
	
	// 页面
	private LinearLayout baseLayout;
	private Button targetButton;
	private Button mainTypeButton;
	
	// 保存页面对象
	private PieChartController mainTypePage;
	private QueryPage currentPage;
	private PieChartController targetPage;
	
	/**
	 * Defaults to 0, so onViewCreated opens tab 0 unless this was set earlier. showTab keeps it
	 * current.
	 */
	int tabIndex;
	
	RefreshListener listener;
	
	public StatOutgoFragment() {
		super();
		layoutId = R.layout.stat_outgo;
	}
	
	@Override
	public final String getTitle() {
		// Needs currentPage, so it works only after showTab has run once.
		title = AppUtil.formatDate(activity, currentPage.getQueryInfo().startTime, 1);
		return title;
	}
	
	// 显示标签页
	final void showTab(int index, boolean animation) {
		
		PagingState state = null;
		boolean isNew = false;
		
		if (currentPage != null) {
			// The state is read from the page being left before currentPage is replaced, so the
			// next page continues from the same paging state.
			state = currentPage.getState();
		}
		tabIndex = index;
		
		switch (index) {
			
		case 0:
			if (mainTypePage == null) {
				mainTypePage = new PieChartController(activity, 1);
				isNew = true;
			}
			currentPage = mainTypePage;
			break;
			
		case 1:
			if (targetPage == null) {
				targetPage = new PieChartController(activity, 2);
				isNew = true;
			}
			currentPage = targetPage;
			break;
		}
		
		// The query type is set only when a page is created. A cached page keeps its own.
		if (isNew) {
			currentPage.setQueryType(index);
		}
		if (state != null) {
			currentPage.setState(state);
		}
		currentPage.setRefreshCallback(new RefreshCallback(this));
		currentPage.attachTo(baseLayout);
		if (animation) {
			currentPage.startAnimation();
		}
		// Refresh runs last, after the carried state is applied and the page is attached.
		currentPage.refresh();
	}
	
	@Override
	public final void onPause() {}
	
	// 选择输入项目处理
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only OK results carrying data reach the page, and only the request code is passed on.
		if (resultCode == Activity.RESULT_OK && data != null && currentPage != null) {
			currentPage.handleResult(requestCode);
		}
	}
	
	// 创建标签页
	@Override
	protected final void onViewCreated(View aContentView) {
		
		contentView = (LinearLayout) aContentView;
		
		// 基础布局
		baseLayout = (LinearLayout) contentView.findViewById(R.id.statBaselayout);
		
		// 按交易对象统计按钮
		targetButton = (Button) contentView.findViewById(R.id.statByTarget);
		targetButton.setOnClickListener(new ModeOneClickListener(this));
		
		// 按支出分类统计按钮
		mainTypeButton = (Button) contentView.findViewById(R.id.statByMainType);
		mainTypeButton.setOnClickListener(new ModeZeroClickListener(this));
		
		// 显示标签页
		showTab(tabIndex, true);
	}
	
	public final void setListener(RefreshListener aListener) {
		listener = aListener;
	}
}
