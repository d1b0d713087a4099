/*
 * Pop-up type picker with two paged wheels: main types, and the sub types of one main type. create
 * inflates a layout sized to the screen into container and wires indicators and listeners. It then
 * queries the main types, and loadSubTypes fills both wheels before show animates the panel.
 * selectedId names a sub type whose main type is selectedId / 10000; the locate methods turn this
 * into a page and an index within an 8-item page. updateSelection rebuilds both wheels, and
 * dismiss empties container and tells the listener.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanrovan.FrameManager;
import com.lanrovan.takepic.widget.CircleFlowIndicator;
import com.lanrovan.takepic.widget.OnWheelChangedListener;
import com.lanrovan.takepic.widget.PopupBase;
import com.lanrovan.takepic.widget.WheelView;

public final class PhotoEditFragment extends PopupBase
		implements OnWheelChangedListener {
	private ViewGroup container;
	private Context context = null;
	private LinearLayout rootView = null;
	
	public MainTypeAdapter mainAdapter;
	WheelView mainWheel = null;

	WheelView subWheel = null;
	
	private int mainPosition = -1;
	private int subPosition = -1;
	long selectedId;
	
	public SubTypeGridAdapter subAdapter;
    Cursor subCursor;
    
	// 定位选中大类所在的页（每页8项），并记录其在页内的位置
	private int locateMainPage(final Cursor dataCursor) {
		// Scans from the first row for an _ID equal to selectedId / 10000. For example, index 10
		// gives page 1 and mainPosition 2. With no match, or a null or empty cursor, mainPosition
		// ends at -1 and page 0 is returned.
		int page = 0;
		if (dataCursor != null && dataCursor.moveToFirst()) {
			for (int i = 0; i < dataCursor.getCount(); i++) {
				if (dataCursor.getLong(dataCursor
				                .getColumnIndex("_ID")) == selectedId / 10000L) {
					mainPosition = i % 8;
					page = i / 8;
					break;
				} else {
					mainPosition = -1;
				}
				dataCursor.moveToNext();
			}
		} else {
			mainPosition = -1;
		}
		return page;
	}
	
	// 定位选中小类所在的页（每页8项），并记录其在页内的位置
	private int locateSubPage(final Cursor dataCursor) {
		// Same scan against the full selectedId; for example, index 17 gives page 2 and
		// subPosition 1.
		int page = 0;
		if (dataCursor != null && dataCursor.moveToFirst()) {
			for (int i = 0; i < dataCursor.getCount(); i++) {
				if (dataCursor.getLong(dataCursor
			                .getColumnIndex("_ID")) == selectedId ) {
					subPosition = i % 8;
					page = i / 8;
					break;
				} else {
					subPosition = -1;
				}
				dataCursor.moveToNext();
			}
		} else {
			subPosition = -1;
		}
		return page;
	}
	
	public static PhotoEditFragment create(final ViewGroup container,
			final Context context, final long selectedId) {
		// Returns null without building anything when context or container is null.
		if (context == null || container == null) {
			return null;
		}

		PhotoEditFragment popup = new PhotoEditFragment();
		popup.container = container;
		popup.context = context;
		popup.selectedId = selectedId;

		LayoutInflater li = (LayoutInflater) popup.context.getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
		
		// Same size rule as the calculator. Because container is passed as root, the layout is
		// attached to it and inflate returns container itself, so rootView is container.
		DisplayMetrics dm = MyApp.appContext.getResources().getDisplayMetrics();
		if (dm.heightPixels > 240 && dm.widthPixels > 240) {
			if (dm.heightPixels > 320 && dm.widthPixels > 320)
				popup.rootView = (LinearLayout)li.inflate(
					R.layout.choose_outgo_type_view, popup.container);
			else
				popup.rootView = (LinearLayout)li.inflate(
					R.layout.choose_outgo_type_for_hvga, popup.container);
		} else {
			popup.rootView = (LinearLayout)li.inflate(
				R.layout.choose_outgo_type_for_qvga, popup.container);
		}
		// Each wheel reports page changes to its circle indicator and to this popup, and gets its
		// own click and scroll listeners.
		popup.mainWheel = (WheelView) popup.rootView.findViewById(R.id.mainType);
		CircleFlowIndicator mainIndicator = (CircleFlowIndicator)popup.rootView.findViewById(R.id.viewflowCircle1);
		popup.mainWheel.setChangedListener(mainIndicator);
		popup.mainWheel.addChangeListener(popup);
		popup.mainWheel.setClickListener(new TouchDragListener(popup));
		popup.mainWheel.setScrollListener(new GestureListener(popup));
		
        popup.subWheel = (WheelView) popup.rootView.findViewById(R.id.subType);
        
        CircleFlowIndicator indicator = (CircleFlowIndicator)popup.rootView.findViewById(R.id.viewflowCircle2);
        popup.subWheel.setChangedListener(indicator);
        popup.subWheel.addChangeListener(popup);
        // On the sub wheel, WheelScrollListener is the click listener; it selects the sub type at
        // the given point.
        popup.subWheel.setClickListener(new WheelScrollListener(popup));
        popup.subWheel.setScrollListener(new ImageTouchListener(popup));			
		
        // Enabled main types, plus one extra row with id 0, order -1 and the txtCommonUse text as
        // name, sorted by order; UNION also drops duplicate rows.
        String mainSQL = String.format(
        		"SELECT ID AS _ID, NAME AS _NAME, ORDERNO AS _ORDERNO FROM TBL_OUTGOMAINTYPEINFO" +
                " WHERE ENABLE = 1 " +
                "UNION " +
                "SELECT 0 AS _ID, '%s' AS _NAME, -1 AS _ORDERNO " +
                "ORDER BY _ORDERNO ASC",
                popup.context.getString(R.string.txtCommonUse));
        popup.mainCursor = FrameManager.getInstance().getDatabase().rawQuery(mainSQL, null);

        // Must come after the query, because loadSubTypes reads mainCursor.
        popup.loadSubTypes();

        popup.show();
		return popup;
	}
	
	/**
	 * Walks mainCursor from its first row looking for a matching _ID; the cursor is left on the
	 * match or past the end.
	 */
	private boolean hasMainType(final long mainId) {
        if (mainCursor != null && mainCursor.moveToFirst()) {
            do {
                if (mainCursor.getLong(
                	mainCursor.getColumnIndex("_ID"))
                                == mainId)
                    return true;
            } while (mainCursor.moveToNext());
        }
		return false;
	}
	
	/**
	 * Returns 0 when mainCursor is null or has no rows.
	 */
	private long firstMainId() {
		if (mainCursor != null && mainCursor.moveToFirst())
			return mainCursor.getLong(
				mainCursor.getColumnIndex("_ID"));
		else
			return 0L;
	}
	
	private Cursor mainCursor;

    /**
     * Binds the main wheel at the located page. It then queries the sub types of the selected main
     * type, or of the first main type when that one is not listed. For example, selectedId 30005
     * picks main type 3 and sub types whose _ID / 10000 is 3.
     */
    private void loadSubTypes() {
        ((Activity)context).startManagingCursor(mainCursor);
        // Arguments are evaluated left to right, so locateMainPage sets mainPosition before it is
        // read here.
        mainAdapter = new MainTypeAdapter (
        	context, mainCursor, locateMainPage(mainCursor), mainPosition);
        mainAdapter.setListener(new SubtypeQueryCallback(this));
        mainWheel.setAdapter(mainAdapter);

        String subSQL;
		if (hasMainType(selectedId / 10000L)) {
			subSQL = "SELECT ID AS _ID, NAME AS _NAME FROM TBL_OUTGOSUBTYPEINFO"
					+ " WHERE ENABLE = 1 AND _ID / 10000 = "
					+ selectedId / 10000L
					+ " ORDER BY ORDERNO ASC";
		} else {
			subSQL = "SELECT ID AS _ID, NAME AS _NAME FROM TBL_OUTGOSUBTYPEINFO"
					+ " WHERE ENABLE = 1 AND _ID / 10000 = "
					+ firstMainId()
					+ " ORDER BY ORDERNO ASC";
		}
		
		subCursor = FrameManager.getInstance().getDatabase().rawQuery(
				subSQL, null);
		// Makes the same main-type choice as the query above.
		bindSubTypes((hasMainType(selectedId / 10000L))
				? selectedId / 10000L : firstMainId());
    }

    /**
     * Binds whatever subCursor currently holds, passing mainId, the located page and the in-page
     * position to the adapter.
     */
    final void bindSubTypes (final long mainId)
	{
		((Activity)context).startManagingCursor(subCursor);
		subAdapter =
			new SubTypeGridAdapter(context, 
				subCursor,
				locateSubPage(subCursor),
				subPosition,
				mainId
		);
		subAdapter.setSelectionListener(new ValueForwarder(this));
		subWheel.setAdapter(subAdapter);
	}
    
	@Override
	public final void onChanged(WheelView wheel, int newValue) {
	}

	@Override
	public final void show() {
		// The pop-up animation runs on rootView, and AnimationEndListener2 receives its end.
		super.show();
		Animation loadAnimation =
			AnimationUtils.loadAnimation(context, R.anim.popup_frame);
		
		loadAnimation.setAnimationListener(
			new AnimationEndListener2(this));
		rootView.setAnimation(loadAnimation);
	}
	
	@Override
	public final void updateSelection(long selectedId) {
		// A zero id keeps the current selection. Either way, both wheels are rebound with a new
		// sub-type query over the existing mainCursor.
		if (selectedId != 0L) {
			this.selectedId = selectedId;
		}
        loadSubTypes();
	}
	
	/**
	 * Package-visible; while it is null, dismissal is not reported.
	 */
	OutgoListener listener = null;
	public final void setListener(OutgoListener listener) {
		this.listener = listener;
	}

	@Override
	public final void dismiss(boolean removeFromContainer) {
		// Removes everything from container, including the inflated layout, restores
		// bottom-aligned RelativeLayout params, and then calls onDismissed.
		super.dismiss(removeFromContainer);

		container.removeAllViews();
		RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.FILL_PARENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
		clp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		container.setLayoutParams(clp);

		if (listener != null)
			listener.onDismissed();
	}
	
	@Override
	public final int getHeight() {
		if (rootView == null)
			return 0;
		else
			return rootView.getHeight();
	}
}
