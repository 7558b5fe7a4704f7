/*
 * Shows a simulated incoming call, plays a ringtone or vibration, and can play a recorded voice
 * once the call is answered. onCreate calls init_calling_assets, which sets the layout, finds the
 * views, then calls init_hardware. init_hardware wakes the screen, lifts the keyguard, starts
 * ringing, schedules a 30-second auto-dismiss and silences the ringer. Answering by the call key
 * or a subclass button runs start_the_fake_call, which starts the mm:ss clock and then the voice
 * playback. end_the_call stops all sound and finishes a second later. onDestroy restores the saved
 * music volume and ringer mode, releases the players and can write a call-log entry that is
 * incoming if the call was answered and missed if not.
 */
package com.ralvetec.fakecall.common;

import android.app.KeyguardManager;
import android.app.Service;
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
import android.provider.CallLog.Calls;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.KeyEvent;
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

public class CallingUIActivityUnderEclair extends FakeCallAbstractActivity {

	private MediaPlayer voice_back_player;

	private Uri ringtone_uri;

	private int caller_id;

	private long callStartTime;

	/**
	 * Whole seconds since the call was answered, truncated. For example, 65,400 ms gives 65.
	 */
	private long getCallDuration() {
		long endTime = System.currentTimeMillis();
		return (endTime - callStartTime) / 1000;
	}

	/**
	 * Without custom settings, it follows the system: it vibrates if the ringer would vibrate and
	 * rings unless the ringer mode is silent or vibrate. With custom settings, it vibrates per the
	 * preference and always rings with the preferred URI, which replaces any contact ringtone
	 * chosen earlier and falls back to the system default ringtone.
	 */
	private void play_sound_or_vibrate(boolean shouldVibrate,
			boolean isSilentMode) {

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		boolean use_customize_setting = pref.getBoolean(
				"use_customize_setting", false);
		boolean vibrate_setting = pref.getBoolean("vibrate_setting", false);
		String ringtone_setting = pref.getString("ringtone_setting",
				android.provider.Settings.System.DEFAULT_RINGTONE_URI
						.toString());

		if (!use_customize_setting) {
			if (shouldVibrate) {
				vibrate_it();
			}

			if (!isSilentMode) {
				ring_it();
			}
		} else {
			if (vibrate_setting) {
				vibrate_it();
			}
			ringtone_uri = Uri.parse(ringtone_setting);
			ring_it();
		}
	}

	private final float volumn_simulator_jack = 0.05f;

	/**
	 * The local file is loaded first. If bundled playback is also enabled, the local player is
	 * released and replaced. Nothing plays when neither yields a player.
	 */
	private void play_voice_back() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		boolean voice_playback_local_setting_enable = pref.getBoolean(
				"voice_playback_local_setting", false);

		boolean voice_playback_bundled_setting_enable = pref.getBoolean(
				"voice_playback_bundled_setting", false);

		boolean voice_playback_auto_finish_enable = pref.getBoolean(
				"voice_playback_auto_finish", false);

		boolean voice_playback_speaker_enable = pref.getBoolean(
				"voice_playback_speaker_phone_setting", false);

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Speaker off puts playback in call mode on the earpiece. onDestroy goes back to normal
		// mode with speakerphone off.
		if (!voice_playback_speaker_enable) {
			audioManager.setSpeakerphoneOn(false);
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			audioManager.setRouting(
					AudioManager.MODE_NORMAL, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
		}

		Log.i("fakecall", "old_music_volume " + old_music_volume);
		// The music stream is raised to its maximum for playback. The level saved earlier in
		// old_music_volume is put back in onDestroy.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_ALLOW_RINGER_MODES);


		if (voice_playback_local_setting_enable){
			try{
				String voice_playback_local = pref.getString(
				"voice_playback_local", null);
				if ( voice_playback_local != null){
					voice_back_player = MediaPlayer.create(this, Uri.parse(voice_playback_local));
				}
			}catch(Exception e){
			}
		}
		
		if (voice_playback_bundled_setting_enable){
			// The preference holds the array index as a string, and "0" is used when it is unset.
			int index = Integer.parseInt(pref.getString("voice_playback_bundled", "0"));
			if (voice_back_player != null)
				voice_back_player.release();

			voice_back_player = MediaPlayer.create(this,
					Utils.BUNDLED_MP3_FILES[index]);
		}
		if (voice_back_player != null) {

			int phoneMaxVolume = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

			float phoneVolume = 1.0f;

			try {
				// Scales the player by the voice-call level relative to its maximum; for example,
				// level 4 of 5 gives 0.8. If the setting is missing, the volume stays at 1.0.
				phoneVolume = Settings.System.getInt(getContentResolver(),
						Settings.System.VOLUME_VOICE)
						/ (float) phoneMaxVolume;
			} catch (SettingNotFoundException e) {
				e.printStackTrace();
			}

			voice_back_player.setVolume(phoneVolume, phoneVolume);

			if (voice_playback_auto_finish_enable){
				voice_back_player
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							// With auto-finish enabled, the call hangs up by itself when the
							// recording ends.
							public void onCompletion(MediaPlayer mp) {
								if (!isFinishing())
									end_the_call();
							}
						});
			}

