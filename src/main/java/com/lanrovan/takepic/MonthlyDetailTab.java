/*
 * A tab that lists outgo records for a range of whole months, with a running total, left and right
 * month arrows, pull-to-refresh sync and thumbnail loading. date_range holds yyyymmdd numbers.
 * shiftMonth moves the range by one month, refreshes the title and last-modified text, and
 * restarts OutgoInfoLoadTask. refreshData asks SyncManager to sync the start month and registers a
 * ResultMessageCallback. onActivityResult reloads the month, or removes or re-reads a single item
 * and adjusts total to match. While loading is true, the arrow buttons are ignored.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrovan.FrameManager;
import com.lanrovan.UserInfo;
import com.lanrovan.data.Attachment;
import com.lanrovan.data.ImageRecord;
import com.lanrovan.sync.SyncManager;
import com.lanrovan.util.SimpleDate;
import com.lanrovan.takepic.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;

public class MonthlyDetailTab extends TabBase implements View.OnClickListener {
	public MonthlyDetailTab() {
		layoutId = R.layout.detail_tab;
		// start with the range of type 4
		Date startDate = new Date();
		Date endDate = new Date();
		SimpleDate.setRangeByType(4, startDate, endDate);
		// Read elsewhere as year = value/10000 and month = value/100%100.
		date_range.startYmd = SimpleDate.toDateNumber(startDate.getTime());
		date_range.endYmd = SimpleDate.toDateNumber(endDate.getTime());
	}

	final String getLastModifiedText(long year, long month) {
		String text = "";
		// t is in seconds and is scaled by 1000 for Date. A value of -1 gives empty text.
		// Otherwise the result is the txtLastModify string followed by the formatted time.
		long t = UserInfo.queryModifyTime(year, month, true);
		if (t == -1) {
			text = "";
		} else {
			text = AppUtil.dateTimeFormat.format(new Date(1000*t));
			text = activity.getResources().getString(R.string.txtLastModify) + text;
		}
		return text;
	}

	// shows the thumbnail at index (the picture's, or the one downloaded alone), a loading image
	// while it is missing, or a no-picture image
	static void bindIndicator(View view, ImageView imageView, int index, SyncState item) {
		if (view != null && imageView != null && item != null) {
			// Only an ImageRecord at an index in 0..size-1 has a picture; other attachments show none.
			if (item.attachments != null && index >= 0 && index <= item.attachments.size() - 1 && item.attachments.get(index) instanceof ImageRecord) {
				Bitmap bitmap = ((ImageRecord) item.attachments.get(index)).loadBitmap();
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					view.setBackgroundResource(R.drawable.iv_loading);
				}
			} else {
				view.setBackgroundResource(R.drawable.iv_no_pics);
			}
		}
	}

	/**
	 * Going left, the new range is the whole month before the old start month, so month 1 of year
	 * Y becomes month 12 of year Y-1. Going right, the new range is the month after the old end
	 * month, so month 12 rolls to month 1 of the next year. In both cases the end is one second
	 * before day 1 of the following month, which is the new month's last day.
	 */
	private void shiftMonth(boolean left) {
		long startYear = date_range.startYmd / 10000;
		long startMonth = (date_range.startYmd / 100)%100;

		long endYear = date_range.endYmd / 10000;
		long endMonth = (date_range.endYmd / 100)%100;

		if (left) {
			long year, month;
			if (startMonth>1) {
				year=startYear;
				month=startMonth-1;
			} else {
				year=startYear-1;
				month=12;
			}
			date_range.endYmd=SimpleDate.toDateNumber(SimpleDate.of((int)startYear,(int)startMonth,1).toMillis()-1000);
			date_range.startYmd = year * 10000 + month * 100 + 1;
		} else {
			long year, month;
			if (endMonth<12) {
				month=endMonth+1;
				year=endYear;
			} else {
				month=1;
				year=endYear+1;
			}
			date_range.startYmd = year * 10000 + month * 100 + 1;
			if (month<12){
				month=month+1;
			} else {
				month=1;
				year=year+1;
			}
			date_range.endYmd=SimpleDate.toDateNumber(SimpleDate.dateNumberToMillis(year * 10000 + month * 100 + 1)-1000);
		}
		// The thumbnail task is cancelled before the list is reloaded for another month.
		cancelThumbTask();
		updateTitle();

		monthTitle = getLastModifiedText(date_range.startYmd / 10000, (date_range.startYmd%10000)/100);
		listView.setLastUpdatedText(monthTitle);
		titleListener.refresh();
		
		listView.hideHeader();
		// total is cleared before the new month's load starts.
		total = 0;
		startDataLoad();
	}

	static void switchMonth(MonthlyDetailTab tab, boolean left) {
		tab.shiftMonth(left);
	}

	final void showTotal() {
		totalView.setText(AppUtil.formatBalance(total));
	}

	final void cancelThumbTask() {
		if (thumbTask != null)
			thumbTask.cancel(true);
	}

	final void startDataLoad() {
		// isInstance is false for null, so only an existing task is cancelled before a new one
		// runs with no arguments.
		if (OutgoInfoLoadTask.class.isInstance(loadTask))
			loadTask.cancel(true);
		
		loadTask = new OutgoInfoLoadTask(this);
		loadTask.execute(new Integer[0]);
	}

	private void updateTitle() {
		// The title shows the year and month of startYmd.
		title = String.format(activity.getResources().getString(R.string.yearAndMonth), (int) date_range.startYmd / 10000, (int) (date_range.startYmd%10000) / 100);
	}

	// loads the thumbnails of the rows currently visible in the list
	static void loadVisibleThumbnails(MonthlyDetailTab tab) {
		try {
			tab.cancelThumbTask();
			// List positions are lowered by one, and a first of -1 is raised to 0. Visible
			// positions 0..5 give 0..4, and last visible position 0 gives an empty array. Any
			// exception is printed and dropped.
			int first = tab.listView.getFirstVisiblePosition() - 1;
			if (first == -1) {
				first = 0;
			}
			int last = tab.listView.getLastVisiblePosition() - 1;
			tab.thumbTask = new PhotoSyncTask(tab);
			Integer[] positions = new Integer[last - first + 1];
			for (int i = 0; i < last - first + 1; i++) {
				positions[i] = first + i;
			}
			tab.thumbTask.execute(positions);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void clearTotal(MonthlyDetailTab tab) {
		tab.total = 0L;
	}

	@Override
	public final String getTitle() {
		return title;
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled. Request 2 starts a sync, and request 44 reads the action and
		// id extras.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 2:
				refreshData();
				break;

			case 44:
				// action 3 reloads the month, 2 removes the item, 1 reloads the item
				int action = data.getIntExtra("Extra_ActionDone", -1);
				long id = data.getLongExtra("Extra_Id", -1);
				// Ids of 0 or below and any other action value are ignored.
				if (id > 0) {
					if (action == 3
							|| action == 1
							|| action == 2) {
						if (action == 3) {
							startDataLoad();
						} else {
							// The break right after handling the match stops the for-each before
							// the iterator advances past a removal.
							for (SyncState item : items) {
								// item.money holds the record's amount as counted in total.
								if (item != null && item.id == id) {
									if (action == 2) {
										items.remove(item);
										total -= item.money;
										showTotal();
										adapter.notifyDataSetChanged();
									} else if (action == 1) {
										SQLiteDatabase db = null;
										Cursor cursor = null;
										String sql = String.format(
												"select b.name as _name, a.ymd as _ymd, a.money as _money from tbl_outgoinfo a join tbl_outgosubtypeinfo b on a.subtypeid = b.id where a.id = %d",
												id);
										try {
											db = FrameManager.getInstance().getDatabase();
											cursor = db.rawQuery(sql, null);
											if (cursor != null && cursor.moveToNext()) {
												long money = cursor.getLong(cursor.getColumnIndexOrThrow("_money"));
												// total changes by the difference, so an amount
												// going from 300 to 500 adds 200.
												total += money - item.money;
												item.name = cursor.getString(cursor.getColumnIndexOrThrow("_name"));
												item.ymd = cursor.getLong(cursor.getColumnIndexOrThrow("_ymd"));
												item.money = money;
												item.attachments = Attachment.listByBiz(0, item.id);
											}
											showTotal();
											adapter.notifyDataSetChanged();
											handler.sendEmptyMessage(msgItemUpdate);
										} finally {
											if (cursor != null) {
												cursor.close();
											}
										}
									}
									break;
								}
							}
						}
					}
				}
				break;
			}
		}
	}

	@Override
	protected final void onViewCreated(View v) {
		contentView = (LinearLayout) v;
		font = Typeface.createFromAsset(activity.getAssets(), "font/wacaittf.ttf");
		updateTitle();
		totalView = (TextView) v.findViewById(R.id.tvMoney);
		totalView.setTypeface(font);
		leftArrowView = (TextView) v.findViewById(R.id.toLeftArrow);
		rightArrowView = (TextView) v.findViewById(R.id.toRightArrow);
		leftButton = (Button) v.findViewById(R.id.btnLeft);
		leftButton.setOnClickListener(this);
		rightButton = (Button) v.findViewById(R.id.btnRight);
		rightButton.setOnClickListener(this);
		// List begin
		hintView = (TextView) v.findViewById(R.id.tvListHint);
		listView = (PullToRefreshListView) v.findViewById(R.id.pullRefresh);
		
		listView.setOnTouchCallback(new PullRefreshCallback(this));
		listView.setOnLoadMoreListener(new RetryCallback(this));
		
		// Only the first view creation starts a load. Later ones reuse the existing items.
		if (firstLoad) {
			firstLoad = false;
			startDataLoad();
		}
		listView.setOnItemClickListener(new OutgoItemClickListener(this));

		listView.setOnRefreshListener(new RefreshTriggerListener(this));
		listView.setOnScrollOffsetListener(new ScrollAnimationListener(this));

		// The last-modified text for the current start month.
		monthTitle = getLastModifiedText(date_range.startYmd / 10000, (date_range.startYmd%10000)/100);
		listView.setLastUpdatedText(monthTitle);
	}

	ArrayList<SyncState> items = new ArrayList<SyncState>();

	public final void setTitleListener(Refreshable listener) {
		titleListener = listener;
	}

	private boolean firstLoad = true;
	DateRange date_range = new DateRange();
	private TextView totalView;

	TextView leftArrowView;
	TextView rightArrowView;
	private Button leftButton;
	private Button rightButton;

	DetailListAdapter adapter;
	PullToRefreshListView listView;

	private OutgoInfoLoadTask loadTask;

	TextView hintView;
	
	Typeface font;

	/**
	 * Set by refreshData. While it is true, onClick ignores both arrows.
	 */
	boolean loading;
	
	/**
	 * The sum of the listed items' money, shown by showTotal.
	 */
	long total;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			if (!loading) {
				shiftMonth(true);
			}
			break;
		case R.id.btnRight:
			if (!loading) {
				shiftMonth(false);
			}
			break;
		}
	}
	
	/**
	 * Message codes sent to DetailHandler.
	 */
	static final int msgRefresh = 10;
	static final int msgItemUpdate = 11;
	Handler handler = new DetailHandler(this);

	PhotoSyncTask thumbTask;

	private Refreshable titleListener;

	String monthTitle;

	LoadStateListener callback;

	// the title bar's download button
	final void handleClick() {
		refreshData();
	}
	
	/**
	 * Without a login, it hides the header and stops. Otherwise callback must already be set
	 * through setCallback, because onLoadStart is called on it before the month is requested and
	 * the sync is started if idle.
	 */
	protected final void refreshData() {
		if (!AppUtil.requireLogin(activity)) {
			listView.hideHeader();
			return;
		}
		callback.onLoadStart();
		loading = true;
		hintView.setVisibility(View.GONE);
		listView.startRefreshing();

		SyncManager mgr = SyncManager.getInstance();
		mgr.setProgressHandler(AppUtil.createSyncHandler(context));
		mgr.requestMonth(date_range.startYmd / 10000, (date_range.startYmd%10000) / 100);
		mgr.addListener(new ResultMessageCallback(this));
		mgr.startIfIdle();
	}

	public final void setCallback(LoadStateListener cb) {
		callback = cb;
	}

	@Override
	public final void onPause() {
	}
}
