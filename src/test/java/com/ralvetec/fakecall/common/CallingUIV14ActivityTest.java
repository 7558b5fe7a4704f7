/*
 * Tests for the incoming-call screen. arrivingCall schedules Alice through the main screen, sends
 * the alarm's pending intent directly and returns the activity intent it starts. answerable builds
 * CallingUIV14Activity from that intent. drag moves the on-screen handle to answer (straight up),
 * end (left) or reply by SMS (up and right). Timed behaviour is checked by advancing the
 * Robolectric looper. The clock and call duration also need real sleeps. callLog turns the log
 * setting on and runs the activity to destroy, then reads the insert statements the shadow content
 * resolver recorded.
 */
package com.ralvetec.fakecall.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvetec.fakecall.FakeCallTest;
import com.ralvetec.fakecall.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.List;

/**
 * A call scheduled on the main screen arrives when its alarm fires, on the screen this host
 * gets: CallingUIV14Activity.
 */
@RunWith(RobolectricTestRunner.class)
public class CallingUIV14ActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Schedules Alice in 5 s from the main screen, fires the alarm, and returns the screen it starts. */
	static Intent arrivingCall(Application app) throws Exception {
		// Uses FakeCallTest's helper to schedule the call with the five-second button.
		FakeCallTest.schedule("Alice", "2125550100", R.id.five_secs_btn);
		// Rather than advancing time, the scheduled alarm's PendingIntent is sent at once.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		ShadowLooper.idleMainLooper();
		// Returns only the started intent; answerable and callLog build the activity from it.
		return shadowOf(app).getNextStartedActivity();
	}

	private CallingUIV14Activity answerable() throws Exception {
		Intent call = arrivingCall(app);
		// Checks the routing first, so a different screen fails here rather than on missing views.
		assertEquals(CallingUIV14Activity.class.getName(), call.getComponent().getClassName());
		// visible() attaches the views to a window, which gives them screen positions; drag
		// depends on those positions.
		return Robolectric.buildActivity(CallingUIV14Activity.class, call).setup().visible().get();
	}

	/** Drags the handle by (dx, dy) pixels in steps and lets go. */
	private static void drag(Activity activity, int dx, int dy) {
		View handle = activity.findViewById(R.id.call_touch_handler);
		int[] at = new int[2];
		// The touch starts 10 px inside the handle's top-left corner in screen coordinates.
		handle.getLocationOnScreen(at);
		float x = at[0] + 10, y = at[1] + 10;
		long t = SystemClock.uptimeMillis();
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves each cover a tenth of the distance. For example, with dy = -120, move 3 is at
		// y - 36.
		for (int i = 1; i <= 10; i++) {
			handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y + dy * i / 10f, 0));
		}
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		ShadowLooper.idleMainLooper();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void alarmStartsTheScreenWithTheCaller() throws Exception {
		CallingUIV14Activity call = answerable();
		assertEquals("Alice", text(call, R.id.caller_name_text));
		// The ten digits 2125550100 are expected back grouped as 212-555-0100.
		assertEquals("212-555-0100", text(call, R.id.caller_number_text));
		assertTrue(((ImageView) call.findViewById(R.id.caller_icon_imageview)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void contactCallerShowsItsLabelAfterTheNumber() {
		// The caller id 7 is looked up in the FakeCallTest.Contacts provider registered under the
		// contacts authority. The expected text is the formatted 555-0199 followed by
		// R.string.mobile_label.
		Robolectric.setupContentProvider(FakeCallTest.Contacts.class, android.provider.ContactsContract.AUTHORITY);
		Intent intent = new Intent(app, CallingUIV14Activity.class).putExtra("caller_name", "Bob")
				.putExtra("caller_number", "5550199").putExtra("caller_id", 7).putExtra("fake_call_id", -1);
		CallingUIV14Activity call = Robolectric.buildActivity(CallingUIV14Activity.class, intent).setup().get();
		assertEquals("555-0199 " + app.getString(R.string.mobile_label), text(call, R.id.caller_number_text));
	}

	@Test
	public void storedIconShowsOnTheCall() throws Exception {
		// A 100-pixel width tells this stored image apart from whatever icon is shown by default.
		android.graphics.Bitmap icon = android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888);
		try (java.io.OutputStream out = app.openFileOutput(com.ralvetec.fakecall.utils.Utils.CacheIconImage, 0)) {
			icon.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The icon file is only used once user_select_icon is set in FakePrefsFile.
		app.getSharedPreferences("FakePrefsFile", 0).edit().putBoolean("user_select_icon", true).commit();
		CallingUIV14Activity call = answerable();
		ImageView shown = call.findViewById(R.id.caller_icon_imageview);
		assertEquals(100, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void handleOntoAnswerStartsTheClock() throws Exception {
		CallingUIV14Activity call = answerable();
		// A 120 px drag straight up lands the handle on answer.
		drag(call, 0, -120);
		assertEquals(View.GONE, call.findViewById(R.id.calling_action_panel).getVisibility());
		// the clock reads the wall clock, which Robolectric's looper does not move
		Thread.sleep(1100);
		// Also advances the looper by the same 1.1 s, so the screen's scheduled ticks run and read
		// 00:01.
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, call.findViewById(R.id.clock_text).getVisibility());
		assertEquals("00:01", text(call, R.id.clock_text));
		assertFalse(call.isFinishing());
	}

	@Test
	public void handleOntoEndEndsTheCall() throws Exception {
		CallingUIV14Activity call = answerable();
		// A 120 px drag left lands the handle on end.
		drag(call, -120, 0);
		assertEquals(app.getString(R.string.call_ended), text(call, R.id.calling_title));
		// The activity finishes no later than 600 ms after the call ended title is shown.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertTrue(call.isFinishing());
	}

	@Test
	public void handleOntoSmsOffersRepliesAndSendsOne() throws Exception {
		CallingUIV14Activity call = answerable();
		// 40 px right and 120 px up lands the handle on the SMS target, which opens a dialog of
		// canned replies.
		drag(call, 40, -120);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		String[] replies = app.getResources().getStringArray(R.array.hang_off_sms);
		assertEquals(5, replies.length);
		assertEquals(replies[0], dialog.getItems()[0].toString());
		dialog.clickOnItem(0);
		// A canned reply is not sent through messaging; the only visible result is the toast
		// naming the formatted number.
		assertEquals(app.getString(R.string.message_sent, "212-555-0100"), ShadowToast.getTextOfLatestToast());
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertTrue(call.isFinishing());
	}

	@Test
	public void smsReplyOpensMessagingAddressedToTheCaller() throws Exception {
		CallingUIV14Activity call = answerable();
		drag(call, 40, -120);
		// Item 4 is the last of the five entries; unlike the canned replies, it opens messaging.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("212-555-0100", sms.getStringExtra("address"));
	}

	@Test
	public void unansweredCallClosesAfterThirtySeconds() throws Exception {
		CallingUIV14Activity call = answerable();
		// 29 s leaves the call open and 2 more close it, so the timeout lies between 29 and 31 s.
		ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
		assertFalse(call.isFinishing());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(call.isFinishing());
	}

	private List<ShadowContentResolver.InsertStatement> callLog(Intent intent, boolean answer) throws Exception {
		// The call log row is only written with calllog_setting enabled in the default
		// preferences.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("calllog_setting", true).commit();
		org.robolectric.android.controller.ActivityController<CallingUIV14Activity> controller =
				Robolectric.buildActivity(CallingUIV14Activity.class, intent).setup().visible();
		if (answer) {
			drag(controller.get(), 0, -120);
			// One real second of talk time makes the logged duration "1".
			Thread.sleep(1100);
		}
		// The row is written while the activity is torn down, so it must run through destroy
		// before the inserts are read.
		controller.pause().stop().destroy();
		return shadowOf(app.getContentResolver()).getInsertStatements();
	}

	@Test
	public void callLogGetsTheAnsweredCallWithItsDuration() throws Exception {
		List<ShadowContentResolver.InsertStatement> rows = callLog(arrivingCall(app), true);
		assertEquals(1, rows.size());
		ContentValues row = rows.get(0).getContentValues();
		assertEquals(Calls.CONTENT_URI, rows.get(0).getUri());
		assertEquals(Calls.INCOMING_TYPE, (int) row.getAsInteger(Calls.TYPE));
		// The duration is stored as text, so it is compared as the string "1".
		assertEquals("1", row.getAsString(Calls.DURATION));
		assertEquals("Alice", row.getAsString(Calls.CACHED_NAME));
	}

	@Test
	public void callLogGetsTheMissedCall() throws Exception {
		List<ShadowContentResolver.InsertStatement> rows = callLog(arrivingCall(app), false);
		assertEquals(1, rows.size());
		assertEquals(Calls.MISSED_TYPE, (int) rows.get(0).getContentValues().getAsInteger(Calls.TYPE));
	}

	@Test
	public void bundledClipPlaysOnAnswerAndEndsTheCallWhenItStops() throws Exception {
		// Every media source reports a 1000 ms length with no preparation delay, so the clip stops
		// 1 s after it starts.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// These settings select bundled clip "2" and end the call when it stops.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("voice_playback_bundled_setting", true)
				.putString("voice_playback_bundled", "2").putBoolean("voice_playback_auto_finish", true).commit();
		CallingUIV14Activity call = answerable();
		drag(call, 0, -120);
		// At 500 ms the clip is still playing; at 1700 ms it has stopped, so the title reads call
		// ended, and 600 ms later the activity is finishing.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertFalse(call.isFinishing());
		ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
		assertEquals(app.getString(R.string.call_ended), text(call, R.id.calling_title));
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertTrue(call.isFinishing());
	}
}