			voice_back_player.start();
		}
	}

	private void ring_it() {
		// Does nothing without a URI. If create returns null, the resulting exception is caught
		// and player is cleared, so later stop and release calls skip it.
		if (ringtone_uri != null) {

			try {
				player = MediaPlayer.create(this, ringtone_uri);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.start();

				// Restarting on each completion makes the ringtone loop until
				// stop_ringtone_vibrate stops it.
				player
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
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

	private void vibrate_it() {
		Log.i("fakecall", "vibrate mode");
		vibrate = (Vibrator) getApplication().getSystemService(
				Service.VIBRATOR_SERVICE);
		// The pattern waits 100 ms, vibrates 250 ms, waits 100 ms, then vibrates 500 ms. The
		// repeat index 0 loops it until cancel is called.
		long[] pattern = { 100, 250, 100, 500 }; // OFF/ON/OFF/ON...
		vibrate.vibrate(pattern, 0);

	}

	protected ImageView caller_icon_imageview;

	protected TextView clock_text;

	private RelativeLayout calling_container;

	private RelativeLayout caller_info_container;

	protected String caller_number;

	protected String caller_name;

	private String real_name;

	private String ringtone;

	/**
	 * Marks the call as answered. It is read by the auto-dismiss task, the key handlers and the
	 * call-log entry.
	 */
	protected boolean is_fake_on = false;

	protected PowerManager.WakeLock wake_lock;

	protected final Handler m_disconnect_handler = new Handler();

	protected long m_start_time;

	protected final Handler m_handler = new Handler();

	protected KeyguardManager.KeyguardLock lock;

	protected int default_user_icon;

	/**
	 * Expects the intent extras caller_name, caller_number and caller_id; a caller_id of -1 means
	 * no contact is linked. The ringer mode is read here, before init_hardware forces silent mode,
	 * so the user's own mode decides whether to ring.
	 */
	protected void init_and_play_ringtone() {
		Log.i("fakecall", "got it");
		Bundle bun = getIntent().getExtras();
		caller_name = bun.getString("caller_name");
		caller_number = bun.getString("caller_number");
		caller_id = bun.getInt("caller_id");
		Log.i("fakecall", "caller_id " + String.valueOf(caller_id));
		
		Log.i("fakecall", caller_name + caller_number);

		// Cleared so that only a contact found by setCallerParams can put a label before the
		// number.
		call_label = null;

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		boolean shouldVibrate = audioManager
				.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);

		boolean isSilentMode = false;

		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
				|| audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
			isSilentMode = true;
		}
		
		float phoneVolume = -1;
		// First read from the stream itself, then overwritten by the system setting if that
		// exists. onDestroy restores whichever value is held.
		old_music_volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		try {
			int phoneMaxVolume = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_RING);

			phoneVolume = Settings.System.getInt(getContentResolver(),
					Settings.System.VOLUME_RING)
					/ (float) phoneMaxVolume;

			old_music_volume = Settings.System.getInt(getContentResolver(),
					Settings.System.VOLUME_MUSIC);
			
			Log.i("fakecall", "setting old_music_volume: " + old_music_volume);

			int music_max_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

			// Matches music loudness to the ring level. For example, ring 5 of 7 gives about
			// 0.714, so music max 15 becomes 10. If a setting is missing, the volume is left
			// unchanged.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					(int)(music_max_volume * phoneVolume),
					AudioManager.FLAG_ALLOW_RINGER_MODES);

		} catch (SettingNotFoundException e) {
			Log.i("fakecall", "SettingNotFoundException: " + e.toString());
		}

		Log.i("fakecall", String.valueOf(phoneVolume));

		if (caller_id != -1) {
			setCallerParams();
		} else {
			ringtone_uri = android.provider.Settings.System.DEFAULT_RINGTONE_URI;
			Utils.load_user_icon(caller_icon_imageview, getIntent(), this);
		}

		caller_info();

		play_sound_or_vibrate(shouldVibrate, isSilentMode);
	}

	/**
	 * Loads the contact by caller_id. A null result leaves real_name, ringtone and the label
	 * unset.
	 */
	private void setCallerParams() {
		ContactAccessor cAccessor = ContactAccessor.getInstance();
		ContactInfo info = cAccessor.loadContactById(getContentResolver(),
				caller_id, getApplicationContext());
		
		int caller_id_from_contact = -1;
		
		if (info != null){
			real_name = info.getDisplayName();
			ringtone = info.getRingtone();
			call_label = info.getCallCustomLabel();
			caller_id_from_contact = info.getCallerId();
		}
				
		// If the contact's name differs from the name in the intent, the caller is treated as
		// custom: the default ringtone and the icon from the intent are used.
		if (real_name != null && !real_name.equals(caller_name)){
			ringtone_uri = android.provider.Settings.System.DEFAULT_RINGTONE_URI;
			Utils.load_user_icon(caller_icon_imageview, getIntent(), this);
		}else{
			if (ringtone != null) {
				ringtone_uri = Uri.parse(ringtone);
			} else {
				ringtone_uri = android.provider.Settings.System.DEFAULT_RINGTONE_URI;
			}

			// The contact photo is used only when the contact reports a caller id and the user has
			// not picked an icon. The photo is scaled to a square of user_icon_scale_size.
			if (caller_id_from_contact != -1 && !getSharedPreferences("FakePrefsFile", MODE_PRIVATE).getBoolean("user_select_icon", false)) {
				Bitmap originBitmap = cAccessor.loadIcon(caller_id, getApplicationContext());

				if (originBitmap != null){
					Bitmap bitmap = Bitmap.createScaledBitmap(originBitmap,
							user_icon_scale_size, user_icon_scale_size, false);

					caller_icon_imageview.setImageBitmap(bitmap);

				}else{
					Utils.load_user_icon(caller_icon_imageview, getIntent(), this);
				}
			}else{
				Utils.load_user_icon(caller_icon_imageview, getIntent(), this);
			}
		}
	}

	protected int user_icon_scale_size = 100;

	/**
	 * The clock task is built here so that start_tick in this class or a subclass can post it.
	 */
	public CallingUIActivityUnderEclair() {
		mUpdateTimeTask = new Runnable() {
			public void run() {
				// For example, 125 s gives minutes 2 and seconds 5, shown as "02:05". Past 99
				// minutes the minute field simply grows.
				int seconds = (int) ((System.currentTimeMillis() - m_start_time) / 1000);
				int minutes = seconds / 60;
				seconds = seconds % 60;
				StringBuilder temp_stringbuilder = new StringBuilder();
				if (minutes < 10) {
					temp_stringbuilder.append("0");
				}
				temp_stringbuilder.append(minutes);
				if (seconds < 10) {
					temp_stringbuilder.append(":0").append(seconds);
				} else {
					temp_stringbuilder.append(":").append(seconds);
				}
				clock_text.setText(temp_stringbuilder.toString());

				// Reposts itself every second until onDestroy clears the handler.
				m_handler.postDelayed(mUpdateTimeTask, 1000);
			}
		};
	}

	protected void caller_info() {
		caller_name_text.setText(caller_name);
		// The formatted number is what add_calllog stores. The label and a space go in front of
		// it only on screen.
		caller_number = PhoneNumberUtils.formatNumber(caller_number);
		
		String number_text = caller_number;
		if (call_label != null)
			number_text = new StringBuilder(call_label).append(" ").append(
					caller_number).toString();

		caller_number_text.setText(number_text);
	}

	/**
	 * Swaps in the off backgrounds and stops all sound. finish is delayed one second so the ended
	 * look stays visible.
	 */
	protected void end_the_call() {
		caller_info_container
				.setBackgroundResource(R.drawable.fake_calling_widget_off);
		calling_container.setBackgroundDrawable(null);
		clock_text.setTextColor(getResources().getColor(R.color.fake));
		stop_ringtone_vibrate();
		m_handler.postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, 1000);
	}

	protected void start_the_fake_call() {
		// start_tick stops every player, including voice_back_player. Voice playback must
		// therefore start after it, or it would be cut off at once.
		callStartTime = System.currentTimeMillis();
		start_tick();
		play_voice_back();
		FlurryAgent.onEvent("fakecall_answered");
	}

	protected void start_tick() {
		caller_info_container
				.setBackgroundResource(R.drawable.fake_calling_widget_on);
		clock_text.setVisibility(View.VISIBLE);
		calling_container.setBackgroundResource(R.drawable.fake_calling_bg);
		stop_ringtone_vibrate();
		m_start_time = System.currentTimeMillis();
		// Removing the task first prevents two clocks from running. The first tick at 100 ms shows
		// "00:00" almost at once.
		m_handler.removeCallbacks(mUpdateTimeTask);
		m_handler.postDelayed(mUpdateTimeTask, 100);
		is_fake_on = true;
	}

	protected Runnable mUpdateTimeTask;

	protected void init_view_assets() {
		calling_container = (RelativeLayout) findViewById(R.id.calling_container);
		caller_info_container = (RelativeLayout) findViewById(R.id.caller_info_container);
		caller_name_text = (TextView) findViewById(R.id.caller_name_text);
		caller_number_text = (TextView) findViewById(R.id.caller_number_text);
		clock_text = (TextView) findViewById(R.id.clock_text);
		caller_icon_imageview = (ImageView) findViewById(R.id.caller_icon_imageview);
	}

	/**
	 * Writes nothing unless the calllog_setting preference is on. Answered calls are logged as
	 * incoming with getCallDuration; unanswered ones are logged as missed with duration 0.
	 */
	protected void add_calllog(String name, String number, String numberlabel,
			boolean answered) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		boolean calllog_setting = pref.getBoolean("calllog_setting", false);

		if (calllog_setting) {
			ContentValues values = new ContentValues();
			values.put(Calls.NUMBER, number);
			values.put(Calls.CACHED_NAME, name);
			values.put(Calls.CACHED_NUMBER_LABEL, numberlabel);
			values.put(Calls.DATE, String.valueOf(System.currentTimeMillis()));
			if (answered) {
				values.put(Calls.TYPE, Calls.INCOMING_TYPE);
				values.put(Calls.DURATION, String.valueOf(getCallDuration()));
			} else {
				values.put(Calls.TYPE, Calls.MISSED_TYPE);
				values.put(Calls.DURATION, 0);
			}

			getContentResolver().insert(Calls.CONTENT_URI, values);
		}

	}

	private MediaPlayer player = null;

	private Vibrator vibrate = null;

	protected int old_music_volume;

	protected int old_ringer_mode;

	protected TextView caller_number_text;

	protected TextView caller_name_text;

	protected String call_label;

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

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (wake_lock != null && wake_lock.isHeld())
			wake_lock.release();

		// Undoes disableKeyguard from init_hardware.
		lock.reenableKeyguard();

		stop_ringtone_vibrate();
		if (player != null)
			player.release();
		if (voice_back_player != null)
			voice_back_player.release();
		// Also drops the clock ticks that subclasses post from their own tick task.
		m_handler.removeCallbacksAndMessages(null);

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				old_music_volume, AudioManager.FLAG_ALLOW_RINGER_MODES);

		audioManager.setSpeakerphoneOn(false);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setRingerMode(old_ringer_mode);

		Log.i("fakecall", "ondestroy");
		// caller_number here is the formatted value set by caller_info. is_fake_on decides between
		// incoming and missed.
		add_calllog(caller_name, caller_number, call_label,
				is_fake_on);
	}

	/**
	 * Stops the players but does not release them. It is reached from start_tick, end_the_call and
	 * onDestroy, and release happens only in onDestroy.
	 */
	protected void stop_ringtone_vibrate() {
		if (player != null) {
			player.stop();
		}

		if (vibrate != null) {
			vibrate.cancel();
		}

		if (voice_back_player != null) {
			voice_back_player.stop();
		}
	}

	protected void init_hardware() {
		FlurryAgent.onEvent("fakecall_initiated");
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// Turns the screen on brightly; ON_AFTER_RELEASE keeps it lit a little after onDestroy
		// releases the lock.
		wake_lock = powerManager.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.ON_AFTER_RELEASE, "FakeCall");

		wake_lock.acquire();

		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

		lock = keyguardManager.newKeyguardLock("keyguard");

		// Lets the call screen show over the lock screen until onDestroy re-enables the keyguard.
		lock.disableKeyguard();

		init_and_play_ringtone();
		// Volume keys then adjust the music stream, which carries the ringtone and voice playback.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Hang up automatically if the call was not answered within 30 seconds
		m_disconnect_handler.postDelayed(new Runnable() {
			public void run() {
				if (CallingUIActivityUnderEclair.this != null
						&& !CallingUIActivityUnderEclair.this.isFinishing()
						&& !is_fake_on)
					finish();
			}
		}, 30000);

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Saved after ringing has begun and before the ringer is silenced; onDestroy puts this
		// mode back.
		old_ringer_mode = audioManager.getRingerMode();
		
		audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		init_calling_assets();
	}

	protected void init_calling_assets() {
		setContentView(R.layout.calling);
		init_view_assets();
		default_user_icon = R.drawable.user_icon;
		init_hardware();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes only the call and back keys so the system does not act on them; every other
		// key, volume included, gets default handling.
		return (keyCode == KeyEvent.KEYCODE_CALL || keyCode == KeyEvent.KEYCODE_BACK);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The call key answers only once, since start_the_fake_call sets is_fake_on.
		if (keyCode == KeyEvent.KEYCODE_CALL && !is_fake_on) {
			start_the_fake_call();
		}

		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			end_the_call();
		}

		// After answering, volume key releases return false; every other key release returns true.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				&& is_fake_on) {
			return false;
		}

		return true;
	}

}
