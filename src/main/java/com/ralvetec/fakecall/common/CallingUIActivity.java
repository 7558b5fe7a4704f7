/*
 * Shows a simulated incoming-call screen and, once it is answered, a running call timer with
 * optional recorded voice playback. onCreate wakes the screen, lifts the keyguard, reads caller
 * details from the launching Intent, and starts a ringtone and/or vibration chosen from the system
 * ringer state or from user preferences. Two touch listeners let the user drag the answer or end
 * key along an arc, and a far-enough release calls start_the_call or end_the_call; the Call and
 * Back keys do the same. The is_fake_on flag is set only by start_tick; it cancels the effect of
 * the 30-second auto-dismiss and decides whether onDestroy logs the call as answered or missed.
 * onDestroy releases the players and locks and restores the music volume, audio mode and ringer
 * mode saved earlier.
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
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvetec.fakecall.businesscard.ContactAccessor;
import com.ralvetec.fakecall.businesscard.ContactInfo;
import com.ralvetec.fakecall.pro.R;
import com.ralvetec.fakecall.utils.Utils;
import com.flurry.android.FlurryAgent;

public class CallingUIActivity extends FakeCallAbstractActivity {

	private RelativeLayout caller_info_container;
	private RelativeLayout calling_container;
	private TextView caller_name_text;
	private TextView caller_number_text;
	private TextView clock_text;
	private ImageView caller_icon_imageview;
	/**
	 * Acquired in onCreate and released in onDestroy only if still held.
	 */
	private PowerManager.WakeLock wake_lock;
	/**
	 * Becomes true only in start_tick and is never reset, so onKeyUp ignores a second Call key
	 * press after answering.
	 */
	private boolean is_fake_on = false;
	/**
	 * Plays the looping ringtone; it stays null when there is no ringtone URI or creation failed,
	 * and every user checks for null.
	 */
	private MediaPlayer player;
	private Vibrator vibrate;
	/**
	 * Disabled in onCreate and re-enabled in onDestroy without a null check, so onCreate must have
	 * set it.
	 */
	private KeyguardManager.KeyguardLock lock;
	private Uri ringtone_uri;
	/**
	 * Music-stream volume saved before the ring volume is mirrored onto it; onDestroy writes it
	 * back.
	 */
	private int old_music_volume;
	/**
	 * Ringer mode saved before onCreate forces silent mode; onDestroy restores it.
	 */
	private int old_ringer_mode;
	/**
	 * Used only for the 30-second auto-dismiss posted in onCreate.
	 */
	private final Handler m_disconnect_handler = new Handler();

	private String caller_name;

	private String caller_number;
	private String ringtone;
	/**
	 * -1 means no contact; any other value makes init_and_play_ringtone look the contact up
	 * through setCallerParams.
	 */
	private int caller_id;
	private String real_name;
	private String call_label;
	/**
	 * Set in start_tick; the clock shows time elapsed since this instant.
	 */
	private long m_start_time;

	private MediaPlayer voice_back_player;

	private final float volumn_simulator_jack = 0.05f;
	/**
	 * Defaults for small displays; onCreate replaces these and the arc geometry below when the
	 * display is at least 480 pixels wide.
	 */
	float screen_width = 320;
	float screen_height = 460;

	float r = 338;
	float b_r = 31;
	/**
	 * With the defaults this is 338 - 31 - 4 = 303, the radius passed to animate_bundle and the
	 * divisor that turns a touch x into an angle.
	 */
	float animation_r = r - b_r - 4;

	float bg_height = 124;
	/**
	 * Angles in radians that the keys snap back to after a release that does not trigger;
	 * right_degree mirrors left_degree.
	 */
	double left_degree = -0.414, right_degree = -left_degree;
	/**
	 * Side length in pixels of the square a contact photo is scaled to.
	 */
	protected int user_icon_scale_size = 100;

	private RelativeLayout arc_containerLayout;
	private RelativeLayout call_key_bundle;
	private RelativeLayout end_call_key_bundle;
	private RelativeLayout call_arrow_containerLayout;
	private RelativeLayout end_call_arrow_containerLayout;

	private ImageView call_key_image;
	private ImageView end_call_key_image;

	/**
	 * Call-log types written by add_calllog for answered and unanswered calls.
	 */
	private static final int CALL_LOG_CALL_TYPE_IN = android.provider.CallLog.Calls.INCOMING_TYPE;
	private static final int CALL_LOG_CALL_TYPE_MISSED = android.provider.CallLog.Calls.MISSED_TYPE;

	/**
	 * Drives the clock ticks and the delayed finish in end_the_call.
	 */
	private final Handler m_handler = new Handler();

	/**
	 * Reposts itself every second until onDestroy removes it. Example: 125000 ms gives 125 s, so 2
	 * minutes and 5 seconds, shown as 02:05; minutes are zero-padded only below 10, so 100 minutes
	 * prints as 100.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			long millis = System.currentTimeMillis() - m_start_time;
			int seconds = (int) (millis / 1000);
			int minutes = seconds / 60;
			seconds = seconds % 60;
			StringBuilder sb = new StringBuilder();
			if (minutes < 10)
				sb.append("0");
			sb.append(minutes);
			if (seconds < 10)
				sb.append(":0" + seconds);
			else
				sb.append(":" + seconds);
			clock_text.setText(sb.toString());
			m_handler.postDelayed(mUpdateTimeTask, 1000);
		}
	};

	private RelativeLayout dialer_container;
	private RelativeLayout dialpad_container;
	private TextView incoming_call_text;

	private View.OnTouchListener call_key_bundle_listener = new View.OnTouchListener() {

		// Places the three bundles on a circle of radius r centred at (x, y), with left margin x +
		// r·sin(degree) and top margin y - r·cos(degree). The answer key goes at the given angle,
		// then the arc bundle and the end key each one delta_degree further right along the arc,
		// so the whole row turns with the finger. Example with defaults: degree 0, r 303, x 129, y
		// 643 puts the answer key at margins (129, 340).
		private void animate_bundle(float r, double degree, int x, int y) {

			int delta_x = (int) (r * (float) Math.sin(degree));
			int delta_y = (int) (r * (float) Math.cos(degree));
			RelativeLayout.LayoutParams paramsRel = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsRel.setMargins(x + delta_x, y - delta_y, -100, 0);
			call_key_bundle.setLayoutParams(paramsRel);

			// angular spacing between the bundles on the arc
			double delta_degree = 0.4188790423248824;
			degree += delta_degree;
			delta_x = (int) (r * (float) Math.sin(degree));
			delta_y = (int) (r * (float) Math.cos(degree));
			paramsRel = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsRel.setMargins(x + delta_x, y - delta_y, -100, 0);
			findViewById(R.id.arc_bundle).setLayoutParams(paramsRel);

			degree += delta_degree;
			delta_x = (int) (r * (float) Math.sin(degree));
			delta_y = (int) (r * (float) Math.cos(degree));
			paramsRel = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsRel.setMargins(x + delta_x, y - delta_y, -100, 0);
			end_call_key_bundle.setLayoutParams(paramsRel);

		}

		public boolean onTouch(View v, MotionEvent event) {
			final int action = event.getAction();
			float x = event.getRawX();
			// Turns the finger's raw x into an angle: offset from screen centre divided by
			// animation_r, then arcsine. Example: x 200 on the default 320-wide screen gives
			// asin(40 / 303) ≈ 0.132 rad. If the offset exceeds animation_r, asin returns NaN, and
			// the int cast at ACTION_UP turns that into 0.
			double degree = Math.asin((x - screen_width / 2) / (animation_r));
			Log.i("test", degree + "");
			// Arc centre: horizontally the screen middle less b_r, vertically screen_height plus r
			// - bg_height - b_r; the defaults give (160 - 31, 460 + 214 - 31) = (129, 643).
			int routine_x = (int) (CallingUIActivity.this.screen_width / 2 - b_r);
			int routine_y = (int) (CallingUIActivity.this.screen_height
					+ (CallingUIActivity.this.r - CallingUIActivity.this.bg_height) - b_r);

			switch (action) {
			case MotionEvent.ACTION_DOWN:

				animate_bundle(animation_r, degree, routine_x, routine_y);
				call_arrow_containerLayout.setVisibility(View.VISIBLE);
				end_call_key_image.setVisibility(View.GONE);
				break;

			case MotionEvent.ACTION_MOVE:
				animate_bundle(animation_r, degree, routine_x, routine_y);
				break;

			case MotionEvent.ACTION_UP:
				// Whole degrees: 0.132 rad becomes 7, which is at least 4 and answers the call;
				// anything below 4 snaps the row back to left_degree instead.
				int bearing_degree = (int) (degree * 180 / Math.PI);
				if (bearing_degree < 4) {
					animate_bundle(animation_r, left_degree, routine_x,
							routine_y);
				}
				// Arrows hide and the end key reappears in both outcomes, before the call starts.
				call_arrow_containerLayout.setVisibility(View.GONE);
				end_call_key_image.setVisibility(View.VISIBLE);
				if (bearing_degree >= 4)
					start_the_call();
				break;
			}
			// Redraws the container so the new layout margins appear during the drag.
			arc_containerLayout.invalidate();
			return true;
		}
	};

	private View.OnTouchListener end_call_key_bundle_listener = new View.OnTouchListener() {

		// Mirror of the answer key's layout: the end key sits at the finger's angle, and the arc
		// bundle and answer key follow one and two delta_degree steps to the left.
		private void animate_bundle(float r, double degree, int x, int y) {

			int delta_x = (int) (r * (float) Math.sin(degree));
			int delta_y = (int) (r * (float) Math.cos(degree));
			RelativeLayout.LayoutParams paramsRel = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsRel.setMargins(x + delta_x, y - delta_y, -100, 0);
			end_call_key_bundle.setLayoutParams(paramsRel);

			// angular spacing between the bundles on the arc
			double delta_degree = 0.4188790423248824;
			degree -= delta_degree;
			delta_x = (int) (r * (float) Math.sin(degree));
			delta_y = (int) (r * (float) Math.cos(degree));
			paramsRel = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsRel.setMargins(x + delta_x, y - delta_y, -100, 0);
			findViewById(R.id.arc_bundle).setLayoutParams(paramsRel);

			degree -= delta_degree;
			delta_x = (int) (r * (float) Math.sin(degree));
			delta_y = (int) (r * (float) Math.cos(degree));
			paramsRel = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsRel.setMargins(x + delta_x, y - delta_y, -100, 0);
			call_key_bundle.setLayoutParams(paramsRel);

		}

		public boolean onTouch(View v, MotionEvent event) {
			final int action = event.getAction();
			float x = event.getRawX();
			double degree = Math.asin((x - screen_width / 2) / (animation_r));
			Log.i("test", degree + "");
			int routine_x = (int) (CallingUIActivity.this.screen_width / 2 - b_r);
			int routine_y = (int) (CallingUIActivity.this.screen_height
					+ (CallingUIActivity.this.r - CallingUIActivity.this.bg_height) - b_r);

			switch (action) {
			case MotionEvent.ACTION_DOWN:

				animate_bundle(animation_r, degree, routine_x, routine_y);
				end_call_arrow_containerLayout.setVisibility(View.VISIBLE);
				call_key_image.setVisibility(View.GONE);
				break;

			case MotionEvent.ACTION_MOVE:
				animate_bundle(animation_r, degree, routine_x, routine_y);
				break;

			case MotionEvent.ACTION_UP:
				// A release at -4 degrees or less, left of centre, hides the dialer and ends the
				// call; otherwise the row snaps back to right_degree.
				int bearing_degree = (int) (degree * 180 / Math.PI);
				if (bearing_degree > -4) {
					animate_bundle(animation_r, right_degree, routine_x,
							routine_y);
				}
				end_call_arrow_containerLayout.setVisibility(View.GONE);
				call_key_image.setVisibility(View.VISIBLE);
				if (bearing_degree <= -4) {
					dialer_container.setVisibility(View.GONE);
					end_the_call();
				}

			}
			arc_containerLayout.invalidate();
			return true;
		}
	};

	/**
	 * Writes one call-log row only when the calllog_setting preference is on; it is off by
	 * default. answered selects the incoming or the missed type, and the date is the insert time,
	 * which onDestroy makes at teardown, not when ringing began.
	 */
	private void add_calllog(String name, String number, String numberlabel,
			boolean answered) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		boolean add_calllog = prefs.getBoolean("calllog_setting", false);
		if (add_calllog) {
			ContentValues values = new ContentValues();
			values.put(android.provider.CallLog.Calls.NUMBER, number);
			values.put(android.provider.CallLog.Calls.CACHED_NAME, name);
			values.put(android.provider.CallLog.Calls.CACHED_NUMBER_LABEL,
					numberlabel);
			values.put(android.provider.CallLog.Calls.DATE,
					String.valueOf(System.currentTimeMillis()));
			if (answered)
				values.put(android.provider.CallLog.Calls.TYPE,
						CALL_LOG_CALL_TYPE_IN);
			else
				values.put(android.provider.CallLog.Calls.TYPE,
						CALL_LOG_CALL_TYPE_MISSED);
			getContentResolver().insert(
					android.provider.CallLog.Calls.CONTENT_URI, values);
		}
	}

	/**
	 * Switches the screen to its ended look and silences sound and vibration at once, then
	 * finishes one second later so that look stays visible; cleanup and the call-log write happen
	 * in onDestroy.
	 */
	private void end_the_call() {

		incoming_call_text.setVisibility(View.VISIBLE);
		incoming_call_text.setText(getString(R.string.call_ended));
		incoming_call_text.setTextColor(0xFFFF6173);
		calling_container.setBackgroundResource(R.drawable.fake_calling_off_bg);
		clock_text.setTextColor(getResources().getColor(R.color.fake));

		stop_ringtone_vibrate();
		m_handler.postDelayed(new Runnable() {

			public void run() {
				finish();
			}
		}, 1000);

	}

	/**
	 * Must run after init_view_assets because it writes to the caller views, and the launching
	 * Intent must carry extras. Vibrate and silent state are sampled here, before onCreate forces
	 * silent mode, so they reflect the user's real ringer setting.
	 */
	private void init_and_play_ringtone() {

		boolean do_vibrate = false, silent_mode = false;
		Log.i("fakecall", "got it");

		// get the caller name and number
		Bundle extras = this.getIntent().getExtras();
		caller_name = extras.getString("caller_name");
		caller_number = extras.getString("caller_number");
		caller_id = extras.getInt("caller_id");

		Log.i("fakecall", "caller_id " + String.valueOf(caller_id));
		Log.i("fakecall", caller_name + caller_number);

		// Only setCallerParams can supply a label, so it is cleared first and the number text gets
		// no label otherwise.
		call_label = null;

		AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		do_vibrate = mAudioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
		if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
				|| mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
			silent_mode = true;
		}

		// -1 marks that the ring volume could not be read.
		float ratio = -1;
		// Fallback kept if the first settings read throws.
		old_music_volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		try {
			int streamMaxVolume = mAudioManager
					.getStreamMaxVolume(AudioManager.STREAM_RING);
			int nb = android.provider.Settings.System.getInt(
					this.getContentResolver(),
					android.provider.Settings.System.VOLUME_RING);
			// Ring volume as a fraction of its maximum is copied onto the music stream because the
			// ringtone plays there. Example: ring 5 of 7 gives 0.714, and a music maximum of 15
			// gives (int) 10.71 = 10.
			ratio = (float) nb / streamMaxVolume;
			old_music_volume = android.provider.Settings.System.getInt(
					this.getContentResolver(),
					android.provider.Settings.System.VOLUME_MUSIC);
			Log.i("fakecall", "setting old_music_volume: " + old_music_volume);
			mAudioManager
					.setStreamVolume(AudioManager.STREAM_MUSIC,
							(int) (mAudioManager
									.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * ratio),
							AudioManager.FLAG_ALLOW_RINGER_MODES);
		} catch (Settings.SettingNotFoundException e) {
			// If either settings read fails, the music volume stays unchanged; when the second
			// read fails, ratio is already set but never applied.
			Log.i("fakecall", "SettingNotFoundException: " + e.toString());
		}

		Log.i("fakecall", String.valueOf(ratio));

		// With no contact, the system default ringtone and the icon carried by the Intent are
		// used.
		if (caller_id != -1)
			setCallerParams();
		else {
			ringtone_uri = android.provider.Settings.System.DEFAULT_RINGTONE_URI;
			Utils.load_user_icon(caller_icon_imageview, getIntent(),
					CallingUIActivity.this);
		}

		// format the caller
		caller_name_text.setText(caller_name);
		// The formatted number is what the screen shows and what onDestroy later logs.
		caller_number = PhoneNumberUtils.formatNumber(caller_number);
		// The label is only shown; caller_number keeps the bare number for the call log.
		String number_text = caller_number;
		if (call_label != null)
			number_text = new StringBuilder(call_label).append(" ")
					.append(caller_number).toString();
		caller_number_text.setText(number_text);

		// Runs last, once ringtone_uri has been chosen by the contact or the default branch.
		play_sound_or_vibrate(do_vibrate, silent_mode);
	}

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
	}

	/**
	 * Without use_customize_setting it follows the system: it vibrates when the ringer would, and
	 * it rings unless the phone is silent or on vibrate. With it, vibration follows
	 * vibrate_setting and the ringtone always plays from ringtone_setting, replacing any contact
	 * ringtone chosen earlier; that preference defaults to the system default ringtone URI.
	 */
	private void play_sound_or_vibrate(boolean do_vibrate, boolean silent_mode) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		boolean use_customize_setting = prefs.getBoolean(
				"use_customize_setting", false);

		boolean vibrate_setting = prefs.getBoolean("vibrate_setting", false);

		String ringtone_setting_uri = prefs.getString("ringtone_setting",
				android.provider.Settings.System.DEFAULT_RINGTONE_URI
						.toString());
		if (!use_customize_setting) {
			if (do_vibrate)
				vibrate_it();
			if (!silent_mode) {
				ring_it();
			}
		} else {
			if (vibrate_setting) {
				vibrate_it();
			}
			// setting the ringtone
			ringtone_uri = Uri.parse(ringtone_setting_uri);
			ring_it();
		}
	}

	/**
	 * Runs when the call is answered. Unless the speakerphone preference is on, it switches to
	 * in-call mode routed to the earpiece, and it always raises music volume to maximum; onDestroy
	 * restores both. A bundled clip wins over a local file, and the local player is released
	 * before being replaced.
	 */
	private void play_voice_back() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		boolean local_voicebck = prefs.getBoolean(
				"voice_playback_local_setting", false);
		boolean bundled_voicebck = prefs.getBoolean(
				"voice_playback_bundled_setting", false);
		boolean autoend_voicebck = prefs.getBoolean(
				"voice_playback_auto_finish", false);
		boolean speakerphone_voicebck = prefs.getBoolean(
				"voice_playback_speaker_phone_setting", false);

		AudioManager audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		if (!speakerphone_voicebck) {
			audiomanager.setSpeakerphoneOn(false);
			audiomanager.setMode(AudioManager.MODE_IN_CALL);

			audiomanager.setRouting(AudioManager.MODE_NORMAL,
					AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
		}

		Log.i("fakecall", "old_music_volume " + old_music_volume);
		audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC,
				audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				AudioManager.FLAG_ALLOW_RINGER_MODES);

		// A missing path or a failed create leaves voice_back_player null, and then nothing plays.
		if (local_voicebck) {
			try {
				String path = prefs.getString("voice_playback_local", null);
				if (path != null) {
					voice_back_player = MediaPlayer.create(this, Uri.parse(path));
				}
			} catch (Exception e) {
				// do nothing
			}
		}
		if (bundled_voicebck) {
			// The preference holds an index into Utils.BUNDLED_MP3_FILES as a string, defaulting
			// to "0", the first entry.
			String path = prefs.getString("voice_playback_bundled", "0");
			
			if (voice_back_player != null)
				voice_back_player.release();
			voice_back_player = MediaPlayer.create(this,
					Utils.BUNDLED_MP3_FILES[Integer.parseInt(path)]);
		}

		if (voice_back_player != null) {

			// Player volume is the voice-call volume over its maximum on both channels, e.g. 4 of
			// 5 gives 0.8; if the setting is missing, full volume 1.0 is used.
			int streamMaxVolume = audiomanager
					.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			try {
				int nb = android.provider.Settings.System.getInt(
						this.getContentResolver(),
						android.provider.Settings.System.VOLUME_VOICE);

				voice_back_player.setVolume(nb / (float) streamMaxVolume, nb
						/ (float) streamMaxVolume);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
				voice_back_player.setVolume(1f, 1f);
			}

			// With auto-finish on, the call ends when the clip completes, unless the activity is
			// already finishing.
			if (autoend_voicebck)
				voice_back_player
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							public void onCompletion(MediaPlayer mp) {
								if (!isFinishing())
									end_the_call();
							}
						});
			voice_back_player.start();
		}

	}

	/**
	 * Plays ringtone_uri on the music stream and restarts it on each completion, so it loops until
	 * stop_ringtone_vibrate. MediaPlayer.create returns null on failure; the exception from the
	 * next call is caught and player is reset to null.
	 */
	private void ring_it() {
		if (ringtone_uri != null) {
			try {
				player = MediaPlayer.create(this, ringtone_uri);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);

				player.start();
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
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
	 * Loads the contact for the caller_id field and copies its name, ringtone and label into
	 * fields. The contact ringtone and photo are used only when no contact name was found or it
	 * equals the Intent's caller_name; otherwise the default ringtone and the Intent-provided icon
	 * are used, though call_label is still kept.
	 */
	private void setCallerParams() {
		ContactAccessor accessor = ContactAccessor.getInstance();
		ContactInfo contact = accessor.loadContactById(
				this.getContentResolver(), caller_id, getApplicationContext());
		// This local shadows the field: it holds the id returned by the contact, -1 when none was
		// loaded, and decides below whether a contact photo is tried, while loadIcon is given the
		// field.
		int caller_id = -1;
		if (contact != null) {
			real_name = contact.getDisplayName();
			ringtone = contact.getRingtone();
			call_label = contact.getCallCustomLabel();
			caller_id = contact.getCallerId();
		}
		// set called name and set the ringtone_uri
		if (real_name == null || real_name.equals(caller_name)) {

			if (ringtone != null) {
				ringtone_uri = Uri.parse(ringtone);
			} else {
				ringtone_uri = android.provider.Settings.System.DEFAULT_RINGTONE_URI;
			}
			if (caller_id != -1) {
				// When user_select_icon in FakePrefsFile is true, the Intent-provided icon wins
				// over the contact photo.
				SharedPreferences pref = getSharedPreferences("FakePrefsFile",
						MODE_PRIVATE);
				boolean user_select_icon = pref.getBoolean("user_select_icon",
						false);
				if (!user_select_icon) {
					Bitmap b = accessor.loadIcon(this.caller_id,
							getApplicationContext());
					if (b != null) {
						// Scaled to user_icon_scale_size square, 100 by 100 by default, without
						// filtering.
						b = Bitmap.createScaledBitmap(b, user_icon_scale_size,
								user_icon_scale_size, false);
						this.caller_icon_imageview.setImageBitmap(b);
					} else {
						Utils.load_user_icon(caller_icon_imageview,
								getIntent(), CallingUIActivity.this);
					}
				} else {
					Utils.load_user_icon(caller_icon_imageview, getIntent(),
							CallingUIActivity.this);
				}
			} else {
				Utils.load_user_icon(caller_icon_imageview, getIntent(),
						CallingUIActivity.this);
			}
		} else {
			ringtone_uri = android.provider.Settings.System.DEFAULT_RINGTONE_URI;
			Utils.load_user_icon(caller_icon_imageview, getIntent(),
					CallingUIActivity.this);
		}
	}

	/**
	 * Shared by the drag gesture and the Call key; start_tick runs first so the ringtone stops
	 * before the voice clip starts.
	 */
	private void start_the_call() {
		start_tick();
		play_voice_back();
		FlurryAgent.onEvent("fakecall_answered");
	}

	/**
	 * Only stops and does not release, so start_tick, end_the_call and onDestroy can all call it;
	 * releasing is left to onDestroy.
	 */
	private void stop_ringtone_vibrate() {
		// stop the ringtone
		if (player != null)
			player.stop();

		if (vibrate != null)
			vibrate.cancel();

		// stop the playback
		if (voice_back_player != null) {
			voice_back_player.stop();
		}

	}

	/**
	 * The pattern alternates off and on durations in milliseconds, and repeat index 0 loops it
	 * until stop_ringtone_vibrate cancels it.
	 */
	private void vibrate_it() {
		Log.i("fakecall", "vibrate mode");
		vibrate = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);

		long[] pattern = { 100, 250, 100, 500 }; // OFF/ON/OFF/ON...
		vibrate.vibrate(pattern, 0);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.calling);

		init_view_assets();

		WindowManager mWinMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int displayWidth = mWinMgr.getDefaultDisplay().getWidth();
		int displayHeight = mWinMgr.getDefaultDisplay().getHeight();

		// Larger displays use the real size, less 20 pixels of height, and a larger arc:
		// animation_r becomes 490 - 51 - 10 = 429.
		if (displayWidth >= 480) {

			screen_width = displayWidth;
			screen_height = displayHeight - 20;

			r = 490;
			b_r = 51;
			bg_height = 300;

			animation_r = r - b_r - 10;

			left_degree = -0.43;
			right_degree = -left_degree;

		}

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// Turns the screen on and holds it at full brightness while ringing; ON_AFTER_RELEASE
		// keeps it lit a little longer after onDestroy releases the lock.
		wake_lock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "FakeCall");
		wake_lock.acquire();
		KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// Disabling the keyguard lets the call screen appear without unlocking; onDestroy
		// re-enables it.
		lock = keyguard.newKeyguardLock("keyguard");
		lock.disableKeyguard();

		// Runs before the ringer is forced silent below, so the ringer state it samples is the
		// user's own.
		init_and_play_ringtone();

		// make the mute volume controlled by the volume button
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// here we use auto disconnect
		m_disconnect_handler.postDelayed(new Runnable() {

			// Finishes a call that is still unanswered after 30 seconds, which onDestroy then logs
			// as missed; answered calls keep running.
			public void run() {
				if (CallingUIActivity.this != null) {
					if (!CallingUIActivity.this.isFinishing()
							&& !is_fake_on) {
						finish();
					}
				}
			}
		}, 30 * 1000);

		// we mute the stream in the begining
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Saved before silencing so onDestroy can restore it; the ringtone already plays on the
		// music stream, which silent ringer mode does not mute.
		old_ringer_mode = am.getRingerMode();
		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
	}

	/**
	 * Undoes what onCreate and play_voice_back changed: wake lock, keyguard, players, clock, music
	 * volume, speakerphone, audio mode and ringer mode. It then logs the call, with is_fake_on
	 * deciding answered or missed.
	 */
	@Override
	protected void onDestroy() {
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

		AudioManager audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC,
				old_music_volume, AudioManager.FLAG_ALLOW_RINGER_MODES);
		audiomanager.setSpeakerphoneOn(false);
		audiomanager.setMode(AudioManager.MODE_NORMAL);
		audiomanager.setRingerMode(old_ringer_mode);

		Log.i("fakecall", "ondestroy");
		// Logs the formatted number and the contact label, if any.
		add_calllog(caller_name, caller_number, call_label, is_fake_on);

	}

	/**
	 * Consumes Call and Back on key down so the system does not act on them, since Back would
	 * otherwise finish the activity at once; onKeyUp handles both. Other keys fall through to
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_CALL || keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Call answers only while unanswered; Back or Home ends the call whether answered or not. For
	 * volume keys it returns false only while a call is on, passing them on to adjust the music
	 * stream set by setVolumeControlStream; before answering, they are consumed.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_CALL) {
			if (!is_fake_on)
				start_the_call();
		}
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			end_the_call();
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (is_fake_on)
				return false;
		}

		return true;

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("fakecall", "onpause");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i("fakecall", "onrestart");
	}

	/**
	 * Sends an analytics event each time the screen becomes visible, including after onRestart.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onEvent("fakecall_initiated");
	}

	/**
	 * Switches to the in-call look, stops ringing and starts the clock 100 ms later; removing
	 * pending ticks first keeps a single timer chain if this runs twice. Setting is_fake_on last
	 * marks the call answered for the auto-dismiss, key handling and call log.
	 */
	protected void start_tick() {
		calling_container.setBackgroundResource(R.drawable.fake_calling_on_bg);
		clock_text.setVisibility(View.VISIBLE);
		incoming_call_text.setVisibility(View.INVISIBLE);
		dialer_container.setVisibility(View.GONE);
		dialpad_container.setVisibility(View.VISIBLE);
		stop_ringtone_vibrate();
		m_start_time = System.currentTimeMillis();
		m_handler.removeCallbacks(mUpdateTimeTask);
		m_handler.postDelayed(mUpdateTimeTask, 100);
		is_fake_on = true;
	}

}
