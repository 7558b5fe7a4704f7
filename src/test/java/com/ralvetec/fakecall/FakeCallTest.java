package com.ralvetec.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TimePicker;

import com.ralvetec.fakecall.common.FakecallPreferenceActivity;
import com.ralvetec.fakecall.common.NewsActivity;
import com.ralvetec.fakecall.common.ScheduledCallsActivity;
import com.ralvetec.fakecall.common.TimePickerActivity;
import com.ralvetec.fakecall.pro.R;
import com.ralvetec.fakecall.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/**
 * The main screen, used as a person would: typing, clicking, picking a contact, a time and an
 * icon, and the options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class FakeCallTest {

	private final Application app = RuntimeEnvironment.getApplication();

	public static FakeCall launch() {
		return Robolectric.buildActivity(FakeCall.class).setup().get();
	}

	/** Types the caller, chooses the delay and presses schedule on a newly started main screen. */
	public static FakeCall schedule(String name, String number, int delayButton) {
		FakeCall activity = launch();
		type(activity, R.id.caller_name_input, name);
		type(activity, R.id.caller_number_input, number);
		click(activity, delayButton);
		click(activity, R.id.schedule_call_btn);
		return activity;
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	public static Cursor calls(Context context) {
		return new FakeCall.DatabaseHelper(context).getReadableDatabase().query("fakecalls",
				new String[] { "caller_name", "caller_number", "caller_id", "millisecond", "icon_image" },
				null, null, null, null, "_id");
	}

	private ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		return alarms.getNextScheduledAlarm();
	}

	@Test
	public void typedCallerAndFifteenSecondsScheduleOneCall() {
		long before = System.currentTimeMillis();
		schedule("Alice", "5550100", R.id.fifteen_secs_btn);

		Cursor c = calls(app);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Alice", c.getString(0));
		assertEquals("5550100", c.getString(1));
		assertEquals(-1, c.getInt(2));

		ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
		long delay = alarm.triggerAtTime - before;
		assertTrue("delay " + delay, delay >= 15000 && delay < 17000);
		assertEquals(Utils.fake_call_pro_action, shadowOf(alarm.operation).getSavedIntent().getAction());
		assertEquals(app.getString(R.string.ready_to_go), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyNameGivesTheToastAndSchedulesNothing() {
		schedule("", "5550100", R.id.five_secs_btn);

		assertEquals(app.getString(R.string.should_input_caller_info), ShadowToast.getTextOfLatestToast());
		assertEquals(0, calls(app).getCount());
		assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
	}

	@Test
	public void noDelayChosenGivesItsToast() {
		FakeCall activity = launch();
		type(activity, R.id.caller_name_input, "Alice");
		type(activity, R.id.caller_number_input, "5550100");
		click(activity, R.id.schedule_call_btn);

		assertEquals(app.getString(R.string.should_choose_timer_type), ShadowToast.getTextOfLatestToast());
		assertEquals(0, calls(app).getCount());
	}

	/** A contacts provider with one contact, 7, "Bob", whose mobile number is 5550199. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			if (uri.getPathSegments().get(0).equals("contacts") && projection.length == 2) {
				cursor.addRow(new Object[] { 7, "Bob" });
			} else if ((ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=7").equals(selection)) {
				cursor.addRow(new Object[] { "5550199", null, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null });
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void pickedContactFillsNameNumberAndId() {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		FakeCall activity = launch();
		click(activity, R.id.contact_select_btn);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		assertEquals("Bob", ((EditText) activity.findViewById(R.id.caller_name_input)).getText().toString());
		assertEquals("5550199", ((EditText) activity.findViewById(R.id.caller_number_input)).getText().toString());

		click(activity, R.id.one_min_btn);
		click(activity, R.id.schedule_call_btn);
		Cursor c = calls(app);
		c.moveToFirst();
		assertEquals(7, c.getInt(2));
	}

	@Test
	public void timeSetInThePickerSchedulesTheCallThen() {
		FakeCall activity = launch();
		type(activity, R.id.caller_name_input, "Alice");
		type(activity, R.id.caller_number_input, "5550100");
		click(activity, R.id.customize_btn);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(TimePickerActivity.class.getName(), pick.getComponent().getClassName());

		Calendar expected = Calendar.getInstance();
		expected.add(Calendar.MINUTE, -2);
		expected.set(Calendar.SECOND, 0);
		expected.set(Calendar.MILLISECOND, 0);
		TimePickerActivity picker = Robolectric.buildActivity(TimePickerActivity.class, pick).setup().get();
		TimePicker time = picker.findViewById(R.id.time_picker);
		time.setCurrentHour(expected.get(Calendar.HOUR_OF_DAY));
		time.setCurrentMinute(expected.get(Calendar.MINUTE));
		click(picker, R.id.time_set_btn);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);
		assertTrue(((android.widget.CompoundButton) activity.findViewById(R.id.customize_btn)).isChecked());
		click(activity, R.id.schedule_call_btn);

		// two minutes ago today has passed, so the call comes at that time tomorrow
		expected.add(Calendar.DAY_OF_YEAR, 1);
		assertEquals(expected.getTimeInMillis(), onlyAlarm().triggerAtTime);
	}

	@Test
	public void pickedIconIsStoredWithTheCall() {
		FakeCall activity = launch();
		click(activity, R.id.icon_select);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/3")));
		Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
		Bitmap icon = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.BLUE);
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", icon));

		type(activity, R.id.caller_name_input, "Alice");
		type(activity, R.id.caller_number_input, "5550100");
		click(activity, R.id.five_secs_btn);
		click(activity, R.id.schedule_call_btn);

		Cursor c = calls(app);
		c.moveToFirst();
		byte[] stored = c.getBlob(4);
		assertNotNull(stored);
		assertEquals(100, BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth());

		// the default icon clears the choice: the next call stores none
		click(activity, R.id.icon_select);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		click(activity, R.id.schedule_call_btn);
		c = calls(app);
		c.moveToLast();
		assertNull(c.getBlob(4));
	}

	@Test
	public void menuItemsOpenTheirScreens() {
		FakeCall activity = launch();
		Class<?>[] screens = { FakecallPreferenceActivity.class, ScheduledCallsActivity.class, NewsActivity.class };
		int[] titles = { R.string.menu_settings, R.string.menu_scheduled_calls, R.string.menu_news };
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(3, menu.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(app.getString(titles[i]), menu.getItem(i).getTitle().toString());
			activity.onOptionsItemSelected(menu.getItem(i));
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		assertEquals(Utils.SHOW_SCHEDULED_CALLS, menu.getItem(1).getItemId());
	}

	@Test
	public void autoCloseClosesTheScreenAfterScheduling() {
		FakeCall activity = launch();
		type(activity, R.id.caller_name_input, "Alice");
		type(activity, R.id.caller_number_input, "5550100");
		click(activity, R.id.five_secs_btn);
		click(activity, R.id.autoclose_chk_btn);
		click(activity, R.id.schedule_call_btn);
		assertTrue(activity.isFinishing());
		assertEquals(1, calls(activity).getCount());
	}
}
