/*
 * Tests for the settings screen. open launches the main screen, selects its first menu item and
 * builds the activity it starts. tap clicks a preference's row in the list, so the preference's
 * own click handling runs as it would for a user. The tests check which preferences become enabled
 * and what their summaries show. They also check revert from the options menu and save-and-close
 * on back. The last test starts the calling screen and checks that it vibrates and logs according
 * to the saved choices.
 */
package com.ralvetec.fakecall.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.view.KeyEvent;
import android.widget.ListView;

import com.ralvetec.fakecall.FakeCall;
import com.ralvetec.fakecall.FakeCallTest;
import com.ralvetec.fakecall.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen, opened from the main screen's menu and used through its list.
 */
@RunWith(RobolectricTestRunner.class)
public class FakecallPreferenceActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private FakecallPreferenceActivity open() {
		// FakeCallTest.launch supplies the running main screen, whose first menu item opens
		// settings.
		FakeCall main = FakeCallTest.launch();
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.getItem(0));
		Intent settings = shadowOf(main).getNextStartedActivity();
		// The screen is built from the intent the menu actually started, and made visible so its
		// list has rows.
		return Robolectric.buildActivity(FakecallPreferenceActivity.class, settings).setup().visible().get();
	}

	private static Preference pref(FakecallPreferenceActivity screen, String key) {
		return screen.findPreference(key);
	}

	/** Taps the preference's row in the list. */
	private static void tap(FakecallPreferenceActivity screen, String key) {
		ListView list = screen.getListView();
		Preference preference = pref(screen, key);
		// The row is found by identity with the preference, so the click runs that preference's
		// click handling. A key with no row in the list fails with an AssertionError.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError(key + " is not listed");
	}

	private static boolean checked(FakecallPreferenceActivity screen, String key) {
		return ((CheckBoxPreference) pref(screen, key)).isChecked();
	}

	@Test
	public void customizeEnablesVibrateAndRingtone() {
		FakecallPreferenceActivity screen = open();
		// Vibrate and ringtone stay disabled until use_customize_setting is checked.
		assertFalse(pref(screen, "vibrate_setting").isEnabled());
		assertFalse(pref(screen, "ringtone_setting").isEnabled());
		tap(screen, "use_customize_setting");
		assertTrue(pref(screen, "vibrate_setting").isEnabled());
		assertTrue(pref(screen, "ringtone_setting").isEnabled());
	}

	@Test
	public void vibrateShowsOn() {
		FakecallPreferenceActivity screen = open();
		tap(screen, "use_customize_setting");
		tap(screen, "vibrate_setting");
		assertEquals(app.getString(R.string.on), pref(screen, "vibrate_setting").getSummary().toString());
	}

	@Test
	public void bundledClipUnchecksTheLocalOne() {
		FakecallPreferenceActivity screen = open();
		// Checking the local clip enables its picker; checking the bundled one then clears and
		// disables the local setting and enables the bundled picker.
		tap(screen, "voice_playback_local_setting");
		assertTrue(pref(screen, "voice_playback_local").isEnabled());
		tap(screen, "voice_playback_bundled_setting");
		assertTrue(checked(screen, "voice_playback_bundled_setting"));
		assertFalse(checked(screen, "voice_playback_local_setting"));
		assertFalse(pref(screen, "voice_playback_local").isEnabled());
		assertTrue(pref(screen, "voice_playback_bundled").isEnabled());
	}

	@Test
	public void chosenBundledClipBecomesTheSummary() {
		// Every media source reports a 1000 ms length with no preparation delay, for playback
		// started while picking a clip.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		FakecallPreferenceActivity screen = open();
		String[] names = app.getResources().getStringArray(R.array.voice_playback_bundled);
		// Before any choice, the summary is the first bundled clip name.
		assertEquals(names[0], pref(screen, "voice_playback_bundled").getSummary().toString());
		tap(screen, "voice_playback_bundled_setting");
		tap(screen, "voice_playback_bundled");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(3);
		// The choice only takes effect on the positive button. The stored value is the item's
		// index as a string, so item 3 is stored as "3".
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(names[3], pref(screen, "voice_playback_bundled").getSummary().toString());
		assertEquals("3", PreferenceManager.getDefaultSharedPreferences(app).getString("voice_playback_bundled", null));
	}

	@Test
	public void revertBringsBackTheOpeningValues() {
		FakecallPreferenceActivity screen = open();
		tap(screen, "use_customize_setting");
		tap(screen, "calllog_setting");
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		// Item 1 of the options menu must be revert; selecting it restores the values the screen
		// opened with, which disables vibrate again.
		assertEquals(app.getString(R.string.menu_revert), menu.getItem(1).getTitle().toString());
		screen.onOptionsItemSelected(menu.getItem(1));
		assertFalse(checked(screen, "use_customize_setting"));
		assertFalse(checked(screen, "calllog_setting"));
		assertFalse(pref(screen, "vibrate_setting").isEnabled());
	}

	private static void back(FakecallPreferenceActivity screen) {
		// Both key down and key up are sent, as a real back press does.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backAfterAChangeSavesAndCloses() {
		FakecallPreferenceActivity screen = open();
		tap(screen, "calllog_setting");
		back(screen);
		// After a change, back shows the settings_saved toast and finishes the screen.
		assertEquals(app.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void callingScreenFollowsWhatWasSaved() {
		FakecallPreferenceActivity screen = open();
		tap(screen, "use_customize_setting");
		tap(screen, "vibrate_setting");
		tap(screen, "calllog_setting");
		back(screen);

		Intent call = new Intent(app, CallingUIV14Activity.class).putExtra("caller_name", "Alice")
				.putExtra("caller_number", "5550100").putExtra("caller_id", -1).putExtra("fake_call_id", -1);
		// The calling screen reads the settings saved by back: customized vibrate gives the
		// pattern 100, 250, 100, 500 ms.
		ActivityController<CallingUIV14Activity> controller = Robolectric.buildActivity(CallingUIV14Activity.class, call).setup();
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertArrayEquals(new long[] { 100, 250, 100, 500 }, shadowOf(vibrator).getPattern());
		// With calllog_setting saved, tearing the call down inserts its row into the call log.
		controller.pause().stop().destroy();
		assertEquals(Calls.CONTENT_URI, shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri());
	}
}
