/*
 * Builds a popup that lists enabled trade targets from TBL_TRADETARGET as pages of a wheel view,
 * twelve targets per page. create inflates a layout chosen by screen size, wires the wheel, page
 * indicator, buttons and letter filters, runs the first query and shows the popup. rebindList
 * finds the page and slot holding targetId in the current cursor and binds a fresh
 * ChooseTargetAdapter to the wheel. The filter radio buttons swap in a cursor limited by pinyin
 * initial, and updateSelection changes targetId; both rebuild the adapter through rebindList.
 */
package com.lanrovan.takepic;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.lanrovan.FrameManager;
import com.lanrovan.takepic.widget.CircleFlowIndicator;
import com.lanrovan.takepic.widget.PopupBase;
import com.lanrovan.takepic.widget.OnWheelChangedListener;
import com.lanrovan.takepic.widget.WheelView;

public final class ChooseTargetPopup extends PopupBase implements
	CompoundButton.OnCheckedChangeListener, // 查询发生变化  刷新列表
	OnWheelChangedListener // 水平滚动换页通知
{
	private long targetId;
	Context context = null;
	public ChooseTargetAdapter adapter;

	@Override
	public final void updateSelection(long id) {
		// The id must be stored before rebinding, because rebindList searches the cursor for
		// targetId to pick the starting page and the highlighted slot.
		targetId = id;
		rebindList();
	}
	
	private LinearLayout rootView = null;
	WheelView wheelView = null;
	
	private ViewGroup container;
	private Button nearByButton;
	// number of targets shown on one page of the wheel
	private static final int targetsPerPage = 12;
	
	
	/**
	 * Arguments are evaluated left to right, so findPageForTarget runs and sets selectedPosition
	 * before that field is passed to the new adapter.
	 */
	private void rebindList() {
		((Activity) context).startManagingCursor(cursor);
		adapter = new ChooseTargetAdapter(context, cursor, findPageForTarget(cursor), selectedPosition);
		adapter.setListener(new ProxyCallback(this));
		wheelView.setAdapter(adapter);
	}
	
	private int selectedPosition = -1;
	
	/**
	 * Walks the rows from the first and compares the _ID column with targetId. A match at row 27
	 * gives page 27/12 = 2 and slot 27%12 = 3. A null or empty cursor, or no match, gives page 0
	 * and selectedPosition -1.
	 */
	private int findPageForTarget(Cursor cs)
	{
		selectedPosition = -1;
		if(cs==null||!cs.moveToFirst())
		{
			return 0;
		}
		
		for (int i = 0; i < cs.getCount(); i++) {
			if (cs.getLong(cs.getColumnIndex("_ID")) == targetId) {
				selectedPosition = i%targetsPerPage;
				return i/targetsPerPage;
			}
			selectedPosition = -1;
			cs.moveToNext();
		}
		
		return 0;
	}

	private Cursor cursor;
	public static ChooseTargetPopup create(ViewGroup container,
			Context context,long id) {
		if (null == context || null == container)
			return null;
		
		// When either argument is null, nothing is built and null is returned.
		ChooseTargetPopup newPopup = new ChooseTargetPopup();		
		newPopup.container = container;
		newPopup.context = context;
		newPopup.targetId = id;

		LayoutInflater inflater = (LayoutInflater) newPopup.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		DisplayMetrics dm = MyApp.appContext.getResources()
				.getDisplayMetrics();

		// A height or width of at most 240 px picks the qvga layout, and at most 320 px picks
		// hvga. For example, 320x480 gets hvga, because 320 is not at most 240 but is at most 320.
		if (dm.heightPixels <= 240 || dm.widthPixels <= 240) {
			newPopup.rootView = (LinearLayout) inflater.inflate(
					R.layout.choose_target_for_qvga, container);
		} else {
			if (dm.heightPixels <= 320 || dm.widthPixels <= 320) {
				newPopup.rootView = (LinearLayout) inflater.inflate(
						R.layout.choose_target_for_hvga, container);
			} else {
				newPopup.rootView = (LinearLayout) inflater.inflate(
						R.layout.choose_target_view, container);
			}
		}

		newPopup.wheelView = (WheelView) newPopup.rootView
				.findViewById(R.id.mainScreen);

		CircleFlowIndicator indic = (CircleFlowIndicator) newPopup.rootView
				.findViewById(R.id.viewflowCircle1);
		newPopup.nearByButton = (Button)newPopup.rootView.findViewById(R.id.btn_near_by);
		newPopup.nearByButton.setOnClickListener(new ChooseNearbyClickListener(newPopup));
		
		// The page indicator gets the wheel's change events. The popup is also added as a change
		// listener, but its onChanged does nothing.
		newPopup.wheelView.setChangedListener(indic);
		newPopup.wheelView.addChangeListener(newPopup);
		newPopup.wheelView.setScrollListener(new GraphTouchListener(newPopup));
		newPopup.wheelView.setClickListener(new GraphScrollListener(newPopup));

		StringBuffer sql = new StringBuffer(200);		
		sql.append("SELECT ID AS _ID, NAME AS _NAME FROM TBL_TRADETARGET WHERE ENABLE = 1 ORDER BY ORDERNO ASC");		
		// This is the same query as the rbAll filter: enabled targets ordered by ORDERNO.
		newPopup.cursor = FrameManager.getInstance().getDatabase().rawQuery(sql.toString(), null);
		
		// Must follow the cursor assignment, since rebindList registers and adapts this cursor.
		newPopup.rebindList();
		
		//分类查询选择按钮
		RadioButton rbAll = (RadioButton)newPopup.rootView.findViewById(R.id.rbAll);
		RadioButton rbAtoE = (RadioButton)newPopup.rootView.findViewById(R.id.rbAtoE);
		RadioButton rbFtoJ = (RadioButton)newPopup.rootView.findViewById(R.id.rbFtoJ);
		RadioButton rbKtoO = (RadioButton)newPopup.rootView.findViewById(R.id.rbKtoO);
		RadioButton rbPtoT = (RadioButton)newPopup.rootView.findViewById(R.id.rbPtoT);
		RadioButton rbUtoZ = (RadioButton)newPopup.rootView.findViewById(R.id.rbUtoZ);
		Button btnAdd= (Button)newPopup.rootView.findViewById(R.id.btnAdd);
		
		// All six filters share this popup as their listener. onCheckedChanged tells them apart by
		// view id.
		rbAll.setOnCheckedChangeListener(newPopup);
		rbAtoE.setOnCheckedChangeListener(newPopup);
		rbFtoJ.setOnCheckedChangeListener(newPopup);	
		rbKtoO.setOnCheckedChangeListener(newPopup);
		rbPtoT.setOnCheckedChangeListener(newPopup);	
		rbUtoZ.setOnCheckedChangeListener(newPopup);		
		btnAdd.setOnClickListener(new OpenTradeTargetListener(newPopup));
		
		newPopup.show();

		return newPopup;
	}

	public final void setListener(OutgoCallback newListener) {
		this.listener = newListener;
	}

	@Override
	public final void show() {
		super.show();
		// The popup_frame animation is attached after super.show(), and an AnimationEndListener
		// for this popup is notified when it ends.
		Animation anime = AnimationUtils.loadAnimation(context, R.anim.popup_frame);
		anime.setAnimationListener(new AnimationEndListener(this));
		rootView.setAnimation(anime);
	}

	@Override
	public final void dismiss(boolean fadeOutOrNot) {
		super.dismiss(fadeOutOrNot);
		// Clears everything from the container and resets it to full width, wrap-content height,
		// aligned to the parent bottom. Then it calls onCancel on the listener, if one is set.
		container.removeAllViews();
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		container.setLayoutParams(param);
		if (null != listener)
			listener.onCancel();
	}

	
	@Override
	public final void onChanged(WheelView wheel, int newIndex) {
	}

	@Override
	public final int getHeight() {
		// Gives 0 until a layout has been inflated.
		return (rootView == null) ? 0 : rootView.getHeight();
	}
	
	OutgoCallback listener = null;

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Switching filters also fires for the button being unchecked. That event is ignored so
		// each switch runs only one query.
		if(!isChecked) return;
		String query="";
		switch(button.getId())
		{
			case R.id.rbAll:
				query = "SELECT ID AS _ID, NAME AS _NAME FROM TBL_TRADETARGET WHERE ENABLE = 1 ORDER BY ORDERNO ASC";
				break;
			// The letter filters keep rows whose PINYIN starts with one of five letters (six for
			// u–z). They sort by PINYIN instead of ORDERNO.
			case R.id.rbAtoE:
				query = "SELECT ID AS _ID, NAME AS _NAME FROM TBL_TRADETARGET WHERE ENABLE = 1 AND (PINYIN LIKE 'a%' OR PINYIN LIKE 'b%' OR PINYIN LIKE 'c%' OR PINYIN LIKE 'd%' OR PINYIN LIKE 'e%') ORDER BY PINYIN ASC";
				break;				
			case R.id.rbFtoJ:
				query = "SELECT ID AS _ID, NAME AS _NAME FROM TBL_TRADETARGET WHERE ENABLE = 1 AND (PINYIN LIKE 'f%' OR PINYIN LIKE 'g%' OR PINYIN LIKE 'h%' OR PINYIN LIKE 'i%' OR PINYIN LIKE 'j%') ORDER BY PINYIN ASC";
				break;				
			case R.id.rbKtoO:
				query = "SELECT ID AS _ID, NAME AS _NAME FROM TBL_TRADETARGET WHERE ENABLE = 1 AND (PINYIN LIKE 'k%' OR PINYIN LIKE 'l%' OR PINYIN LIKE 'm%' OR PINYIN LIKE 'n%' OR PINYIN LIKE 'o%')ORDER BY PINYIN ASC";
				break;				
			case R.id.rbPtoT:
				query = "SELECT ID AS _ID, NAME AS _NAME FROM TBL_TRADETARGET WHERE ENABLE = 1 AND (PINYIN LIKE 'p%' OR PINYIN LIKE 'q%' OR PINYIN LIKE 'r%' OR PINYIN LIKE 's%' OR PINYIN LIKE 't%') ORDER BY PINYIN ASC";
				break;				
			case R.id.rbUtoZ:
				query = "SELECT ID AS _ID, NAME AS _NAME FROM TBL_TRADETARGET WHERE ENABLE = 1 AND (PINYIN LIKE 'u%' OR PINYIN LIKE 'v%' OR PINYIN LIKE 'w%' OR PINYIN LIKE 'x%' OR PINYIN LIKE 'y%' OR PINYIN LIKE 'z%') ORDER BY PINYIN ASC";
				break;				
		}
		// An unmatched button id leaves query empty, so the current cursor and list stay as they
		// are.
		if(query.length()>0)
		{
			// The new cursor replaces the field. It is registered with the activity here, and
			// registered again inside rebindList.
			cursor = FrameManager.getInstance().getDatabase().rawQuery(query, null);
			((Activity)context).startManagingCursor(cursor);
			rebindList();
		}
	}
}
