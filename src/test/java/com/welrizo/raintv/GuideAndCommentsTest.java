/*
 * Tests the programme guide dialog and the comments dialog against the channel server that
 * App.start brings up, fetching expected text from the same URLs through WebUtil.load. The guide
 * test finds today's group by its Russian day label and the programme on air by comparing start
 * times. The comments test pages the list with drags from dragUp, then uses a separate
 * CommentsLoader to check that a reload in progress blocks any other page load. ProfileTest reuses
 * openComments.
 */
package com.welrizo.raintv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.robolectric.shadows.ShadowInstrumentation;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 9 and 10: the programme guide and the comments. */
@RunWith(RobolectricTestRunner.class)
public class GuideAndCommentsTest {

	/**
	 * The comments URL, which serves the first page. The second page is fetched from the same URL
	 * with "?page=2".
	 */
	static final String COMMENTS = "http://tv-channel.example/anderson/getcomments/";

	@Test
	public void guideShowsTheWeekByDayWithTheCurrentProgrammeSelected() throws Exception {
		RainTVActivity activity = App.start().get();
		String onAir = WebUtil.load("http://tv-channel.example/export/current_program_name.txt", "UTF-8");
		// In touch mode, the guide marks the current programme by scrolling its row into view,
		// which the check near the end relies on.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // as after a tap
		App.pult(activity, R.id.btn_program);

		Dialog dialog = App.latestDialog();
		assertEquals("Программа передач /// " + onAir, shadowOf(dialog).getTitle().toString());
		ExpandableListView list = (ExpandableListView) dialog.findViewById(R.id.expandableListView1);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// One group for each day of the week.
		assertEquals(7, adapter.getGroupCount());
		int today = 0;
		// The day label must be formatted in Russian exactly as the guide names its groups, or no
		// group matches.
		String day = new SimpleDateFormat("EEEE (dd MMM)", new Locale("ru", "RU")).format(new Date());
		while (!day.equals(((Map<?, ?>) adapter.getGroup(today)).get("NAME"))) {
			today++;
		}
		assertTrue(list.isGroupExpanded(today));
		// the programme on air: the last of today's rows that has started
		String now = new SimpleDateFormat("HH:mm").format(new Date());
		int current = 0;
		for (int c = 0; c < adapter.getChildrenCount(today); c++) {
			// The first five characters are the start time as HH:mm. Zero-padded 24-hour times
			// sort as text, so "09:30" compares below "10:00". Current stays 0 when no row has
			// started yet.
			if (child(adapter, today, c).substring(0, 5).compareTo(now) <= 0) {
				current = c;
			}
		}
		assertTrue(child(adapter, today, current).endsWith(" /// " + onAir));
		// in touch mode the selected row is the one scrolled into view
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(today, current));
		assertTrue(list.getFirstVisiblePosition() <= flat && flat <= list.getLastVisiblePosition());
		// with no schedule loaded yet there is nothing grouped, so the guide loads the schedule itself
		assertNull(new WebUtil().getGroupedByDays());
	}

	private static String child(ExpandableListAdapter adapter, int group, int child) {
		return (String) ((Map<?, ?>) adapter.getChild(group, child)).get("NAME");
	}

	/**
	 * Rebuilds the text a comment row shows: time, then date, then author, then the title in
	 * parentheses if it is not blank, then a newline and the comment text. A title of only spaces
	 * adds nothing.
	 */
	static String row(JSONObject c) throws Exception {
		Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(c.getString("date_create"));
		String title = c.getString("post_title").trim().length() == 0 ? "" : "(" + c.getString("post_title") + ")";
		return new SimpleDateFormat("HH:mm /// dd.MM.yyyy ").format(d) + c.getString("author_name") + title
				+ "\n" + c.getString("post_text");
	}

	/** A finger drawn up the whole view: scrolls a list towards its end. */
	static void dragUp(View view) {
		long t = SystemClock.uptimeMillis();
		int x = view.getWidth() / 2;
		// The drag starts 5 px above the bottom. For a 400 px view the moves go through 395, 375
		// and so on down to 15, and the finger lifts at -5.
		int y = view.getHeight() - 5;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (; y > 5; y -= 20) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * The comments button first shows a ProgressDialog. The comments dialog appears, through the
	 * static commentsDialog, once that dialog has closed.
	 */
	static ListView openComments(RainTVActivity activity) throws Exception {
		App.pult(activity, R.id.btn_comments);
		Dialog wait = App.latestDialog();
		assertTrue(wait instanceof ProgressDialog);
		App.waitFor(() -> !wait.isShowing() && RainTVActivity.commentsDialog.isShowing());
		return (ListView) RainTVActivity.commentsDialog.findViewById(R.id.commentsListView);
	}

	@Test
	public void commentsShowTheFirstPageAndScrollingToTheEndLoadsTheNext() throws Exception {
		RainTVActivity activity = App.start().get();
		JSONArray page1 = new JSONArray(WebUtil.load(COMMENTS, "UTF-8"));
		JSONArray page2 = new JSONArray(WebUtil.load(COMMENTS + "?page=2", "UTF-8"));

		ListView list = openComments(activity);
		assertEquals(page1.length(), list.getCount());
		assertEquals(row(page1.getJSONObject(0)), list.getItemAtPosition(0).toString());

		String next = row(page2.getJSONObject(0));
		// Three drags are made to reach the end of the first page.
		for (int i = 0; i < 3; i++) {
			dragUp(list);
		}
		// The next page replaces the list rather than adding to it: row 0 becomes page 2's first
		// row, and the count becomes page 2's length.
		App.waitFor(() -> next.equals(list.getItemAtPosition(0).toString()));
		assertEquals(page2.length(), list.getCount());
		// the new page stays until the user scrolls again
		for (int i = 0; i < 10; i++) {
			// About a second of idling with no scrolling.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals(next, list.getItemAtPosition(0).toString());

		// while a reload's first page is on its way, the end of the list loads no other page
		CommentsLoader loader = new CommentsLoader();
		ArrayAdapter<SpannableString> reloaded = new ArrayAdapter<SpannableString>(activity, R.layout.comment_row);
		// reload starts fetching page 1 in the background, so a loadNewPage made before that page
		// arrives must refuse with false.
		loader.reload(reloaded);
		assertFalse(loader.loadNewPage(reloaded));
		// Once page 1 arrives, the reloaded adapter holds page 1 from its start.
		App.waitFor(() -> reloaded.getCount() > 0);
		assertEquals(row(page1.getJSONObject(0)), reloaded.getItem(0).toString());
	}
}
