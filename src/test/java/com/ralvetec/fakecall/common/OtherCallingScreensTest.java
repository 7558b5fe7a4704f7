/*
 * Drives each calling screen through Robolectric: the launch intent is built by hand or taken from
 * what FakeCallReceiver.onReceive started, then the activity is set up, answered with a slide, a
 * key or a click, and ended with Back or its own end control. Timing is checked on the paused main
 * looper's virtual clock. The clock text must read 00:01 a second after answering, the screen must
 * finish a second after the end, and it must finish between 29 and 31 seconds when left
 * unanswered. Other tests check what every screen in SCREENS leaves behind after destroy, how a
 * contact's label and the call log row come out, and which screen the receiver picks for a
 * preference or a device set through ShadowBuild.
 */
package com.ralvetec.fakecall.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvetec.fakecall.FakeCallTest;
import com.ralvetec.fakecall.pro.R;
import com.ralvetec.fakecall.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The calling screens of older and branded devices, each started with the extras that
 * FakeCallReceiver puts, answered and ended with its own controls.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherCallingScreensTest {

	/**
	 * Robolectric gives each test a fresh application, so preferences and ShadowBuild values
	 * written by one test do not carry into the next.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Starts a screen directly, skipping the receiver's choice, for tests that are about the
	 * screen itself.
	 */
	private Intent extras(Class<?> screen) {
		return new Intent(app, screen).setAction(Utils.fake_call_pro_filter_action).putExtra("caller_name", "Alice")
				.putExtra("caller_number", "2125550100").putExtra("caller_id", -1).putExtra("fake_call_id", -1)
				.putExtra("device_string", "");
	}

	/** The screen that FakeCallReceiver starts for the alarm on this device. */
	private Intent throughTheReceiver() {
		// The receiver runs synchronously, and Robolectric records the activity it starts instead
		// of launching it. If nothing was started, getNextStartedActivity gives null and the
		// caller's getComponent() throws.
		new FakeCallReceiver().onReceive(app, new Intent(Utils.fake_call_pro_action).putExtra("fake_call_id", -1)
				.putExtra("caller_name", "Alice").putExtra("caller_number", "2125550100").putExtra("caller_id", -1));
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Works for both kinds of intent because it loads the class named in the component. The
	 * unchecked cast holds only when the caller's T matches that class.
	 */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T start(Intent intent) throws Exception {
		Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup() runs create through resume, and visible() attaches the window, which the touch
		// dispatch below needs.
		T activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
		assertEquals("Alice", text(activity, R.id.caller_name_text));
		// endsWith, not equals, because a label may precede the formatted number, as the contact
		// test shows.
		assertTrue(text(activity, R.id.caller_number_text).endsWith("212-555-0100"));
		return activity;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Replays a horizontal drag at y = 40. The first x is DOWN, the last is UP and any between are
	 * MOVE, so {60, 160, 250, 250} gives DOWN 60, MOVE 160, MOVE 250, UP 250, and {10, 10} is a
	 * tap. Every event carries the same time t, so no time elapses during the gesture.
	 */
	private static void touch(View view, float[] xs) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, xs[i], 40, 0));
		}
		// Runs whatever the handlers posted, such as the answer or end work, before the caller
		// asserts.
		ShadowLooper.idleMainLooper();
	}

	private static void key(Activity activity, int code) {
		// Calls the activity's key callbacks directly rather than dispatching through the window,
		// so only the activity's own handling is exercised.
		activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		ShadowLooper.idleMainLooper();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The clock runs after the answer, and the screen finishes a second after the end. */
	private static void assertAnsweredThenEnded(Activity activity, Runnable end) throws Exception {
		// Lets 1100 ms pass both in real time and on the looper's clock, so a full second has gone
		// by under either one before the clock text is read.
		Thread.sleep(1100);
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.clock_text).getVisibility());
		// The actual text is the failure message, so a wrong clock shows what it said.
		assertTrue(text(activity, R.id.clock_text), text(activity, R.id.clock_text).contains("00:01"));
		end.run();
		// Ending must not finish at once; only after the next 1100 ms may the screen be finishing.
		assertFalse(activity.isFinishing());
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		assertTrue(activity.isFinishing());
	}

	private static void assertClosesUnansweredAfterThirtySeconds(Activity activity) {
		// Together with the 2 seconds below, this pins the unanswered timeout between 29 and 31
		// seconds after setup.
		ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
		assertFalse(activity.isFinishing());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void eclairScreenSlidesToAnswerAndBackEnds() throws Exception {
		CallingUIActivity call = start(extras(CallingUIActivity.class));
		touch(call.findViewById(R.id.call_key), new float[] { 60, 160, 250, 250 });
		assertAnsweredThenEnded(call, () -> key(call, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getString(R.string.call_ended), text(call, R.id.incoming_call_text));
		// A new instance is used because the first one has already finished.
		assertClosesUnansweredAfterThirtySeconds(start(extras(CallingUIActivity.class)));
	}

	@Test
	public void droidScreenSlidesToAnswerAndItsEndKeyEnds() throws Exception {
		CallingUIActivityDroid call = start(extras(CallingUIActivityDroid.class));
		touch(call.findViewById(R.id.call_key), new float[] { 60, 160, 250, 250 });
		// On this screen the dialpad, which holds the end key, only shows after answering.
		assertEquals(View.VISIBLE, call.findViewById(R.id.dialpad_container).getVisibility());
		assertAnsweredThenEnded(call, () -> touch(call.findViewById(R.id.dialpad_end_call_key), new float[] { 10, 10 }));
		assertEquals(app.getString(R.string.call_ended), text(call, R.id.incoming_call_text));
		assertClosesUnansweredAfterThirtySeconds(start(extras(CallingUIActivityDroid.class)));
	}

	@Test
	public void v6ScreenSlidesToAnswerAndItsEndKeyEnds() throws Exception {
		CallingUIV6Activity call = start(extras(CallingUIV6Activity.class));
		// Five points from x = 10 are used, a different gesture from the two slides above.
		touch(call.findViewById(R.id.call_key), new float[] { 10, 60, 120, 200, 200 });
		assertAnsweredThenEnded(call, () -> touch(call.findViewById(R.id.dialpad_end_call_key), new float[] { 10, 10 }));
		assertEquals(app.getString(R.string.call_ended), text(call, R.id.incoming_call_text));
		assertClosesUnansweredAfterThirtySeconds(start(extras(CallingUIV6Activity.class)));
	}

	@Test
	public void v6DragPastTheThresholdAnswersOnce() throws Exception {
		int[] opened = { 0 };
		// Counts every media source the screen's MediaPlayers are given; each gets a 60-second
		// length and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			opened[0]++;
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		// With bundled voice playback on, answering opens one more media source, which is what the
		// count measures.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("voice_playback_bundled_setting", true).commit();
		CallingUIV6Activity call = start(extras(CallingUIV6Activity.class));
		int ringing = opened[0];
		// Moves at 190, 200 and 210 each lie past the answer point, yet the count must rise by
		// exactly one, so repeated moves must not answer again.
		touch(call.findViewById(R.id.call_key), new float[] { 10, 190, 200, 210, 210 });
		assertEquals(ringing + 1, opened[0]);
	}

	/**
	 * The screens covered by the cleanup and contact tests below; the Hero and Defy screens are
	 * not in it.
	 */
	private static final Class<?>[] SCREENS = { CallingUIActivity.class, CallingUIActivityDroid.class,
			CallingUIV6Activity.class, CallingUIActivityUnderEclair.class, CallingUIActivityCliq.class };

	@SuppressWarnings("unchecked")
	private static ActivityController<Activity> controller(Class<?> screen, Intent intent) {
		return Robolectric.buildActivity((Class<Activity>) screen, intent).setup();
	}

	/** Once ended and destroyed, an answered call leaves no clock ticking and gives back the music volume. */
	@Test
	public void endedCallStopsItsClockAndGivesBackTheMusicVolume() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Music volume starts at 5; each screen must leave it at 5 whatever it sets during the
		// call.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		for (Class<?> screen : SCREENS) {
			ActivityController<Activity> controller = controller(screen, extras(screen));
			// CALL answers and Back ends; the 1100 ms that follows lets the delayed finish run.
			key(controller.get(), KeyEvent.KEYCODE_CALL);
			key(controller.get(), KeyEvent.KEYCODE_BACK);
			ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
			controller.pause().stop().destroy();
			// Runs past the 30-second unanswered timeout. A next scheduled task time of zero means
			// nothing is left queued on the main looper, neither a clock tick nor the timeout.
			ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
			assertEquals(screen.getName(), Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
			assertEquals(screen.getName(), 5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		}
	}

	/** A contact's label shows before the number, and the call log gets the number alone. */
	@Test
	public void contactCallShowsItsLabelAndLogsTheBareNumber() {
		// Contact lookups for caller_id 7 go to this provider, and the expected mobile label
		// depends on its data.
		Robolectric.setupContentProvider(FakeCallTest.Contacts.class, ContactsContract.AUTHORITY);
		// With the call log setting on, each screen must insert one call log row, which the count
		// below checks.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("calllog_setting", true).commit();
		for (Class<?> screen : SCREENS) {
			// The number 5550199 is shown as 555-0199 after the label, and these intents carry no
			// action and no device_string.
			ActivityController<Activity> controller = controller(screen, new Intent(app, screen).putExtra("caller_name", "Bob")
					.putExtra("caller_number", "5550199").putExtra("caller_id", 7).putExtra("fake_call_id", -1));
			assertEquals(app.getString(R.string.mobile_label) + " 555-0199", text(controller.get(), R.id.caller_number_text));
			controller.pause().stop().destroy();
		}
		List<ShadowContentResolver.InsertStatement> rows = shadowOf(app.getContentResolver()).getInsertStatements();
		// One row per screen, each holding the formatted number without the label.
		assertEquals(SCREENS.length, rows.size());
		for (ShadowContentResolver.InsertStatement row : rows)
			assertEquals("555-0199", row.getContentValues().getAsString(Calls.NUMBER));
	}

	@Test
	public void preEclairScreenAnswersWithTheCallKeyAndBackEnds() throws Exception {
		CallingUIActivityUnderEclair call = start(extras(CallingUIActivityUnderEclair.class));
		key(call, KeyEvent.KEYCODE_CALL);
		assertAnsweredThenEnded(call, () -> key(call, KeyEvent.KEYCODE_BACK));
		assertClosesUnansweredAfterThirtySeconds(start(extras(CallingUIActivityUnderEclair.class)));
	}

	@Test
	public void heroScreenAnswersWithItsKeyAndTogglesQuietAndSpeaker() throws Exception {
		// is_sense_ui in FakePrefsFile makes the receiver pick the Hero screen.
		app.getSharedPreferences("FakePrefsFile", 0).edit().putBoolean("is_sense_ui", true).commit();
		Intent intent = throughTheReceiver();
		assertEquals(CallingUIActivityHero.class.getName(), intent.getComponent().getClassName());
		CallingUIActivityHero call = start(intent);

		ImageView quiet = call.findViewById(R.id.htc_quiet);
		// Quiet toggles: one click shows the pressed image, a second shows the normal one again.
		// Speaker shows pressed after one click.
		click(call, R.id.htc_quiet);
		assertEquals(R.drawable.bg_quiet_pressed, shadowOf(quiet.getDrawable()).getCreatedFromResId());
		click(call, R.id.htc_quiet);
		assertEquals(R.drawable.bg_quiet_normal, shadowOf(quiet.getDrawable()).getCreatedFromResId());
		click(call, R.id.htc_speaker);
		assertEquals(R.drawable.bg_speaker_pressed,
				shadowOf(((ImageView) call.findViewById(R.id.htc_speaker)).getDrawable()).getCreatedFromResId());

		click(call, R.id.answer_key_imageview);
		// Answering hides the answer key.
		assertEquals(View.GONE, call.findViewById(R.id.answer_key_imageview).getVisibility());
		assertAnsweredThenEnded(call, () -> click(call, R.id.end_key_imageview));
		assertClosesUnansweredAfterThirtySeconds(start(extras(CallingUIActivityHero.class)));
	}

	@Test
	public void cliqScreenAnswersWithItsKeyAndEndsWithItsEndKey() throws Exception {
		// Device "morrison" makes the receiver pick the Cliq screen.
		ShadowBuild.setDevice("morrison");
		Intent intent = throughTheReceiver();
		assertEquals(CallingUIActivityCliq.class.getName(), intent.getComponent().getClassName());
		CallingUIActivityCliq call = start(intent);
		click(call, R.id.answer_key_imageview);
		assertAnsweredThenEnded(call, () -> click(call, R.id.end_key_imageview));
		// After the end, the Cliq clock text begins with the active-call string.
		assertTrue(text(call, R.id.clock_text).startsWith(app.getString(R.string.active_call)));
		assertClosesUnansweredAfterThirtySeconds(start(extras(CallingUIActivityCliq.class)));
	}

	@Test
	public void defyScreenAnswersWithItsKeyAndBackEnds() throws Exception {
		// Model MB525 makes the receiver pick the Defy screen.
		ShadowBuild.setModel("MB525");
		Intent intent = throughTheReceiver();
		assertEquals(CallingUIActivityDefy.class.getName(), intent.getComponent().getClassName());
		CallingUIActivityDefy call = start(intent);
		click(call, R.id.answer_key_imageview);
		assertAnsweredThenEnded(call, () -> key(call, KeyEvent.KEYCODE_BACK));
		assertClosesUnansweredAfterThirtySeconds(start(extras(CallingUIActivityDefy.class)));
	}
}
