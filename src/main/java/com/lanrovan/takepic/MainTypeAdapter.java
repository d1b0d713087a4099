/*
 * Supplies wheel pages that each show up to eight names from a cursor on eight radio buttons laid
 * out as a 4x2 grid. getItem reads one page of rows into an ItemBuffer, labels the buttons and
 * restores the remembered selection only on the page where it was made. selectAt and pressAt turn
 * a touch point into a cell through cellIndex. Checking a filled button sends that row's _ID to
 * the IdCallback listener.
 */
package com.lanrovan.takepic;

import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanrovan.takepic.widget.AbstractWheelAdapter;

public final class MainTypeAdapter extends AbstractWheelAdapter implements CompoundButton.OnCheckedChangeListener {
	@Override
	public final int getItemsCount() {
		// Integer division plus one: 17 rows give 17/8 + 1 = 3 pages, 0 rows give 1 page, and 16
		// rows give 3 pages, the last of which holds no rows.
		return cursor.getCount() / perPage + 1;
	}

	public MainTypeAdapter(Context newContext, Cursor newCursor, int initialPage, int selectedIndex) {
		super(newContext);
		this.cursor = newCursor;
		this.selectedIndex = selectedIndex;
		this.initialPage = initialPage;
		// lastPage starts at initialPage, so the given selectedIndex is checked on the page first
		// displayed.
		lastPage=initialPage;
	}

	@Override
	public final int getInitialItem() {
		return initialPage;
	}

	private int currentPage;
	private int initialPage;
	private int lastPage;
	private Cursor cursor;
	private int selectedIndex;

	/**
	 * Must stay equal to the eight buttons per page and the eight cells cellIndex returns.
	 */
	static int perPage = 8;
	private IdCallback listener;

	@Override
	public final View getItem(int index, View convertView) {
		if (index < 0 || index >= getItemsCount()) return null;
		ItemBuffer buffer = null;
		// A buffer is built only if the page's first row exists. For example, page 2 of 19 rows
		// fills positions 16–18, and positions 19–23 fail moveToPosition, leaving their slots
		// null.
		if (cursor != null && cursor.moveToPosition(perPage * index)) {
			buffer = new ItemBuffer(this);
			for (int i = 0; i < perPage; i++)
				if (cursor.moveToPosition(perPage * index + i)) {
					buffer.names[i] = cursor.getString(cursor.getColumnIndex("_NAME"));
					buffer.ids[i] = cursor.getInt(cursor.getColumnIndex("_ID"));
				}
		}
		View itemView = createView(R.layout.list_item_choose_main_type);

		RadioButton rb1 = (RadioButton) itemView.findViewById(R.id.rbChooseMainType1);
		RadioButton rb2 = (RadioButton) itemView.findViewById(R.id.rbChooseMainType2);
		RadioButton rb3 = (RadioButton) itemView.findViewById(R.id.rbChooseMainType3);
		RadioButton rb4 = (RadioButton) itemView.findViewById(R.id.rbChooseMainType4);

		RadioButton rb5 = (RadioButton) itemView.findViewById(R.id.rbChooseMainType5);
		RadioButton rb6 = (RadioButton) itemView.findViewById(R.id.rbChooseMainType6);
		RadioButton rb7 = (RadioButton) itemView.findViewById(R.id.rbChooseMainType7);
		RadioButton rb8 = (RadioButton) itemView.findViewById(R.id.rbChooseMainType8);

		// The field is replaced with each newly built page's buttons, so selectAt and pressAt act
		// on the page built most recently.
		buttons = new RadioButton[] { rb1, rb2, rb3, rb4, rb5, rb6, rb7, rb8 };
		for (RadioButton button : buttons) {
			button.setChecked(false);
			button.setShadowLayer(0, 0, 0, context.getResources().getColor(R.color.list_shadow));
		}
	
		currentPage = index;
		// The stored selection is restored only when this page is the one where it was last made.
		if (selectedIndex >= 0 && selectedIndex < perPage && currentPage == lastPage) {
			buttons[selectedIndex].setChecked(true);
		}

		// Empty slots show an ellipsis and get a PieTypeCheckListener. Filled slots carry the
		// buffer as a tag, which onCheckedChanged reads back.
		for (int item = 0; item < perPage; item++) {
			if (buffer == null || buffer.names[item] == null
					|| buffer.names[item].length() <= 0) {
				buttons[item].setText("…");
				buttons[item].setOnCheckedChangeListener(new PieTypeCheckListener(this));
			} else {
				buttons[item].setTag(buffer);
				buttons[item].setText(buffer.names[item]);
				buttons[item].setOnCheckedChangeListener(this);
			}
		}

		return itemView;
	}

