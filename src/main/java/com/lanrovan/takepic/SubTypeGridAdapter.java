/*
 * Pages a cursor of sub-types into a wheel, eight per page laid out as four columns by two rows of
 * radio buttons. getItem reads one page's names and ids into a PageBuffer and tags each filled
 * button with it; checking a filled button reports that id to the selection listener. Touch
 * coordinates map to a slot through getSubTypeIndex, and selectAt and pressAt act on the buttons
 * of the page built most recently. With parentId 0, empty slots stay blank; otherwise they show an
 * ellipsis with their own listener.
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

public final class SubTypeGridAdapter extends AbstractWheelAdapter implements CompoundButton.OnCheckedChangeListener {
    private Cursor cursor;

    private int initialPage;

    /**
     * Every per-page loop and the eight-button layout depend on this being 8.
     */
    static int pageSize = 8;

    private RadioButton[] radioButtons;

    /**
     * selectedPage and selectedIndex together name the checked slot, which getItem re-checks when
     * it rebuilds that page.
     */
    private int selectedPage;

    private int selectedIndex;

    /**
     * The page that getItem built last, which is the page radioButtons belongs to.
     */
    private int pageIndex;

    private ValueListener selectionListener;

    long parentId;

    public SubTypeGridAdapter(Context context, Cursor data, int initialPage, int selectedRow, long parentId) {
        super(context);
        this.cursor = data;
        this.initialPage = initialPage;
        this.selectedPage = initialPage;
        this.selectedIndex = selectedRow;
        this.parentId = parentId;
    }

    /**
     * Slots run row by row: 0 to 3 on top, 4 to 7 below. Example with width 400 and height 200: x
     * 250 is not below 100 or 200 but is below 300, so it falls in column 2; y 150 is not below
     * 100, so the slot is 6.
     */
    private static int getSubTypeIndex(float x, float y, float width, float height) {
        return x < width / 4 ? (y < height / 2 ? 0 : 4) :

        x < width / 2 ? (y < height / 2 ? 1 : 5) :

        x < width * 3 / 4 ? (y < height / 2 ? 2 : 6) :

        (y < height / 2 ? 3 : 7);
    }

    @Override
    public final int getItemsCount() {
        // For parentId 0: fewer than 16 rows gives count/8+1, else count/8 rounded up, e.g. 10 rows
        // give 2 and 20 rows give 3. Otherwise it is always count/8+1, e.g. 16 rows give 3.
        if (parentId == 0)
            return cursor.getCount() < pageSize * 2 ? (cursor.getCount() / pageSize + 1) : (cursor.getCount() + pageSize - 1) / pageSize;
        else
            return cursor.getCount() / pageSize + 1;
    }

    @Override
    public final View getItem(int index, View view) {
        // Pages outside the count from getItemsCount give null.
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }

        PageBuffer pageBuffer = null;
        // If the page's first row does not exist, for example the extra trailing page, pageBuffer
        // stays null and every slot is treated as empty. Example with 10 rows: page 1 reads rows 8
        // and 9, and slots 2 to 7 stay empty.
        if (cursor != null && cursor.moveToPosition(pageSize * index)) {
            pageBuffer = new PageBuffer(this);
            for (int i = 0; i < pageSize; i++) {
                if (cursor.moveToPosition(pageSize * index + i)) {
                    pageBuffer.names[i] = cursor.getString(cursor.getColumnIndex("_NAME"));
                    pageBuffer.ids[i] = cursor.getInt(cursor.getColumnIndex("_ID"));
                }
            }
        }

        // A new view is inflated every time, and the view passed in is not reused.
        view = createView(R.layout.list_item_choose_sub_type);

        // Replaced on each call, so later selectAt and pressAt calls act on this page.
        radioButtons = new RadioButton[pageSize];
        radioButtons[0] = ((RadioButton) view.findViewById(R.id.rbChooseSubType1));
        radioButtons[1] = ((RadioButton) view.findViewById(R.id.rbChooseSubType2));
        radioButtons[2] = ((RadioButton) view.findViewById(R.id.rbChooseSubType3));
        radioButtons[3] = ((RadioButton) view.findViewById(R.id.rbChooseSubType4));
        radioButtons[4] = ((RadioButton) view.findViewById(R.id.rbChooseSubType5));
        radioButtons[5] = ((RadioButton) view.findViewById(R.id.rbChooseSubType6));
        radioButtons[6] = ((RadioButton) view.findViewById(R.id.rbChooseSubType7));
        radioButtons[7] = ((RadioButton) view.findViewById(R.id.rbChooseSubType8));
        for (RadioButton radio : radioButtons) {
            radio.setChecked(false);
        }

        pageIndex = index;
        // The stored selection is checked before any listener is attached, so restoring it fires
        // no callback.
        if (selectedIndex >= 0 && selectedIndex < pageSize) {
            if (pageIndex == selectedPage)
                radioButtons[selectedIndex].setChecked(true);
        }

        for (int i = 0; i < pageSize; i++) {
            if (pageBuffer != null && pageBuffer.names[i] != null && pageBuffer.names[i].length() > 0) {
                radioButtons[i].setTag(pageBuffer);
                radioButtons[i].setText(pageBuffer.names[i]);
                radioButtons[i].setOnCheckedChangeListener(this);
            } else {
                // Blank slots with parentId 0 get no listener, so checking them reports nothing.
                if (this.parentId == 0)
                    radioButtons[i].setText("");
                else {
                    radioButtons[i].setText("…");
                    radioButtons[i].setOnCheckedChangeListener(new CheckedInputListener(this));
                }
            }
        }

        return view;
    }

    @Override
    public final CharSequence getItemText(int index) {
        return null;
    }

    @Override
    protected final void configureTextView(TextView view) {
        if (view != null) {
            view.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Unchecks every slot on the current page, records that page and the slot under the point,
     * then checks the slot. This triggers onCheckedChanged only for a filled slot, or
     * CheckedInputListener for an ellipsis slot.
     */
    public final void selectAt(float x, float y, int width, int height) {
        if (null != radioButtons && radioButtons.length > 0) {
            int index = getSubTypeIndex(x, y, width, height);

            for (RadioButton radio : radioButtons) {
                radio.setChecked(false);
            }
            selectedPage = this.pageIndex;
            selectedIndex = index;
            radioButtons[index].setChecked(true);
        }
    }

    /**
     * Clears the pressed state on all slots, then, if pressed is true, marks the slot under the
     * point as pressed.
     */
    public final void pressAt(float x, float y, boolean pressed, int width, int height) {
        if (null != radioButtons && radioButtons.length > 0) {
            for (RadioButton radio : radioButtons) {
                radio.setPressed(false);
            }
            if (pressed) {
                int index = getSubTypeIndex(x, y, width, height);
                radioButtons[index].setPressed(true);
            }
        }
    }

    public final void setSelectionListener(ValueListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Uses point (0, 0), so pressed marks slot 0, the top-left slot, and false clears every slot.
     */
    public final void setPressedAt(boolean pressed, int width, int height) {
        this.pressAt(0, 0, pressed, width, height);
    }

    @Override
    public final int getInitialItem() {
        return initialPage;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only filled slots have this listener, so the tag is always a PageBuffer here. The button
        // id picks the slot, and an unknown id reports nothing.
        if (isChecked && selectionListener != null) {
            PageBuffer pageBuffer = (PageBuffer) buttonView.getTag();
            int id = 0;
            switch (buttonView.getId()) {
            case R.id.rbChooseSubType1:
                id = pageBuffer.ids[0];
                break;
            case R.id.rbChooseSubType2:
                id = pageBuffer.ids[1];
                break;
            case R.id.rbChooseSubType3:
                id = pageBuffer.ids[2];
                break;
            case R.id.rbChooseSubType4:
                id = pageBuffer.ids[3];
                break;
            case R.id.rbChooseSubType5:
                id = pageBuffer.ids[4];
                break;
            case R.id.rbChooseSubType6:
                id = pageBuffer.ids[5];
                break;
            case R.id.rbChooseSubType7:
                id = pageBuffer.ids[6];
                break;
            case R.id.rbChooseSubType8:
                id = pageBuffer.ids[7];
                break;
            default:
                return;
            }
            selectionListener.onValueSelected(id);
        }
    }
}
