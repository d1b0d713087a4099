/*
 * Builds wheel pages on demand. getItem reads up to 12 cursor rows from position 12 × index,
 * inflates a fresh page, wires its radio buttons and keeps them as the current page. The touch
 * helpers map a point on that page to a cell to press or check. A checked filled cell reports its
 * id and name to the listener. The chosen cell survives page rebuilds through lastPage and
 * selectedIndex.
 */
package com.lanrovan.takepic;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.lanrovan.takepic.widget.AbstractWheelAdapter;

/**
 * Wheel adapter of ChooseTargetPopup: each item is one page of up to 12 trade targets laid out 4x3,
 * filled from the cursor's _ID and _NAME columns. It is the 12-cell twin of MainTypeAdapter.
 */
public final class ChooseTargetAdapter extends AbstractWheelAdapter implements CompoundButton.OnCheckedChangeListener {
	// must equal ChooseTargetPopup.targetsPerPage and the cells of list_item_choose_target
	static int pageSize = 12;
	private static final int[] cellIds = { R.id.rbChooseTarget1, R.id.rbChooseTarget2, R.id.rbChooseTarget3,
			R.id.rbChooseTarget4, R.id.rbChooseTarget5, R.id.rbChooseTarget6, R.id.rbChooseTarget7,
			R.id.rbChooseTarget8, R.id.rbChooseTarget9, R.id.rbChooseTarget10, R.id.rbChooseTarget11,
			R.id.rbChooseTarget12 };

	private Cursor cursor;
	private int initialPage;
	private int lastPage;
	private int currentPage;
	private int selectedIndex;
	private ItemPickListener listener;
	// the cells of the page built last
	RadioButton[] buttons = new RadioButton[0];

	public ChooseTargetAdapter(Context context, Cursor cursor, int page, int selectedPos) {
		super(context);
		this.cursor = cursor;
		this.initialPage = page;
		this.lastPage = page;
		this.selectedIndex = selectedPos;
	}

	@Override
	public final int getItemsCount() {
		// Counts whole pages plus one. For example, 25 rows give 25 / 12 + 1 = 3 pages.
		return cursor.getCount() / pageSize + 1;
	}

	@Override
	public final int getInitialItem() {
		// the wheel opens on this page
		return initialPage;
	}

	@Override
	protected final CharSequence getItemText(int index) {
		return null;
	}

	@Override
	public final View getItem(int index, View convertView) {
		// A page index out of range returns null instead of a view.
		if (index < 0 || index >= getItemsCount()) return null;
		NameValueHolder holder = new NameValueHolder(this);
		for (int i = 0; i < pageSize; i++) {
			// Rows past the end of the cursor leave their holder slot empty, so those cells become
			// the "…" cells below.
			if (cursor.moveToPosition(pageSize * index + i)) {
				holder.names[i] = cursor.getString(cursor.getColumnIndex("_NAME"));
				holder.values[i] = cursor.getInt(cursor.getColumnIndex("_ID"));
			}
		}
		View page = createView(R.layout.list_item_choose_target);
		buttons = new RadioButton[pageSize];
		for (int i = 0; i < pageSize; i++) {
			buttons[i] = (RadioButton) page.findViewById(cellIds[i]);
		}
		currentPage = index;
		// The saved cell is checked before any listener is attached, so restoring it reports
		// nothing.
		if (selectedIndex >= 0 && selectedIndex < pageSize && currentPage == lastPage) {
			buttons[selectedIndex].setChecked(true);
		}
		for (int i = 0; i < pageSize; i++) {
			// An empty cell shows "…" and opens InputTradeTarget.
			if (holder.names[i] == null || holder.names[i].length() <= 0) {
				buttons[i].setText("…");
				buttons[i].setOnCheckedChangeListener(new TargetRadioListener(this));
			} else {
				// Every filled cell of a page shares one holder; onCheckedChanged finds its slot
				// by the button's id.
				buttons[i].setTag(holder);
				buttons[i].setText(holder.names[i]);
				buttons[i].setOnCheckedChangeListener(this);
			}
		}
		return page;
	}

	// maps a touch point to one of the 4x3 cells of a page
	private static int cellIndex(float x, float y, float w, float h) {
		// Example: w 400, h 300, touch at (250, 120) gives col = 1000 / 400 = 2 and row = 360 /
		// 300 = 1, so cell 1 × 4 + 2 = 6. Points off the page clamp to the edge cells.
		int col = Math.min(3, Math.max(0, (int) (x * 4 / w)));
		int row = Math.min(2, Math.max(0, (int) (y * 3 / h)));
		return row * 4 + col;
	}

	public final void selectByTouch(float x, float y, int w, int h) {
		// Does nothing until getItem has built a page, since buttons starts empty.
		if (buttons.length > 0) {
			int index = cellIndex(x, y, w, h);
			for (RadioButton button : buttons) {
				button.setChecked(false);
			}
			// Keeps the page and cell so that getItem re-checks them when that page is built
			// again. Checking fires that cell's listener.
			lastPage = currentPage;
			selectedIndex = index;
			buttons[index].setChecked(true);
		}
	}

	public final void pressByTouch(float x, float y, boolean pressed, int w, int h) {
		// Every cell is released first, so at most one shows pressed.
		for (RadioButton button : buttons) {
			button.setPressed(false);
		}
		if (pressed && buttons.length > 0) {
			buttons[cellIndex(x, y, w, h)].setPressed(true);
		}
	}

	public final void pressAt(boolean pressed, int w, int h) {
		// Always presses or releases cell 0, the top-left one.
		pressByTouch(0, 0, pressed, w, h);
	}

	public final void setListener(ItemPickListener newListener) {
		this.listener = newListener;
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Unchecking reports nothing. Only the cell whose id matches a position in cellIds reports
		// that slot's value and name.
		if (isChecked && listener != null) {
			NameValueHolder holder = (NameValueHolder) button.getTag();
			for (int i = 0; i < pageSize; i++) {
				if (cellIds[i] == button.getId()) {
					listener.onItemPicked(holder.values[i], holder.names[i]);
				}
			}
		}
	}
}
