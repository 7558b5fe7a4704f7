/*
 * Shows a simulated incoming call screen and carries it through ringing, answering and hanging up.
 * onCreate reads the caller details from the launching intent, wakes the screen, lifts the
 * keyguard, starts the ringtone and/or vibration, arms a 30-second timeout and then silences the
 * ringer. Two drag listeners move the answer and end keys along an arc. Crossing a 4-degree
 * threshold either answers, through start_the_call, which switches to the in-call layout, starts a
 * clock and plays an optional voice clip, or ends, through end_the_call, which shows an ended
 * message and finishes after one second. is_fake_on records whether the call was answered, and
 * onDestroy uses it while restoring audio and optionally writing an incoming or missed call-log
 * entry.
 */
package com.ralvetec.fakecall.common;

import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvetec.fakecall.businesscard.ContactAccessor;
import com.ralvetec.fakecall.businesscard.ContactInfo;
import com.ralvetec.fakecall.pro.R;
import com.ralvetec.fakecall.utils.Utils;
import com.flurry.android.FlurryAgent;

public class CallingUIActivityDroid extends FakeCallAbstractActivity {
	private Vibrator vibrate;
	private RelativeLayout caller_info_container, calling_container;
	private RelativeLayout arc_containerLayout;
	private RelativeLayout call_arrow_containerLayout,
			end_call_arrow_containerLayout;
	protected int user_icon_scale_size = 100;
	/**
	 * Becomes true when start_tick answers the call. Once true, the 30-second timeout no longer
	 * finishes the activity, the call key does nothing, volume keys reach the system, and
	 * onDestroy logs the call as incoming rather than missed.
	 */
	private boolean is_fake_on = false;
	/**
	 * Obtained in onCreate and re-enabled in onDestroy, so the call screen shows over the lock
	 * screen for the activity's whole life.
	 */
	private KeyguardManager.KeyguardLock lock;
	private ImageView caller_icon_imageview, call_key_image, end_call_key_image;
	private RelativeLayout call_key_bundle, end_call_key_bundle;
	private TextView incoming_call_text;
	private TextView caller_number_text;
	private TextView caller_name_text;
	private TextView clock_text;
	private String caller_name;
	private String caller_number;
	private String call_label;
	/**
	 * Contact id from the intent. Only an explicit -1 skips the contact lookup; in that case the
	 * icon comes from the intent and the default ringtone is used.
	 */
	private int caller_id;
	private String real_name;
	private String ringtone;
	/**
	 * Carries only the 30-second unanswered timeout. onDestroy does not remove it, so if it runs
	 * after finish(), isFinishing() is true and it does nothing.
	 */
	private final Handler m_disconnect_handler = new Handler();
	private long m_start_time;
	/**
	 * Runs the once-a-second clock updates and the one-second delayed finish after hang-up.
	 */
	private final Handler m_handler = new Handler();
	/**
	 * Music stream level before the call, restored in onDestroy. Both the ringtone and the voice
	 * clip change this stream's volume.
	 */
	private int old_music_volume;
	/**
	 * Captured in onCreate after the ringtone has started, just before the ringer is silenced;
	 * onDestroy puts it back.
	 */
	private int old_ringer_mode;
	private MediaPlayer player;
	private RelativeLayout dialer_container, dialpad_container;
	private ImageView dialpad_end_call_key;
	private MediaPlayer voice_back_player;
	/**
	 * Set by init_and_play_ringtone or setCallerParams, and replaced in play_sound_or_vibrate when
	 * the custom setting is on. ring_it plays nothing while it is null.
	 */
	private Uri ringtone_uri;
	private PowerManager.WakeLock wake_lock;

	private void add_calllog(String name, String number, String number_label,
			boolean answered) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// Nothing is written unless the user turned this preference on; it defaults to false.
		boolean calllog_setting = preferences.getBoolean("calllog_setting", false);
		if (calllog_setting) {
			ContentValues values = new ContentValues();
			values.put(CallLog.Calls.NUMBER, number);
			values.put(CallLog.Calls.CACHED_NAME, name);
			values.put(CallLog.Calls.CACHED_NUMBER_LABEL, number_label);
			// The timestamp is the current epoch time in milliseconds, stored as a string.
			values.put(CallLog.Calls.DATE, String.valueOf(System
					.currentTimeMillis()));

			// answered calls are logged as incoming, unanswered ones as missed
			if (answered)
				values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
			else
				values.put(android.provider.CallLog.Calls.TYPE,
						CallLog.Calls.MISSED_TYPE);
			getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.calling_for_droid);

