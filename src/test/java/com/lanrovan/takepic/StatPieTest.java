/*
 * Checks the statistics tab against outgoes saved in a fresh, offline book: the pie's slices per
 * main type and per trade target, and moving a month back by a drag. It also checks QueryInfo
 * equality. Slices are read straight from the Pie's private data and total fields, so the
 * assertions see what the pie will draw.
 */
package com.lanrovan.takepic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.lanrovan.CoreTestSupport;
import com.lanrovan.FrameManager;
import com.lanrovan.takepic.widget.Pie;

import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The statistics tab: the month's pie by main type and by trade target, and dragging to a month. */
@RunWith(RobolectricTestRunner.class)
public class StatPieTest {

	/**
	 * Runs before every test, so each starts from a fresh book with the network off.
	 */
	@Before
	public void freshBookOffline() throws Exception {
		CoreTestSupport.start();
		CoreTestSupport.network(false);
	}

	/** The pie's slices as "label=amount" and its total, as it draws them. */
	static String slices(Lanrovan365 act) {
		Pie pie = (Pie) act.findViewById(R.id.pieView);
		StringBuilder sb = new StringBuilder();
		// Each row is a Hashtable; the amount under TAG_FIRST is printed as stored, while total, a
		// double, is formatted to two decimals.
		for (Object o : (ArrayList) ReflectionHelpers.getField(pie, "data")) {
			Hashtable row = (Hashtable) o;
			sb.append(row.get("TAG_LABLE")).append('=').append(row.get("TAG_FIRST")).append(' ');
		}
		double total = ReflectionHelpers.getField(pie, "total");
		return sb.append("total=").append(AppUtil.formatAmount(total, 2)).toString();
	}

	@Test
	public void pieSumsTheMonthByMainTypeAndByTargetAndDragMovesTheMonth() throws Exception {
		FrameManager.getInstance().getDatabase().execSQL(
				"insert into tbl_tradetarget (id, name) values (7, 'Cafe'), (8, 'Metro')");
		// As the expected strings show, amounts are in hundredths (1250 gives 12.50), types 10001
		// and 10002 both sum under Food, target 0 is left out of the by-target pie, and the fourth
		// argument 1 puts the 9.99 outgo in the month before.
		DetailTabTest.saveOutgo(1250, 10001, 7, 0, 1);
		DetailTabTest.saveOutgo(3000, 10002, 7, 0, 2);
		DetailTabTest.saveOutgo(200, 20001, 8, 0, 3);
		DetailTabTest.saveOutgo(10000, 30002, 0, 0, 4);
		DetailTabTest.saveOutgo(999, 30002, 8, 1, 4);

		Lanrovan365 act = DetailTabTest.open(R.id.rbStatement);
		assertEquals(DetailTabTest.month(0), act.tvTitle.getText().toString());
		assertEquals("Shopping=100.00 Food=42.50 Transport=2.00 total=144.50", slices(act));

		act.findViewById(R.id.statByTarget).performClick();
		assertEquals("Cafe=42.50 Metro=2.00 total=44.50", slices(act));

		// A release after dragging the pie more than a third of its width to the left: the month
		// before, for both pages.
		Pie pie = (Pie) act.findViewById(R.id.pieView);
		// 120 px of the 300 px width passes the third, 100 px; only the release is sent, the
		// scroll offset set here taking the place of the finger's movement.
		pie.layout(0, 0, 300, 300);
		pie.scrollTo(-120, 0);
		long t = SystemClock.uptimeMillis();
		pie.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 150, 150, 0));
		assertEquals(DetailTabTest.month(1), act.tvTitle.getText().toString());
		// The by-target page stays selected across the month change.
		assertEquals("Metro=9.99 total=9.99", slices(act));
		act.findViewById(R.id.statByMainType).performClick();
		assertEquals("Shopping=9.99 total=9.99", slices(act));
	}

	@Test
	public void queryFiltersEqualOnlyFiltersOfTheSameFieldsAndSortOrder() {
		QueryInfo filter = new QueryInfo(), other = new QueryInfo();
		assertEquals(filter, other);
		assertFalse(filter.equals(null));
		assertFalse(filter.equals("filter"));
		// Only sortMode differs, and that alone breaks equality.
		ReflectionHelpers.setField(other, "sortMode", 1);
		assertFalse(filter.equals(other));
	}
}
