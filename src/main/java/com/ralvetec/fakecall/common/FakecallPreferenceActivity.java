/*
 * Shows the fake-call settings from an XML preference resource and keeps summaries and enabled
 * states in step with the user's changes. onCreate looks up each preference, attaches change
 * listeners and fills the summaries. It then snapshots the current values into the old_* fields.
 * The Revert menu writes that snapshot back, while Save, or releasing Back, only shows a toast if
 * something was clicked and then finishes. The two voice-playback check boxes are kept mutually
 * exclusive, and the free version removes three categories from the screen.
 */
package com.ralvetec.fakecall.common;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.ralvetec.fakecall.FakeCall;
import com.ralvetec.fakecall.pro.R;
import com.flurry.android.FlurryAgent;

public class FakecallPreferenceActivity extends PreferenceActivity {

	/**
	 * This request code is matched in onActivityResult to take the URI of a picked song.
	 */
	public static final int req_song_pic = 1;

	protected static final int MENU_SAVE = Menu.FIRST;
	protected static final int MENU_REVERT = Menu.FIRST + 1;

	private CheckBoxPreference customize_pref;
	private CheckBoxPreference vibrate_pref;
	private CheckBoxPreference calllog_pref;
	private RingtonePreference ringtone_pref;

	private VoicePlaybackBundledPreference voice_playback_bundled_pref;
	private VoicePlaybackLocalPreference voice_playback_local_pref;

	// Activation preference
	private CheckBoxPreference voice_playback_bundled_setting_pref;
	private CheckBoxPreference voice_playback_local_setting_pref;

	/**
	 * Holds the string form of the system default ringtone URI, used as the fallback when no
	 * ringtone_setting is stored.
	 */
	private String system_default_ringtone;

	private String old_ringtone;

	/**
	 * Set by any preference click; it only decides whether the "settings saved" toast appears, not
	 * whether anything is stored.
	 */
	private boolean is_changed = false;

