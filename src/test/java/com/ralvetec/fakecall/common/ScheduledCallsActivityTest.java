/*
 * Fills the fakecalls table through the FakeCall main screen, which adds two scheduled calls each
 * with an alarm, and writes a third row straight into the database with a time a minute in the
 * past and no alarm. It then opens ScheduledCallsActivity and checks its listing, deletion of
 * checked rows, deletion of everything, the state of a recycled row, and the empty state. Stored
 * rows are counted with FakeCallTest.calls and alarms are read from the AlarmManager shadow.
 */
package com.ralvetec.fakecall.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvetec.fakecall.FakeCall;
import com.ralvetec.fakecall.FakeCallTest;
import com.ralvetec.fakecall.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The list of scheduled calls, opened with two pending calls and one whose time has passed.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduledCallsActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private ScheduledCallsActivity openWithTwoCallsAndAnExpiredOne() {
		// Alice is due in one minute. Only the name is then retyped to Bob, so Bob keeps 5550100
		// and is due in five minutes.
		FakeCall main = FakeCallTest.schedule("Alice", "5550100", R.id.one_min_btn);
		FakeCallTest.type(main, R.id.caller_name_input, "Bob");
		FakeCallTest.click(main, R.id.five_mins_btn);
		FakeCallTest.click(main, R.id.schedule_call_btn);
		ContentValues expired = new ContentValues();
		expired.put("millisecond", System.currentTimeMillis() - 60000);
		expired.put("caller_name", "Old");
		expired.put("caller_number", "5550000");
		// Inserted behind the app's back, so this row has no alarm.
		new FakeCall.DatabaseHelper(app).getWritableDatabase().insert("fakecalls", null, expired);
		return Robolectric.buildActivity(ScheduledCallsActivity.class).setup().visible().get();
	}

	/**
	 * Reads the row view the list has laid out at that position, so the list must be visible and
	 * all rows must be on screen.
	 */
	private static String row(ListView list, int position, int id) {
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void listsThePendingCallsAndDropsTheExpiredOne() {
		ScheduledCallsActivity screen = openWithTwoCallsAndAnExpiredOne();
		ListView list = screen.findViewById(R.id.scheduled_calls_list);
		assertEquals(2, list.getChildCount());
		// The row order follows due time: Alice at one minute comes before Bob at five.
		assertEquals("Alice 5550100", row(list, 0, R.id.fakecall_caller_desc));
		assertEquals("Bob 5550100", row(list, 1, R.id.fakecall_caller_desc));
		// The description starts with two-digit groups shaped like dd-dd dd:dd:dd.
		assertTrue(row(list, 0, R.id.fakecall_row_desc).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"));
		// Only two rows are left in the table, so opening the screen removes the expired row from
		// the database, not just from the list.
		assertEquals(2, FakeCallTest.calls(app).getCount());
		assertEquals(View.GONE, screen.findViewById(R.id.scheduled_calls_empty_text).getVisibility());
	}

	@Test
	public void deleteSelectedRemovesTheCheckedCallAndItsAlarm() {
		ScheduledCallsActivity screen = openWithTwoCallsAndAnExpiredOne();
		ListView list = screen.findViewById(R.id.scheduled_calls_list);
		((CheckBox) list.getChildAt(0).findViewById(R.id.delete_chb)).setChecked(true);
		screen.onOptionsItemSelected(new RoboMenuItem(ScheduledCallsActivity.MENU_DELETE_SELECTED));
		// Lets the refreshed list lay out before its children are counted.
		ShadowLooper.idleMainLooper();

		assertEquals(1, FakeCallTest.calls(app).getCount());
		assertEquals(1, list.getChildCount());
		assertEquals("Bob 5550100", row(list, 0, R.id.fakecall_caller_desc));
		// One alarm is left, so deleting Alice's call also cancelled her alarm.
		assertEquals(1, alarms().getScheduledAlarms().size());
	}

	@Test
	public void aRecycledRowShowsItsOwnCallAndChoice() {
		ScheduledCallsActivity screen = openWithTwoCallsAndAnExpiredOne();
		ListView list = screen.findViewById(R.id.scheduled_calls_list);
		ListAdapter adapter = list.getAdapter();
		View row = adapter.getView(0, null, list);
		((CheckBox) row.findViewById(R.id.delete_chb)).setChecked(true);
		// The adapter reuses the row view passed in, rebinds it to Bob and clears the check that
		// was set for Alice.
		assertSame(row, adapter.getView(1, row, list));
		assertEquals("Bob 5550100", ((TextView) row.findViewById(R.id.fakecall_caller_desc)).getText().toString());
		CheckBox box = row.findViewById(R.id.delete_chb);
		assertFalse(box.isChecked());
		box.setChecked(true);
		screen.onOptionsItemSelected(new RoboMenuItem(ScheduledCallsActivity.MENU_DELETE_SELECTED));
		// Both calls are gone, so the adapter remembered Alice's check at position 0 after the
		// view moved to Bob, and deleted both rows.
		assertEquals(0, FakeCallTest.calls(app).getCount());
	}

	@Test
	public void deleteAllEmptiesTheTableCancelsTheAlarmsAndCloses() {
		ScheduledCallsActivity screen = openWithTwoCallsAndAnExpiredOne();
		// Delete all empties the table, cancels every alarm and finishes the screen.
		screen.onOptionsItemSelected(new RoboMenuItem(ScheduledCallsActivity.MENU_DELETE_ALL));
		assertEquals(0, FakeCallTest.calls(app).getCount());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void noCallsShowsTheEmptyText() {
		// Robolectric starts each test with an empty database, so no rows means the empty text
		// shows.
		ScheduledCallsActivity screen = Robolectric.buildActivity(ScheduledCallsActivity.class).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.scheduled_calls_empty_text).getVisibility());
		assertEquals(app.getString(R.string.no_scheduled_call),
				((TextView) screen.findViewById(R.id.scheduled_calls_empty_text)).getText().toString());
	}
}
