/*
 * Exercises the custom widgets one by one inside a FrameLayout set as a plain Activity's content.
 * show lays a widget out at a fixed size. touch sends events that share the gesture's down time,
 * each 100 ms after the last. drag chains them into a press, two moves and an optional still hold
 * and release. settle steps the paused main looper while advancing the clock, so animations finish
 * before assertions.
 */
package com.lanrovan.takepic.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanrovan.takepic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	private Activity activity;
	private FrameLayout root;
	/**
	 * Down time of the gesture in progress; set only by an ACTION_DOWN and carried by every later
	 * MOVE and UP.
	 */
	private long down;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		root = new FrameLayout(activity);
		activity.setContentView(root);
	}

	private <T extends View> T show(T view, int w, int h) {
		root.addView(view, new FrameLayout.LayoutParams(w, h));
		// Settling before returning means the widget has its size when the test starts using it.
		settle();
		return view;
	}

	/** Runs the main looper, clock included, until the wheels' scroll animations are over. */
	private static void settle() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// One task at a time with 10 ms of clock added after each, so time-based animations
		// progress; the cap of 500 steps bounds it at about 5 s of clock if something keeps
		// posting.
		for (int i = 0; i < 500 && !looper.isIdle(); i++) {
			looper.runOneTask();
			SystemClock.sleep(10);
		}
		// Runs whatever is still due at the current time after the loop ends.
		looper.idle();
	}

	/** Moves come soon enough after the press not to make a long press. */
	private void touch(View v, int action, float x, float y) {
		// Every event is 100 ms after the previous one, and a move 100 ms after the press is well
		// under the platform's long-press timeout.
		SystemClock.sleep(100);
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			down = now;
		}
		MotionEvent e = MotionEvent.obtain(down, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		// Recycled right after dispatch, so widgets must not keep the event.
		e.recycle();
		settle();
	}

	private void drag(View v, float x1, float y1, float x2, float y2, boolean release) {
		touch(v, MotionEvent.ACTION_DOWN, x1, y1);
		touch(v, MotionEvent.ACTION_MOVE, x2, y2);
		touch(v, MotionEvent.ACTION_MOVE, x2, y2 + 1);
		if (release) { // held still before lifting
			// The pause and the MOVE at the same point that follows make the last movement before
			// lifting zero-distance, so the release comes from a finger at rest.
			SystemClock.sleep(1000);
			touch(v, MotionEvent.ACTION_MOVE, x2, y2 + 1);
			touch(v, MotionEvent.ACTION_UP, x2, y2 + 1);
		}
	}

	// --- wheel

	@Test
	public void pagedWheelTurnsOnePageAfterHalfAWidth() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.horizontal, "true").addAttribute(R.attr.visibleItems, "1").build();
		WheelView wheel = new WheelView(activity, attrs);
		wheel.setAdapter(new NumericWheelAdapter(activity, 1, 3, 1, null, ""));
		final List<Integer> pages = new ArrayList<Integer>();
		wheel.addChangeListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView w, int index) {
				pages.add(index);
			}
		});
		// At 300 px wide with one visible item a page is 300 px, so half a page is 150 px; the
		// drags below move 50 px and 200 px.
		show(wheel, 300, 100);

		drag(wheel, 250, 50, 200, 50, true); // a sixth of a page: springs back
		assertEquals(0, wheel.currentItem);
		drag(wheel, 250, 50, 50, 50, true); // two thirds: next page
		assertEquals(1, wheel.currentItem);
		drag(wheel, 250, 50, 50, 50, true);
		drag(wheel, 250, 50, 50, 50, true); // no page past the last one
		assertEquals(2, wheel.currentItem);
		// 200 px to the right turns back a page; the listener log shows every drag reports its
		// page on ending, even the spring-back (0) and the push past the end (2 again).
		drag(wheel, 50, 50, 250, 50, true);
		assertEquals(1, wheel.currentItem);
		// Listeners hear the page once each scroll has ended.
		assertEquals("[0, 1, 2, 2, 1]", pages.toString());
	}

	@Test
	public void horizontalWheelIsAsTallAsItsItems() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.horizontal, "true").addAttribute(R.attr.visibleItems, "1").build();
		WheelView wheel = new WheelView(activity, attrs);
		NumericWheelAdapter adapter = new NumericWheelAdapter(activity, 1, 3, 1, null, "");
		wheel.setAdapter(adapter);
		show(wheel, 300, 100);
		// Its items exist once it has a size; then it takes their height.
		wheel.setLayoutParams(new FrameLayout.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
		settle();
		// A fresh item for index 0, measured without limits, gives the height a WRAP_CONTENT wheel
		// should take.
		View item = adapter.getItem(0, null);
		item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		assertEquals(item.getMeasuredHeight(), wheel.getHeight());
	}

	@Test
	public void wheelTooShortForItsItemsOrClearedDrawsNothing() {
		WheelView wheel = show(new WheelView(activity, null), 300, 4); // five items of 0 px
		wheel.setAdapter(new NumericWheelAdapter(activity, 1, 3, 1, null, ""));
		// No assertion: the test passes if drawing with zero-height items and then clearing the
		// adapter throw nothing.
		Canvas canvas = new Canvas(Bitmap.createBitmap(300, 4, Bitmap.Config.ARGB_8888));
		wheel.draw(canvas);
		wheel.setAdapter(null);
	}

	@Test
	public void calendarWheelLabelsEachDayWithItsMonthAndDay() {
		View item = new CalendarAdapter(activity).getItem(40, null);
		// Labels are month-day without padding; index 40 as 2-10 fits counting from January 1, as
		// the 31 January days take indices 0 to 30 and 9 more reach February 10.
		assertEquals("2-10", ((TextView) item.findViewById(R.id.listitem1)).getText().toString());
	}

	@Test
	public void dateWheelsMoveThePopupDateAndClampTheDay() {
		FrameLayout frame = show(new FrameLayout(activity), 320, 400);
		DateTimePopup popup = DateTimePopup.create(frame, activity,
				new GregorianCalendar(2024, Calendar.MARCH, 31).getTime(), 5, false);
		settle();
		TextView week = (TextView) frame.findViewById(R.id.weekOfGiveDate);
		assertEquals("Sun", week.getText().toString());
		WheelView month = (WheelView) frame.findViewById(R.id.id_month);
		WheelView day = (WheelView) frame.findViewById(R.id.id_day);
		// Indices are zero-based: month 2 is March and day 30 the 31st; 31 March 2024 was a
		// Sunday.
		assertEquals(2, month.currentItem);
		assertEquals(30, day.currentItem);

		// The finger moves one item up: April, which has no 31st.
		int item = month.getHeight() / 3;
		// Taking a third of the wheel's height as one item, the finger rises item + 1 px, just
		// over one item.
		drag(month, 10, 2 * item, 10, item - 1, true);
		assertEquals(3, month.currentItem);
		// April has 30 days, so the 31st is clamped to index 29; 30 April 2024 is a Tuesday.
		assertEquals(29, day.currentItem);
		assertEquals(30, day.getAdapter().getItemsCount());
		assertEquals(new GregorianCalendar(2024, Calendar.APRIL, 30).getTime(), popup.selectedDate);
		assertEquals("Tue", week.getText().toString());
	}

	// --- pull to refresh

	private static final class Calls implements OnRefreshListener, TouchCallback, OnScrollOffsetListener {
		/**
		 * Only refreshes, swipes and swipe states are logged; the hint and scroll callbacks do
		 * nothing.
		 */
		final StringBuilder log = new StringBuilder();
		@Override public void onRefresh() { log.append("refresh "); }
		@Override public void showSwipeHint() { }
		@Override public void updateSwipeHint() { }
		@Override public void hideSwipeHint() { }
		@Override public void onSwipeLeft() { log.append("left "); }
		@Override public void onSwipeRight() { log.append("right "); }
		@Override public void onSwipeStateChanged(int state) { log.append(state).append(' '); }
		@Override public void onScroll(float distanceX) { }
	}

	private PullToRefreshListView list(Calls calls) {
		PullToRefreshListView list = new PullToRefreshListView(activity, null);
		String[] rows = new String[30];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = "row " + i;
		}
		list.setOnRefreshListener(calls);
		list.setOnTouchCallback(calls);
		list.setOnScrollOffsetListener(calls);
		show(list, 300, 400);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		// Selecting row 0 and settling puts the list at its top before any pull.
		list.setSelection(0);
		settle();
		return list;
	}

	private static String label(View list) {
		return ((TextView) list.findViewById(R.id.pull_to_refresh_text)).getText().toString();
	}

	@Test
	public void pullPastTheHeaderArmsAndReleaseRefreshes() {
		Calls calls = new Calls();
		PullToRefreshListView list = list(calls);

		// A 280 px pull without release leaves the header armed.
		drag(list, 100, 20, 100, 300, false);
		assertEquals("Release to refresh", label(list));
		touch(list, MotionEvent.ACTION_MOVE, 100, 220); // back under the threshold
		touch(list, MotionEvent.ACTION_MOVE, 100, 200);
		assertEquals("Pull down to refresh", label(list));
		// Lifting below the threshold refreshes nothing, so the log stays empty.
		touch(list, MotionEvent.ACTION_UP, 100, 200);
		assertEquals("", calls.log.toString());

		// Back to the top before the second pull, which is released at 280 px.
		list.setSelection(0);
		settle();
		drag(list, 100, 20, 100, 300, true);
		assertEquals("refresh ", calls.log.toString());
		assertEquals("Refreshing…", label(list));
		list.hideHeader();
		assertEquals("Pull down to refresh", label(list));
	}

	@Test
	public void sidewaysSwipeCountsPastAThirdOfTheWidth() {
		Calls calls = new Calls();
		PullToRefreshListView list = list(calls);
		// Against a third of 300 px, 100 px: the first drag moves 50 px and swipes nothing, the
		// second 150 px left and the third 150 px right; the digits between are the states
		// onSwipeStateChanged reports.
		drag(list, 200, 200, 150, 200, true);
		drag(list, 250, 200, 100, 200, true);
		drag(list, 50, 200, 200, 200, true);
		assertEquals("0 0 left 1 0 right 2 ", calls.log.toString());
	}

	// --- pie

	private static ArrayList<Hashtable<String, String>> rows(String... amounts) {
		ArrayList<Hashtable<String, String>> rows = new ArrayList<Hashtable<String, String>>();
		for (int i = 0; i < amounts.length; i++) {
			Hashtable<String, String> row = new Hashtable<String, String>();
			row.put("TAG_LABLE", "type " + i);
			row.put("TAG_FIRST", amounts[i]);
			rows.add(row);
		}
		return rows;
	}

	private static List<String> draw(Pie pie) {
		final List<String> texts = new ArrayList<String>();
		// Only text is recorded; both drawText overloads the pie may call are caught.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}

			@Override
			public void drawText(String text, int start, int end, float x, float y, Paint paint) {
				texts.add(text.substring(start, end));
			}
		};
		pie.draw(canvas);
		return texts;
	}

	@Test
	public void pieShowsTheTotalAndMergesTheTailIntoOther() {
		Pie pie = show(new Pie(activity, null), 320, 400);
		assertEquals("[0.00]", draw(pie).toString()); // before any data
		// Seven amounts summing to 20.00.
		ArrayList<Hashtable<String, String>> data = rows("6.00", "5.00", "3.00", "2.71", "2.00", "1.00", "0.29");
		pie.setData(data);

		// setData rewrote the passed list in place: the first five rows stay and the last two,
		// 1.00 and 0.29, become one Other row of 1.29.
		assertEquals(6, data.size());
		assertEquals("Other", data.get(5).get("TAG_LABLE"));
		assertEquals("1.29", data.get(5).get("TAG_FIRST"));
		List<String> texts = draw(pie);
		assertTrue(texts.toString(), texts.contains("20.00"));
		assertTrue(texts.toString(), texts.contains("Other"));
		// 30.00% is 6.00 of the 20.00 total.
		assertTrue(texts.toString(), texts.contains("30.00%"));


		// Nothing to draw when the amounts add up to zero.
		pie.setData(rows("0.00"));
		assertFalse(pie.hasData());
	}

	// --- gallery

	@Test
	public void galleryLetsTheFrameBeingDrawnEndBeforeItsSurfaceGoes() throws Exception {
		// Synchronized, as frames may be posted off the test thread.
		final List<String> log = Collections.synchronizedList(new ArrayList<String>());
		final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				log.add("posted");
			}
		};
		// Any caller of getHolder on this gallery gets the fake holder, whose unlockCanvasAndPost
		// logs each posted frame.
		ZoomGallery gallery = new ZoomGallery(activity, null) {
			@Override
			public SurfaceHolder getHolder() {
				return holder;
			}
		};
		final Bitmap photo = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		final CountDownLatch drawing = new CountDownLatch(1);
		gallery.setAdapter(new GalleryImageProvider() {
			@Override
			public int getCount() {
				return 1;
			}

			@Override
			public Bitmap getBitmap(int index) {
				// Signals that a frame is being drawn, then holds it for 300 ms of real time.
				drawing.countDown();
				try {
					Thread.sleep(300); // a slow decode
				} catch (InterruptedException e) {
				}
				return photo;
			}
		});
		gallery.surfaceChanged(holder, 0, 100, 100);
		gallery.surfaceCreated(holder);
		// Waits until a frame has started drawing before destroying the surface; the expected log
		// has that frame's post ahead of destroyed.
		drawing.await();
		gallery.surfaceDestroyed(holder);
		log.add("destroyed");
		assertEquals("[posted, destroyed]", log.toString());
	}
}