	/**
	 * Both voice-playback check boxes share this listener; returning true lets the new value
	 * persist.
	 */
	private Preference.OnPreferenceChangeListener voice_playback_on_change_listener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			boolean value = (Boolean) newValue;
			set_voice_playback_check_status(preference, value);
			return true;
		}
	};

	/**
	 * The old_* fields are written by save_the_state and read back by revert_state.
	 */
	private boolean old_customize_check;

	private boolean old_vibrate_check;

	private boolean old_calllog_check;

	private String old_voice_playback_bundled_value;

	private String old_voice_playback_local_value;

	private boolean old_voice_playback_bundled_setting_value;

	private boolean old_voice_playback_local_setting_value;

	private void change_vibrate_pref_summary() {
		if (vibrate_pref.isChecked()) {
			vibrate_pref.setSummary(R.string.on);
		} else {
			vibrate_pref.setSummary(R.string.off);
		}
	}

	/**
	 * Vibrate and ringtone stay editable only while the customize box is checked.
	 */
	private void disable_customize_according_to_settings() {
		if (!customize_pref.isChecked()) {
			vibrate_pref.setEnabled(false);
			ringtone_pref.setEnabled(false);
		} else {
			vibrate_pref.setEnabled(true);
			ringtone_pref.setEnabled(true);
		}
	}

	private void doSaveAction() {
		make_setting_notice();
		finish();
	}

	private void make_setting_notice() {
		if (is_changed) {
			Toast.makeText(FakecallPreferenceActivity.this, getString(R.string.settings_saved), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Restores the snapshot and then re-derives summaries and enabled states. The ringtone is
	 * written straight into SharedPreferences with commit. The two final calls reapply exclusivity
	 * in order, so if both old check values were true, the local one wins: it runs last and
	 * unchecks the bundled box.
	 */
	private void revert_state() {
		customize_pref.setChecked(old_customize_check);
		vibrate_pref.setChecked(old_vibrate_check);
		calllog_pref.setChecked(old_calllog_check);

		SharedPreferences preferences = ringtone_pref.getSharedPreferences();
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString("ringtone_setting", old_ringtone);
		editor.commit();

		set_ringtone_summary(old_ringtone);

		disable_customize_according_to_settings();
		change_vibrate_pref_summary();

		voice_playback_bundled_pref.setValue(old_voice_playback_bundled_value);
		voice_playback_local_pref.setValue(old_voice_playback_local_value);
		set_voice_playback_summary();

		voice_playback_bundled_setting_pref.setChecked(old_voice_playback_bundled_setting_value);
		voice_playback_local_setting_pref.setChecked(old_voice_playback_local_setting_value);
		set_voice_playback_check_status(voice_playback_bundled_setting_pref, old_voice_playback_bundled_setting_value);
		set_voice_playback_check_status(voice_playback_local_setting_pref, old_voice_playback_local_setting_value);
	}

	/**
	 * Must run after every preference field is assigned; onCreate calls it last so the snapshot
	 * matches what the screen first shows.
	 */
	private void save_the_state() {
		// save the state
		old_customize_check = customize_pref.isChecked();
		old_vibrate_check = vibrate_pref.isChecked();
		old_calllog_check = calllog_pref.isChecked();

		SharedPreferences preferences = ringtone_pref.getSharedPreferences();
		old_ringtone = preferences.getString("ringtone_setting", system_default_ringtone);
		set_ringtone_summary(old_ringtone);

		// voice playback
		old_voice_playback_bundled_value = voice_playback_bundled_pref.getValue();
		old_voice_playback_local_value = voice_playback_local_pref.getValue();

		old_voice_playback_bundled_setting_value = voice_playback_bundled_setting_pref.isChecked();
		old_voice_playback_local_setting_value = voice_playback_local_setting_pref.isChecked();
	}

	/**
	 * An empty URI string means silent. A NullPointerException, such as one from a null ringtone,
	 * is caught and only logged, leaving the summary unchanged.
	 */
	private void set_ringtone_summary(String data) {
		// Set the ringtone information
		if (data.length() != 0) {
			try {
				Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(data));
				String ring_name = ringtone.getTitle(this);
				ringtone_pref.setSummary(ring_name);
			} catch (NullPointerException e) {
				Log.e("fakecall", "No default ringtone");
			}
		} else {
			ringtone_pref.setSummary(R.string.silent);
		}
	}

	/**
	 * Checking one source enables its list and unchecks and disables the other. Unchecking a
	 * source only disables its own list.
	 */
	private void set_voice_playback_check_status(Preference preference, boolean value) {
		if (preference == voice_playback_bundled_setting_pref) {
			if (value) {
				voice_playback_bundled_pref.setEnabled(true);
				voice_playback_local_setting_pref.setChecked(false);
				voice_playback_local_pref.setEnabled(false);
			} else {
				voice_playback_bundled_pref.setEnabled(false);
			}
		} else if (preference == voice_playback_local_setting_pref) {
			if (value) {
				voice_playback_local_pref.setEnabled(true);
				voice_playback_bundled_setting_pref.setChecked(false);
				voice_playback_bundled_pref.setEnabled(false);
			} else {
				voice_playback_local_pref.setEnabled(false);
			}

		}
	}

	/**
	 * The local value is a content URI whose TITLE column becomes the summary. The bundled value
	 * is an index string into the entries, so "2" shows entries[2]. Any exception, such as a bad
	 * URI or a non-numeric or out-of-range value, is logged. Because the local query runs first, a
	 * failure there also skips the bundled summary.
	 */
	private void set_voice_playback_summary() {
		try {
			// local music
			if (voice_playback_local_pref.getValue() != null) {
				Cursor cursor = managedQuery(Uri.parse(voice_playback_local_pref.getValue()),
						new String[] { MediaStore.Audio.Media.TITLE }, null, null, null);
				cursor.moveToFirst();
				String song_title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				voice_playback_local_pref.setSummary(song_title);
			}
			int index = Integer.parseInt(voice_playback_bundled_pref.getValue());
			voice_playback_bundled_pref.setSummary(voice_playback_bundled_pref.getEntries()[index]);
		} catch (Exception e) {
			Log.e("fakecal", e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == FakecallPreferenceActivity.req_song_pic) {
			if (resultCode == RESULT_CANCELED) {
				return;
			} else if (resultCode == RESULT_OK) {

				final Uri uri = data.getData();
				final String uri_string = uri.toString();

				Cursor cursor = managedQuery(uri, new String[] { MediaStore.Audio.Media.TITLE }, null, null, null);
				cursor.moveToFirst();
				String song_title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				voice_playback_local_pref.setSummary(song_title);
				voice_playback_local_pref.setValue(uri_string);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The window feature has to be requested before the content is created, hence before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.fakecall_preferences);

		customize_pref = (CheckBoxPreference) findPreference("use_customize_setting");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The customize box is set explicitly from the default shared preferences, false if the
		// key is absent.
		boolean use_customize_settings = prefs.getBoolean("use_customize_setting", false);
		customize_pref.setChecked(use_customize_settings);

		vibrate_pref = (CheckBoxPreference) findPreference("vibrate_setting");

		calllog_pref = (CheckBoxPreference) findPreference("calllog_setting");

		// ringtone setup
		ringtone_pref = (RingtonePreference) findPreference("ringtone_setting");
		ringtone_pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String ring_string = (String) newValue;
				set_ringtone_summary(ring_string);
				return true;
			}
		});

		// voice playback UI code
		voice_playback_local_pref = (VoicePlaybackLocalPreference) findPreference("voice_playback_local");
		voice_playback_local_pref.setActivity(this);
		voice_playback_local_setting_pref = (CheckBoxPreference) findPreference("voice_playback_local_setting");
		// At startup, each list's enabled state follows its activation check box.
		voice_playback_local_pref.setEnabled(voice_playback_local_setting_pref.isChecked());

		voice_playback_bundled_setting_pref = (CheckBoxPreference) findPreference("voice_playback_bundled_setting");
		voice_playback_bundled_pref = (VoicePlaybackBundledPreference) findPreference("voice_playback_bundled");
		voice_playback_bundled_pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String value = (String) newValue;
				// The new value is an index string, mapped to the matching entry for the summary.
				int index = Integer.parseInt(value);
				voice_playback_bundled_pref.setSummary(voice_playback_bundled_pref.getEntries()[index]);
				return true;
			}
		});
		voice_playback_bundled_pref.setEnabled(voice_playback_bundled_setting_pref.isChecked());

		voice_playback_local_setting_pref.setOnPreferenceChangeListener(voice_playback_on_change_listener);
		voice_playback_bundled_setting_pref.setOnPreferenceChangeListener(voice_playback_on_change_listener);

		String[] bundled_values_array = getResources().getStringArray(R.array.voice_playback_bundled_values);
		// When no bundled value is stored, the first value of the array is selected, so
		// set_voice_playback_summary has a number to parse.
		if (voice_playback_bundled_pref.getValue() == null) {
			voice_playback_bundled_pref.setValue(bundled_values_array[0]);
		}

		system_default_ringtone = Settings.System.DEFAULT_RINGTONE_URI.toString();

		disable_customize_according_to_settings();
		change_vibrate_pref_summary();
		set_voice_playback_summary();
		save_the_state();

		// In the free version, three categories are removed from the screen after their
		// preferences have been set up above.
		if (!FakeCall.is_paid_version()) {

			PreferenceCategory voice_playback_category = (PreferenceCategory) findPreference("voice_playback_category");
			getPreferenceScreen().removePreference(voice_playback_category);

			PreferenceCategory calllog_category = (PreferenceCategory) findPreference("calllog_setting_category");
			getPreferenceScreen().removePreference(calllog_category);

			PreferenceCategory voice_playback_channel_category = (PreferenceCategory) findPreference("voice_playback_channel_category");
			getPreferenceScreen().removePreference(voice_playback_channel_category);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_SAVE, 0, R.string.menu_save).setIcon(android.R.drawable.ic_menu_save);
		menu.add(0, MENU_REVERT, 0, R.string.menu_revert).setIcon(android.R.drawable.ic_menu_revert);

		return true;
	}

	/**
	 * Back is consumed on key down so the default handling does not finish the activity; the
	 * matching key up runs doSaveAction instead.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			/* Finish activity on Back key */
			doSaveAction();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case MENU_SAVE:
			make_setting_notice();
			finish();
			break;
		case MENU_REVERT:
			revert_state();
			break;
		default:
			break;
		}

		return true;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

		if (preference.equals(customize_pref)) {
			disable_customize_according_to_settings();
		} else if (preference.equals(vibrate_pref)) {
			change_vibrate_pref_summary();
		}
		// This is set for any clicked preference, whether or not its value really changed.
		is_changed = true;

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts an analytics session, which onStop ends.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
