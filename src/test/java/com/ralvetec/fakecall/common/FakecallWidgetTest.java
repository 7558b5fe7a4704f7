/*
 * Tests that the home-screen widget button, the launcher shortcut and the widget broadcast
 * schedule another call. They reuse the caller and delay last saved on the main screen.
 * saveOnMainScreen schedules one call first, so after one more scheduling there are two rows in
 * FakeCallTest.calls and two alarms. delayOf writes a timer type and a custom hour and minute into
 * FakePrefsFile, sends the widget broadcast and measures how far ahead the alarm was set.
 * delayRules runs the five preset delays and the custom time.
 */
package com.ralvetec.fakecall.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.ralvetec.fakecall.FakeCall;
import com.ralvetec.fakecall.FakeCallTest;
import com.ralvetec.fakecall.pro.R;
import com.ralvetec.fakecall.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/**
 * The home-screen widget and the launcher shortcut schedule the caller and delay saved on the
 * main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FakecallWidgetTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void saveOnMainScreen(int delayButton) {
		// Leaves one call row and one alarm behind, which is why assertScheduledAgain is given 2.
		FakeCallTest.schedule("Alice", "5550100", delayButton).finish();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private void assertScheduledAgain(int calls) {
		// Reads the last row, checks that its first two columns hold Alice and 5550100, and checks
		// that the alarm count equals the row count.
		Cursor c = FakeCallTest.calls(app);
		assertEquals(calls, c.getCount());
		c.moveToLast();
		assertEquals("Alice", c.getString(0));
		assertEquals("5550100", c.getString(1));
		assertEquals(calls, alarms().getScheduledAlarms().size());
		assertEquals(Utils.fake_call_pro_action,
				shadowOf(alarms().getScheduledAlarms().get(0).operation).getSavedIntent().getAction());
		assertEquals(app.getString(R.string.ready_to_go), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void widgetButtonSchedulesTheSavedCall() {
		saveOnMainScreen(R.id.five_secs_btn);
		org.robolectric.shadows.ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(FakecallWidget.class, R.layout.fakecall_widget_layout);
		widgets.getViewFor(id).findViewById(R.id.fakecall_widget_button).performClick();
		ShadowLooper.idleMainLooper();

		// Robolectric hands manifest receivers only intents without data, so the button's
		// intent is resolved through the manifest and given to the receiver it names.
		java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The newest broadcast is the one sent by the widget button.
		Intent button = sent.get(sent.size() - 1);
		assertEquals(FakecallWidget.ACTION_WIDGET_CONTROL, button.getAction());
		assertEquals(id, button.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals(FakecallWidget.class.getName(),
				app.getPackageManager().queryBroadcastReceivers(button, 0).get(0).activityInfo.name);
		new FakecallWidget().onReceive(app, button);
		// The main screen scheduled one call and the widget one more, so two are expected.
		assertScheduledAgain(2);
	}

	@Test
	public void shortcutSchedulesTheSavedCall() {
		saveOnMainScreen(R.id.five_secs_btn);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, ShortcutReceiverActivity.class.getName());
		// Only create runs: the shortcut finishes at once, and the scheduling it posted runs on
		// the next looper drain.
		ShortcutReceiverActivity shortcut = Robolectric.buildActivity(ShortcutReceiverActivity.class, launch).create().get();
		assertTrue(shortcut.isFinishing());
		ShadowLooper.idleMainLooper();
		assertScheduledAgain(2);
	}

	private long delayOf(int timerType, int hour, int minute) {
		// Each call sets timer_type, weather_update_hour and weather_update_time before sending
		// the broadcast.
		app.getSharedPreferences("FakePrefsFile", 0).edit().putInt("timer_type", timerType)
				.putInt("weather_update_hour", hour).putInt("weather_update_time", minute).commit();
		long before = System.currentTimeMillis();
		// The broadcast has no data, so Robolectric delivers it to the manifest receiver itself.
		app.sendBroadcast(new Intent(FakecallWidget.ACTION_WIDGET_CONTROL));
		ShadowLooper.idleMainLooper();
		// Measured from just before the send, so the delay includes the time the broadcast took;
		// the presets allow 2 s for this.
		return alarms().getNextScheduledAlarm().triggerAtTime - before;
	}

	@Test
	public void delayRules() {
		long[] presets = { 5, 15, 30, 60, 300 };
		for (int type = 0; type < presets.length; type++) {
			// Types 0 to 4 map to 5, 15, 30, 60 and 300 s; the hour and minute are -1, and the
			// preset delays are expected regardless of them.
			long delay = delayOf(type, -1, -1);
			assertTrue(type + ": " + delay, delay >= presets[type] * 1000 && delay < presets[type] * 1000 + 2000);
		}
		Calendar later = Calendar.getInstance();
		// The target is 3 minutes ahead, cut to the whole minute. For example, at 10:00:40 it is
		// 10:03:00, a delay of 140 s, so the delay must be over 120 s and at most 180 s.
		later.add(Calendar.MINUTE, 3);
		later.set(Calendar.SECOND, 0);
		later.set(Calendar.MILLISECOND, 0);
		Calendar past = Calendar.getInstance();
		// 3 minutes back, cut to the whole minute, is already past, so the call moves to the next
		// day. For example, at 10:00:40 the target is 09:57:00 tomorrow, a day less 220 s, inside
		// the bounds of a day less 241 s to a day less 120 s.
		past.add(Calendar.MINUTE, -3);
		past.set(Calendar.SECOND, 0);
		past.set(Calendar.MILLISECOND, 0);
		int custom = FakeCall.TimerType.CUSTOMIZE.ordinal();
		long laterToday = delayOf(custom, later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE));
		assertTrue("custom later " + laterToday, laterToday > 120000 && laterToday <= 180000);
		long pastMovesToTomorrow = delayOf(custom, past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE));
		long day = 24L * 3600 * 1000;
		assertTrue("custom past " + pastMovesToTomorrow, pastMovesToTomorrow > day - 241000 && pastMovesToTomorrow <= day - 120000);
	}
}