	// maps a touch point to one of the 4x2 cells of a page
	private static int cellIndex(float x, float y, float w, float h) {
		// x is split into quarters of w and y into halves of h, giving cells 0–3 on top and 4–7
		// below. For w=400, h=200, a point at x=250, y=150 falls in the third column and bottom
		// half, which is cell 6.
		if (x < w / 4) {
			return y < h / 2 ? 0 : 4;
		} else if (x < w / 2) {
			return y < h / 2 ? 1 : 5;
		} else if (x < 3 * w / 4) {
			return y < h / 2 ? 2 : 6;
		}
		return y < h / 2 ? 3 : 7;
	}

	private RadioButton[] buttons;

	@Override
	protected final void configureTextView(TextView view) {
		if (view != null)
			view.setGravity(Gravity.CENTER);
	}

	@Override
	public final CharSequence getItemText(int index) {
		return null;
	}

	/**
	 * Records the current page and the touched cell as the selection. Checking the button then
	 * fires onCheckedChanged.
	 */
	public final void selectAt(float x, float y, int w, int h) {
		if (buttons != null && buttons.length > 0) {
			int index = cellIndex(x, y, w, h);
			for (RadioButton button : buttons) {
				button.setChecked(false);
			}
			lastPage=currentPage;
			selectedIndex=index;
			buttons[index].setChecked(true);
		}
	}
	
	/**
	 * Clears the pressed state of every button, then presses only the cell under the point when
	 * pressed is true.
	 */
	public final void pressAt(float x, float y, boolean pressed, int w, int h) {
		if (buttons != null && buttons.length > 0) {
			for (RadioButton button : buttons) {
				button.setPressed(false);
			}			
			if (pressed) {
				int index = cellIndex(x, y, w, h);
				buttons[index].setPressed(true);
			}
		}
	}

	public final void setListener(IdCallback newListener) {
		this.listener = newListener;
	}

	public final void setPressedAt(boolean pressed, int w, int h) {
		// The point (0,0) always maps to cell 0.
		pressAt(0, 0, pressed, w, h);
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Acts only on the button becoming checked. The view id gives the slot, and that slot's id
		// is read from the tagged buffer.
		if (isChecked && listener != null) {
			ItemBuffer buffer = (ItemBuffer) button.getTag();
			switch (button.getId()) {
			case R.id.rbChooseMainType1:
				listener.onIdSelected(buffer.ids[0]);
				break;
			case R.id.rbChooseMainType2:
				listener.onIdSelected(buffer.ids[1]);
				break;
			case R.id.rbChooseMainType3:
				listener.onIdSelected(buffer.ids[2]);
				break;
			case R.id.rbChooseMainType4:
				listener.onIdSelected(buffer.ids[3]);
				break;
			case R.id.rbChooseMainType5:
				listener.onIdSelected(buffer.ids[4]);
				break;
			case R.id.rbChooseMainType6:
				listener.onIdSelected(buffer.ids[5]);
				break;
			case R.id.rbChooseMainType7:
				listener.onIdSelected(buffer.ids[6]);
				break;
			case R.id.rbChooseMainType8:
				listener.onIdSelected(buffer.ids[7]);
				break;
			}
		}
	}
}