		// Views must be bound before init_and_play_ringtone, which writes the caller name, number
		// and icon into them.
		init_view_assets();
		FlurryAgent.onEvent("fakecall_initiated");
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
		// ON_AFTER_RELEASE keeps it lit briefly after onDestroy releases it.
		wake_lock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
				"FakeCall");

		wake_lock.acquire();
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		lock = keyguardManager.newKeyguardLock("keyguard");
		lock.disableKeyguard();

		// Runs before the ringer is silenced below, so the ringer mode and vibrate settings it
		// reads are the user's real ones.
		init_and_play_ringtone();
		// Hardware volume keys then adjust the music stream, which is the stream the ringtone is
		// played on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// hang up after 30 seconds if the call was not answered
		m_disconnect_handler.postDelayed(new Runnable() {
			public void run() {
				if (CallingUIActivityDroid.this != null
						&& !CallingUIActivityDroid.this.isFinishing()
						&& !is_fake_on)
					CallingUIActivityDroid.this.finish();
			}
		}, 30000);

		// The ringtone plays on the music stream, so silencing the ringer quiets only the device's
		// own ring stream.
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		this.old_ringer_mode = am.getRingerMode();
		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);

	}

	@Override
	protected void onDestroy() {
		// Undoes what onCreate and the call set up: the wake lock, keyguard, players, clock, music
		// volume, audio routing and ringer mode. The call log is written last.
		super.onDestroy();

		if (wake_lock != null && wake_lock.isHeld())
			wake_lock.release();

		lock.reenableKeyguard();
		stop_ringtone_vibrate();
		if (player != null)
			player.release();
		if (voice_back_player != null)
			voice_back_player.release();
		m_handler.removeCallbacks(mUpdateTimeTask);
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, old_music_volume,
				AudioManager.FLAG_ALLOW_RINGER_MODES);
		am.setSpeakerphoneOn(false);
		am.setMode(AudioManager.MODE_NORMAL);
		am.setRingerMode(this.old_ringer_mode);
		Log.i("fakecall", "ondestroy");
		// By now caller_number holds the formatted number.
		add_calllog(caller_name, caller_number, call_label, is_fake_on);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the down events keeps default back and call handling from running; onKeyUp
		// acts on the release instead.
		if (keyCode == KeyEvent.KEYCODE_CALL || keyCode == KeyEvent.KEYCODE_BACK) {
			// consume the event
			return true;
		}
		// Other keys, including volume, get default handling on press.
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_CALL) {
			if (!is_fake_on)
				start_the_call();
		}
		// Back or home ends the call whether or not it was answered. An unanswered call ended this
		// way is logged as missed.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)
			end_the_call();

		// during the call the volume keys are left to the system
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				&& is_fake_on)
			return false;
		// Every other key, including volume while still ringing, is consumed on release.
		return true;
	}

	protected void onPause() {
		super.onPause();
		Log.i("fakecall", "onpause");
	}

	protected void onRestart() {
		super.onRestart();
		Log.i("fakecall", "onrestart");
	}

	/**
	 * Switches the screen to the in-call look, stops ringing and vibration, and starts the clock.
	 */
	protected void start_tick() {
		calling_container.setBackgroundResource(R.drawable.fake_calling_on_bg);

		clock_text.setVisibility(View.VISIBLE);
		incoming_call_text.setVisibility(View.INVISIBLE);
		dialer_container.setVisibility(View.GONE);
		dialpad_container.setVisibility(View.VISIBLE);
		stop_ringtone_vibrate();

		this.m_start_time = System.currentTimeMillis();
		// Clearing any pending tick first means a repeated answer cannot start a second clock
		// loop.
		m_handler.removeCallbacks(mUpdateTimeTask);
		// The first tick comes after 100 ms; each tick then reposts itself one second later.
		m_handler.postDelayed(mUpdateTimeTask, 100);
		is_fake_on = true;
	}

	/**
	 * Formats the elapsed time as minutes:seconds, with minutes padded to two digits but not
	 * capped. For example, 75 s gives "01:15", 605 s gives "10:05" and 6000 s gives "100:00". It
	 * keeps reposting until onDestroy removes it.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {

			int elapsed_seconds = (int) ((System.currentTimeMillis() - m_start_time) / 1000);

			int minutes = elapsed_seconds / 60;
			int seconds = elapsed_seconds % 60;
			StringBuilder sec_str = new StringBuilder();
			if (minutes < 10)
				sec_str.append("0");
			sec_str.append(minutes);
			if (seconds < 10)
				sec_str.append(":0").append(seconds);
			else
				sec_str.append(":").append(seconds);

			clock_text.setText(sec_str.toString());
			m_handler.postDelayed(mUpdateTimeTask, 1000);

		}
	};
	private final float volumn_simulator_jack = 0.05F;

	/**
	 * Shows the call-ended state, stops all sound and vibration, and finishes one second later,
	 * leaving that state on screen meanwhile. The clock is not stopped here and keeps ticking
	 * until onDestroy.
	 */
	private void end_the_call() {

		incoming_call_text.setVisibility(View.VISIBLE);
		incoming_call_text.setText(getString(R.string.call_ended));
		incoming_call_text.setTextColor(0xffff6173);
		calling_container.setBackgroundResource(R.drawable.fake_calling_off_bg);
		clock_text.setTextColor(getResources().getColor(R.color.fake));
		stop_ringtone_vibrate();
		m_handler.postDelayed(new Runnable() {
			public void run() {
				CallingUIActivityDroid.this.finish();
			}
		}, 1000);

	}

	private void init_and_play_ringtone() {
		Log.i("fakecall", "got it");
		// getExtras() must not be null: the activity has to be started with caller_name,
		// caller_number and caller_id extras.
		Bundle data = getIntent().getExtras();

		caller_name = data.getString("caller_name");
		caller_number = data.getString("caller_number");
		// getInt returns 0 when the extra is absent, so a missing id still goes through the
		// contact lookup.
		caller_id = data.getInt("caller_id");
		Log.i("fakecall", "caller_id " + String.valueOf(caller_id));
		Log.i("fakecall", caller_name + caller_number);
		// Cleared so that only setCallerParams can supply a label.
		call_label = null;

		boolean is_vibrate = false;
		boolean is_silent = false;
		AudioManager am = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		// These two readings drive the non-custom path in play_sound_or_vibrate: vibrate when the
		// system would vibrate for the ringer, and ring unless the ringer is in silent or vibrate
		// mode.
		is_vibrate = am.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
		if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT
				|| am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
			is_silent = true;

		// Stays -1 if the ring volume setting is missing. In that case the music stream is left
		// unchanged and old_music_volume keeps the AudioManager reading.
		float ring_volume_ratio = -1;
		old_music_volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		try {
			float max_volume = am
					.getStreamMaxVolume(AudioManager.STREAM_RING);
			// Maps the ring level onto the music scale. For example, ring 5 of max 7 gives 0.714;
			// with a music max of 15 the music stream is set to (int) 10.7 = 10, so the ringtone
			// plays at about the usual ring loudness.
			ring_volume_ratio = Settings.System.getInt(
					getContentResolver(), Settings.System.VOLUME_RING)
					/ max_volume;
			old_music_volume = Settings.System.getInt(getContentResolver(),
					Settings.System.VOLUME_MUSIC);
			Log.i("fakecall", "setting old_music_volume: " + old_music_volume);
			int current_music_volume = (int) (am
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * ring_volume_ratio);
			am.setStreamVolume(AudioManager.STREAM_MUSIC, current_music_volume,
					AudioManager.FLAG_ALLOW_RINGER_MODES);

		} catch (Settings.SettingNotFoundException e) {
			Log.i("fakecall","SettingNotFoundException: "+e.toString() );

		}
		Log.i("fakecall", String.valueOf(ring_volume_ratio));
		if (caller_id != -1) {
			setCallerParams();
		} else// set the icon correctly
		{
			ringtone_uri = Settings.System.DEFAULT_RINGTONE_URI;
			Utils.load_user_icon(caller_icon_imageview, getIntent(), this);

		}

		caller_name_text.setText(caller_name);

		// The label is added after formatting so it stays out of the number formatting. It is
		// only shown; caller_number keeps the bare number for the call log.
		caller_number = PhoneNumberUtils.formatNumber(caller_number);
		String number_text = caller_number;
		if (call_label != null)
			number_text = new StringBuilder(call_label).append(" ").append(
					caller_number).toString();
		caller_number_text.setText(number_text);
		// Runs after one of the branches above has set ringtone_uri.
		play_sound_or_vibrate(is_vibrate, is_silent);
	}

	/**
	 * Binds the views and attaches the three touch listeners. The dialpad end key calls
	 * end_the_call on any touch event it receives.
	 */
	private void init_view_assets() {
		caller_info_container = (RelativeLayout) findViewById(R.id.caller_info_container);

		calling_container = (RelativeLayout) findViewById(R.id.calling_container);
		caller_name_text = (TextView) findViewById(R.id.caller_name_text);
		caller_number_text = (TextView) findViewById(R.id.caller_number_text);
		clock_text = (TextView) findViewById(R.id.clock_text);
		caller_icon_imageview = (ImageView) findViewById(R.id.caller_icon_imageview);

		arc_containerLayout = (RelativeLayout) findViewById(R.id.arc_container);
		call_key_bundle = (RelativeLayout) findViewById(R.id.call_key);
		end_call_key_bundle = (RelativeLayout) findViewById(R.id.end_call_key);

		call_arrow_containerLayout = (RelativeLayout) findViewById(R.id.call_arrow_container);
		end_call_arrow_containerLayout = (RelativeLayout) findViewById(R.id.end_call_arrow_container);

		call_key_image = (ImageView) findViewById(R.id.call_key_image);
		end_call_key_image = (ImageView) findViewById(R.id.end_call_key_image);
		call_key_bundle.setOnTouchListener(call_key_bundle_listener);
		end_call_key_bundle.setOnTouchListener(end_call_key_bundle_listener);

		incoming_call_text = (TextView) findViewById(R.id.incoming_call_text);

		dialer_container = (RelativeLayout) findViewById(R.id.dialer_container);

		dialpad_container = (RelativeLayout) findViewById(R.id.dialpad_container);
		dialpad_end_call_key = (ImageView) findViewById(R.id.dialpad_end_call_key);
		dialpad_end_call_key.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				end_the_call();
				return false;
			}
		});
	}

	/**
	 * use_customize_setting selects the mode. When it is off, the system ringer settings decide;
	 * when it is on, vibrate_setting decides vibration and the ringtone_setting URI always rings,
	 * replacing the contact or default ringtone chosen earlier.
	 */
	private void play_sound_or_vibrate(boolean is_vibrate, boolean is_silent) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		boolean custom_setting = preferences.getBoolean(
				"use_customize_setting", false);
		boolean use_vibrate = preferences.getBoolean("vibrate_setting", false);
		String ringtone_uri_string = preferences.getString("ringtone_setting",
				Settings.System.DEFAULT_RINGTONE_URI.toString());
		if (!custom_setting) {
			if (is_vibrate)
				vibrate_it();
			if (!is_silent)
				ring_it();
		} else {

			if (use_vibrate)
				vibrate_it();

			ringtone_uri = Uri.parse(ringtone_uri_string);
			ring_it();

		}

	}

	/**
	 * Called when the call is answered. Unless the speakerphone preference is on, it switches to
	 * in-call mode and routes audio to the earpiece. A bundled clip takes precedence over a local
	 * one: when both are enabled, the local player is released and replaced.
	 */
	private void play_voice_back() {

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		boolean local_playback = preferences
				.getBoolean("voice_playback_local_setting", false);
		boolean bundled_playback = preferences.getBoolean(
				"voice_playback_bundled_setting", false);
		boolean auto_finish = preferences.getBoolean(
				"voice_playback_auto_finish", false);
		boolean use_speaker_phone = preferences.getBoolean(
				"voice_playback_speaker_phone_setting", false);
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (!use_speaker_phone) {
			am.setSpeakerphoneOn(false);
			am.setMode(AudioManager.MODE_IN_CALL);
			am.setRouting(AudioManager.MODE_NORMAL,
					AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
		}

		Log.i("fakecall", "old_music_volume " + old_music_volume);
		// The music stream goes to full; the player's own volume below scales the clip down to the
		// voice call level.
		am.setStreamVolume(AudioManager.STREAM_MUSIC,
				am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				AudioManager.FLAG_ALLOW_RINGER_MODES);
		if (local_playback) {
			try {
				String path = preferences.getString("voice_playback_local",
						null);

				if (path != null) {
					voice_back_player = MediaPlayer.create(this, Uri
							.parse(path));
				}

			} catch (Exception e) {

			}

		}

		if (bundled_playback) {
			// Stored as a string index into Utils.BUNDLED_MP3_FILES; the default "0" picks the
			// first entry. A non-numeric value throws from parseInt.
			String file_no_str = preferences.getString(
					"voice_playback_bundled", "0");
			if (voice_back_player != null)
				voice_back_player.release();
			voice_back_player = MediaPlayer
					.create(this, Utils.BUNDLED_MP3_FILES[Integer
							.parseInt(file_no_str)]);

		}

		if (voice_back_player != null) {

			float actualVolume;
			float max_volume = am
					.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

			try {
				// Voice level as a fraction of its maximum; for example, 4 of 5 gives 0.8 on both
				// channels. If the setting is missing, the clip plays at full volume 1.0.
				actualVolume = (float) Settings.System.getInt(
						getContentResolver(),
						Settings.System.VOLUME_VOICE)
						/ max_volume;
			} catch (Settings.SettingNotFoundException e) {
				actualVolume = 1.0F;
				e.printStackTrace();
			}

			voice_back_player.setVolume(actualVolume, actualVolume);
			// With auto_finish on, the call hangs itself up when the clip ends, unless the
			// activity is already finishing.
			if (auto_finish) {
				voice_back_player
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							public void onCompletion(MediaPlayer arg0) {
								if (!isFinishing()) {
									CallingUIActivityDroid.this.end_the_call();
								}
							}
						});
			}
			voice_back_player.start();

		}

	}

	private void ring_it() {
		if (ringtone_uri != null) {
			try {

				// MediaPlayer.create returns null on failure, so the next call throws. The catch
				// then leaves player null, and the later stop and release calls skip it.
				player = MediaPlayer.create(this, ringtone_uri);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.start();
				// Restarting on completion loops the ringtone until stop_ringtone_vibrate stops
				// it.
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					public void onCompletion(MediaPlayer arg0) {
						player.start();
					}
				});
			} catch (Exception e) {
				Log.i("fakecall", "there is no ringtone!");
				player = null;
			}
			Log.i("fakecall", "play the ringtone");
		}
	}

	/**
	 * Loads the contact for caller_id. If the contact's display name differs from caller_name, the
	 * contact is treated as unrelated, and the default ringtone and intent icon are used.
	 * Otherwise, including when no contact was found, the contact's ringtone or the default is
	 * used. The contact's photo is used unless it has no caller id (-1) or user_select_icon is set
	 * in FakePrefsFile.
	 */
	private void setCallerParams() {

		ContactAccessor accessor = ContactAccessor.getInstance();
		ContactInfo contact = accessor.loadContactById(getContentResolver(),
				caller_id, getApplicationContext());
		int icon_caller_id = -1;
		if (contact != null) {
			real_name = contact.getDisplayName();
			ringtone = contact.getRingtone();

			call_label = contact.getCallCustomLabel();
			icon_caller_id = contact.getCallerId();

		}

		if (this.real_name != null && !real_name.equals(caller_name)) {
			ringtone_uri = Settings.System.DEFAULT_RINGTONE_URI;
			Utils.load_user_icon(caller_icon_imageview, getIntent(), this);
		} else {
			if (ringtone != null)
				ringtone_uri = Uri.parse(ringtone);
			else
				ringtone_uri = Settings.System.DEFAULT_RINGTONE_URI;

			if (icon_caller_id == -1
					|| getSharedPreferences("FakePrefsFile", Context.MODE_PRIVATE)
							.getBoolean("user_select_icon", false)) {
				Utils.load_user_icon(caller_icon_imageview, getIntent(), this);
			} else {

				Bitmap caller_icon_bm = accessor.loadIcon(caller_id,
						getApplicationContext());
				if (caller_icon_bm != null) {

					// Scaled to user_icon_scale_size square (100 x 100) without filtering. A
					// missing photo falls back to the intent icon.
					Bitmap resize = Bitmap.createScaledBitmap(caller_icon_bm,
							user_icon_scale_size, user_icon_scale_size, false);
					caller_icon_imageview.setImageBitmap(resize);
				} else
					Utils
							.load_user_icon(caller_icon_imageview, getIntent(),
									this);
			}
		}

	}

	private void start_the_call() {
		// start_tick runs first because stop_ringtone_vibrate also stops voice_back_player; in
		// this order the clip started next is not cut off.
		start_tick();
		play_voice_back();
		FlurryAgent.onEvent("fakecall_answered");
	}

	/**
	 * Stops without releasing, so onDestroy can still release the players; end_the_call also
	 * relies on this to silence the voice clip.
	 */
	private void stop_ringtone_vibrate() {
		if (player != null) {
			player.stop();

		}
		if (this.vibrate != null)
			this.vibrate.cancel();

		if (this.voice_back_player != null)
			this.voice_back_player.stop();
	}

	
	/**
	 * Slide-key geometry in pixels: screen_width / 2 = 160 is the x of the arc's centre line,
	 * animation_r = 303 is the arc radius, offset lifts every top margin by 120, and b_r sizes the
	 * middle arc bundle at 62 x 62.
	 */
	private final float screen_width = 320F;
	private final float screen_height = 569F;
	private final float offset = 120F;
	private final float r = 338.0F;
	private final float b_r = 31.0F;
	private final float animation_r = 303F;
	private final float bg_height = 127.0F;
	/**
	 * Rest angles in radians, about ±23.7 degrees. A key released short of the threshold springs
	 * back to its rest angle.
	 */
	private final double left_degree = -0.414D;
	private final double right_degree = 0.414D;
	private View.OnTouchListener call_key_bundle_listener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();

			float x = event.getRawX();
			// Maps the touch x to an angle on the arc. On every down and move event, all three
			// keys are re-placed around that angle.
			double degree = Math.asin((x - screen_width / 2F) / animation_r);

			Log.i("test", degree + "");

			switch (action) {
			case MotionEvent.ACTION_DOWN:

				animate_bundle(animation_r,
						degree, 129, 749);

				call_arrow_containerLayout.setVisibility(View.VISIBLE);
				end_call_key_image.setVisibility(View.GONE);
				break;
			case MotionEvent.ACTION_MOVE:

				animate_bundle(
						animation_r,
						degree,
						129,
						749);
				break;

			case MotionEvent.ACTION_UP:

				// Truncation means the angle must reach a full 4 degrees, which is x ≥ about 181.
				// For example, x = 200 gives asin(40/303) ≈ 0.132 rad ≈ 7.6°, truncated to 7, so
				// the call is answered. x = 170 gives about 1.9°, truncated to 1, so the key snaps
				// back and the phone keeps ringing.
				int angle = (int) ((degree * 180D) / Math.PI);
				if (angle < 4) {
					animate_bundle(
							animation_r,
							left_degree,
							129,
							749);

				}
				// Either way, the arrows hide and the end key reappears.
				call_arrow_containerLayout.setVisibility(View.GONE);
				end_call_key_image.setVisibility(View.VISIBLE);

				if (angle >= 4)// 4 degree
				{
					start_the_call();

				}

				break;
			}
			arc_containerLayout.invalidate();
			// Returning true keeps the move and up events coming to this listener.
			return true;
		}

		// Puts the answer key at degree, the arc bundle 24° further and the end key 48° further.
		// Each gets left margin sin(θ)·303 + 129 and top margin 749 − cos(θ)·303 − 120. At θ = 0
		// that is left 129, top 326. At left_degree, the middle bundle sits at about 0.3° and the
		// end key at about 24.3°.
		private void animate_bundle(float animation_r, double degree,
				int initial_x, int left_bottom_y) {
			// animate the call key
			int inc_x = (int) ((float) Math.sin(degree) * animation_r);
			int inc_y = (int) ((float) Math.cos(degree) * animation_r);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			params.setMargins(
					inc_x + initial_x,
					left_bottom_y - inc_y - (int) CallingUIActivityDroid.this.offset , -100, 0);
			call_key_bundle.setLayoutParams(params);

			// about 24 degrees further along the arc
			double renew_degree = degree + 0.4188790423248824;
			inc_x = (int) ((float) Math.sin(renew_degree) * animation_r);
			inc_y = (int) ((float) Math.cos(renew_degree) * animation_r);
			params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(
					inc_x + initial_x,
					left_bottom_y - inc_y - (int) CallingUIActivityDroid.this.offset , -100, 0);
			
			params.height = (int) CallingUIActivityDroid.this.b_r * 2;
			params.width =  (int)CallingUIActivityDroid.this.b_r * 2;
			CallingUIActivityDroid.this.findViewById(R.id.arc_bundle)
					.setLayoutParams(params);
			double renew_degree2 = renew_degree + 0.4188790423248824;
			inc_x = (int) ((float) Math.sin(renew_degree2) * animation_r);
			inc_y = (int) ((float) Math.cos(renew_degree2) * animation_r);
			params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(
					inc_x + initial_x,
					left_bottom_y - inc_y - (int) CallingUIActivityDroid.this.offset , -100, 0);
			end_call_key_bundle.setLayoutParams(params);

		}
	};
	private View.OnTouchListener end_call_key_bundle_listener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();

			float x = event.getRawX();
			double degree = Math.asin((x - screen_width / 2F) / animation_r);

			Log.i("test", degree + "");

			switch (action) {
			case MotionEvent.ACTION_DOWN:

				animate_bundle(
						animation_r,
						degree,
						129,
						749);

				end_call_arrow_containerLayout
						.setVisibility(View.VISIBLE);
				call_key_image.setVisibility(View.GONE);
				break;
			case MotionEvent.ACTION_MOVE:

				animate_bundle(
						animation_r,
						degree,
						129,
						749);
				break;

			case MotionEvent.ACTION_UP:

				// Mirrors the answer key: the call ends only at −4 degrees or less after
				// truncation, which is x ≤ about 139. For example, x = 130 gives asin(−30/303) ≈
				// −5.7°, truncated to −5, so the call ends.
				int angle = (int) ((degree * 180D) / Math.PI);
				if (angle > -4) {
					animate_bundle(
							animation_r,
							right_degree,
							129,
							749);

				}
				end_call_arrow_containerLayout
						.setVisibility(View.GONE);
				call_key_image.setVisibility(View.VISIBLE);

				if (angle <= -4)// -4 degree
				{
					// Hides the dialer before the one-second ended display.
					dialer_container.setVisibility(View.GONE);
					end_the_call();

				}

				break;
			}
			arc_containerLayout.invalidate();
			return true;
		}

		// Mirror of the answer key's placement: the end key sits at degree, the arc bundle 24°
		// back and the answer key 48° back, with the same margin formula.
		private void animate_bundle(float animation_r, double degree,
				int initial_x, int left_bottom_y) {
			// animate the end call key
			int inc_x = (int) ((float) Math.sin(degree) * animation_r);
			int inc_y = (int) ((float) Math.cos(degree) * animation_r);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			params.setMargins(
					inc_x + initial_x,
					left_bottom_y - inc_y - (int) CallingUIActivityDroid.this.offset , -100, 0);
			end_call_key_bundle.setLayoutParams(params);

			// about 24 degrees back along the arc
			double renew_degree = degree - 0.4188790423248824;
			inc_x = (int) ((float) Math.sin(renew_degree) * animation_r);
			inc_y = (int) ((float) Math.cos(renew_degree) * animation_r);
			params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(
					inc_x + initial_x,
					left_bottom_y - inc_y - (int) CallingUIActivityDroid.this.offset , -100, 0);
			params.height = (int) CallingUIActivityDroid.this.b_r * 2;
			params.width = (int) CallingUIActivityDroid.this.b_r * 2;
			CallingUIActivityDroid.this.findViewById(R.id.arc_bundle)
					.setLayoutParams(params);
			double renew_degree2 = renew_degree - 0.4188790423248824;
			inc_x = (int) ((float) Math.sin(renew_degree2) * animation_r);
			inc_y = (int) ((float) Math.cos(renew_degree2) * animation_r);
			params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(
					inc_x + initial_x,
					left_bottom_y - inc_y - (int) CallingUIActivityDroid.this.offset , -100, 0);
			call_key_bundle.setLayoutParams(params);

		}
	};

	private void vibrate_it() {
		Log.i("fakecall", "vibrate mode");
		// Kept in a field so stop_ringtone_vibrate can cancel the repeating pattern.
		vibrate = (Vibrator) getApplication().getSystemService(
				Context.VIBRATOR_SERVICE);
		// wait 100 ms, vibrate 250 ms, wait 100 ms, vibrate 500 ms
		long[] pattern = { 100, 250, 100, 500 };

		// repeat the pattern from index 0 until cancelled
		vibrate.vibrate(pattern, 0);

	}
}
