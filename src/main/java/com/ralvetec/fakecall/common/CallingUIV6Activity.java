/*
 * Shows a simulated incoming call and then a simulated call in progress, built from the extras of
 * the launching intent. onCreate wakes the screen, lifts the keyguard, reads the caller from the
 * intent and the contacts, then rings or vibrates by the user's preferences while the system
 * ringer is silenced. Dragging the green key right, or the call key, answers through
 * start_the_call, which starts the clock and an optional voice recording; dragging the red key
 * left, the back key or the home key ends through end_the_call, which finishes a second later. The
 * is_fake_on flag, shared by the touch listeners, key handlers, the 30 second timeout and
 * onDestroy, records whether the call was answered. onDestroy releases the players, restores the
 * audio state saved earlier and may write the call to the system call log.
 */
package com.ralvetec.fakecall.common;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

import com.ralvetec.fakecall.businesscard.ContactAccessor;
import com.ralvetec.fakecall.businesscard.ContactInfo;
import com.ralvetec.fakecall.pro.R;
import com.ralvetec.fakecall.utils.Utils;
import com.ralvetec.utils.AsLibUtils;
import com.flurry.android.FlurryAgent;

public class CallingUIV6Activity extends FakeCallAbstractActivity {
	/**
	 * Disabled in onCreate and re-enabled in onDestroy.
	 */
	private KeyguardManager.KeyguardLock lock;
	/**
	 * Acquired in onCreate; onDestroy releases it only if it is still held.
	 */
	private PowerManager.WakeLock wake_lock;
	private String caller_name;
	private String caller_number;
	private String call_label;
	/**
	 * Contact id from the intent; -1 means no contact, and the default ringtone and the user icon
	 * are used.
	 */
	private int caller_id;
	private MediaPlayer player;
	private MediaPlayer voice_back_player;
	private Uri ringtone_uri;
	private Vibrator vibrate;
	private String real_name;
	private String ringtone;
	/**
	 * Ringer mode saved in onCreate before it is silenced, and written back in onDestroy.
	 */
	private int old_ringer_mode;
	/**
	 * Music stream volume that onDestroy writes back, since the ringtone and the in-call audio
	 * both raise that stream.
	 */
	private int old_music_volume;
	/**
	 * False while ringing, true once answered; it keeps the timeout from closing an answered call
	 * and picks the call log type.
	 */
	private boolean is_fake_on = false;
	private final Handler m_disconnect_handler = new Handler();
	/**
	 * Wall-clock time of answering, from which getCallDuration gives the logged duration.
	 */
	private long callStartTime;
	
	private int device_width;
	private int device_height;
	
	private RelativeLayout caller_info_container;
	private RelativeLayout calling_container;
	private RelativeLayout dialer_container;
	private RelativeLayout dialpad_container;
	private ImageView dialpad_end_call_key;
	private ImageView caller_icon_imageview;
	private TextView caller_name_text;
	private TextView caller_number_text;
	private ImageView call_key;
	private ImageView end_call_key;
	private ImageView call_long_key;
	private RelativeLayout call_long_key_bundle;
	private ImageView end_call_long_key;
	private RelativeLayout endcall_long_key_bundle;
	private TextView incoming_call_text;
	private TextView notice_text;
	private TextView clock_text;

	private final float volumn_simulator_jack = 0.05f; 
	/**
	 * x where the current drag began, set on ACTION_DOWN by whichever slide listener is touched.
	 */
	protected int key_last_motion_x;
	/**
	 * x of the latest touch event, relative to the touched key.
	 */
	protected int key_loc_x;
	// starting margin of the slide keys
	private int key_offset = -170;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  
		// Must come before setContentView, or the window feature can no longer be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.calling_v6);
		// Has to run before init_and_play_ringtone, which writes the caller's name, number and
		// icon into these views.
		init_view_assets();
		
		FlurryAgent.onEvent("fakecall_initiated");
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		device_width = display.getWidth();
		device_height = display.getHeight();

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on at once; ON_AFTER_RELEASE keeps it on for a
		// moment after the lock is released.
		wake_lock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
		        PowerManager.ON_AFTER_RELEASE | PowerManager.FULL_WAKE_LOCK, "FakeCall");
		wake_lock.acquire();
		
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		lock = km.newKeyguardLock("keyguard");
		// Lets the call screen show without the user first unlocking the keyguard.
		lock.disableKeyguard();
		
        // Reads the ringer mode to decide whether to ring, so it must run before the ringer is
        // silenced below.
        init_and_play_ringtone();
        
        // The volume keys then act on the music stream, the stream ring_it plays the ringtone on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // hang up by itself if the call is not answered within 30 seconds
        m_disconnect_handler.postDelayed(new Runnable() {

    		@Override
    		public void run() {
    			// Closes only a call still ringing; an answered call keeps running until it is
    			// ended.
    			if (CallingUIV6Activity.this != null && !CallingUIV6Activity.this.isFinishing() && !is_fake_on) 
    				finish();
    		}

        }, 30000);
        
        AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    	old_ringer_mode = mAudioManager.getRingerMode();
        // The saved mode comes back in onDestroy.
        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
	}
	
	/**
	 * Looks up every view once, attaches the three touch handlers and hides the notice until a
	 * slide key is pressed.
	 */
	private void init_view_assets() {
		caller_info_container = (RelativeLayout) findViewById(R.id.caller_info_container);
		calling_container = (RelativeLayout) findViewById(R.id.calling_container);
		caller_name_text = (TextView) findViewById(R.id.caller_name_text);
		caller_number_text = (TextView) findViewById(R.id.caller_number_text);
		clock_text = (TextView) findViewById(R.id.clock_text);
		caller_icon_imageview = (ImageView) findViewById(R.id.caller_icon_imageview);
		call_key = (ImageView) findViewById(R.id.call_key);
		end_call_key = (ImageView) findViewById(R.id.end_call_key);
		call_long_key = (ImageView) findViewById(R.id.call_long_key);
		call_long_key_bundle = (RelativeLayout) findViewById(R.id.call_long_key_bundle);
		end_call_long_key = (ImageView) findViewById(R.id.endcall_long_key);
		endcall_long_key_bundle = (RelativeLayout) findViewById(R.id.endcall_long_key_bundle);
		call_key.setOnTouchListener(call_key_bundle_listener);
		end_call_key.setOnTouchListener(end_call_key_bundle_listener);
		incoming_call_text = (TextView  ) findViewById(R.id.incoming_call_text);
		notice_text = (TextView) findViewById(R.id.notice_text);
		notice_text.setVisibility(View.GONE);
		dialer_container = (RelativeLayout) findViewById(R.id.dialer_container);
		dialpad_container = (RelativeLayout) findViewById(R.id.dialpad_container);
		dialpad_end_call_key = (ImageView) findViewById(R.id.dialpad_end_call_key);
		dialpad_end_call_key.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Ends the call on the first touch event, a plain press, with no slide needed.
                end_the_call();
                return false;
            }
        });
	}
	
	/**
	 * Answer slider: pressing shows the long green bundle, dragging right moves it, and moving
	 * past its resting margin answers; releasing snaps it back.
	 */
	private OnTouchListener call_key_bundle_listener = new OnTouchListener() {
		private RelativeLayout.LayoutParams p;
		private int new_x;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			// Relative to the touched key, so only the distance from the press point matters.
			key_loc_x = (int)event.getX();
			
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// Swaps the two short keys for the long slide bundle and shows the answer hint.
				call_key.setVisibility(View.GONE);
				end_call_key.setVisibility(View.GONE);
				call_long_key_bundle.setVisibility(View.VISIBLE);
				notice_text.setVisibility(View.VISIBLE);
				notice_text.setText(R.string.answer_notice);
				notice_text.setTextColor(0xFFA5DB4A);
				
				key_last_motion_x = key_loc_x;
				break;

			case MotionEvent.ACTION_UP:
				call_key.setVisibility(View.VISIBLE);
				end_call_key.setVisibility(View.VISIBLE);
				call_long_key_bundle.setVisibility(View.GONE);
				notice_text.setVisibility(View.GONE);
				
				// Back to the resting margin key_offset, ready for the next press.
				p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				p.setMargins(key_offset, 0, 0, 0);
				
				call_long_key_bundle.setLayoutParams(p);
				break;
			case MotionEvent.ACTION_MOVE:
				// Example: press at x=50, move to 150, new_x = 150 - 50 - 170 = -70, so the bundle
				// slides 100 px right of its rest; answering needs a drag of more than 170 px,
				// e.g. x=221 gives 1.
				new_x = key_loc_x - key_last_motion_x + key_offset;

				if (new_x > 0) {
					// Set before start_the_call, so the 30 second timeout can no longer close an
					// answered call, and so later moves of the same drag do not answer again.
					if (!is_fake_on) {
						is_fake_on = true;
						start_the_call();
					}
					// Returns before the invalidate below; the call screen has already been
					// switched by start_tick.
					return true;
				} else {
					p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					p.setMargins(new_x, 0, 0, 0);
					
					call_long_key_bundle.setLayoutParams(p);
				}
				break;
			default:
				
				break;
			}
			
			// Redraws the container of the slide keys after each layout change.
			dialer_container.invalidate();
			
			return true;
		}
		
	};

	/**
	 * Decline slider, the mirror of the answer slider: the red bundle is anchored on the right and
	 * dragging left shrinks its negative right margin.
	 */
	private OnTouchListener end_call_key_bundle_listener = new OnTouchListener() {
		private RelativeLayout.LayoutParams p;
		private int new_x;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			key_loc_x = (int)event.getX();
			
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				call_key.setVisibility(View.GONE);
				end_call_key.setVisibility(View.GONE);
				endcall_long_key_bundle.setVisibility(View.VISIBLE);
				notice_text.setVisibility(View.VISIBLE);
				notice_text.setText(R.string.decline_notice);
				notice_text.setTextColor(0xFFFF085A);
				
				key_last_motion_x = key_loc_x;
				break;

			case MotionEvent.ACTION_UP:
				call_key.setVisibility(View.VISIBLE);
				end_call_key.setVisibility(View.VISIBLE);
				endcall_long_key_bundle.setVisibility(View.GONE);
				notice_text.setVisibility(View.GONE);
				
				p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				p.setMargins(0, 0, key_offset, 0);
				
				endcall_long_key_bundle.setLayoutParams(p);
				break;
			case MotionEvent.ACTION_MOVE:
				// Example: press at x=300, move to 200, new_x = 300 - 200 - 170 = -70; ending
				// needs a drag of more than 165 px left, e.g. x=134 gives -4, which is above -5.
				new_x = key_last_motion_x - key_loc_x + key_offset; // add the offset 
				Log.i("fakecall", new_x + "");

				if (new_x > -5) {
					// Hides the slide keys so the ended screen shows without them.
					dialer_container.setVisibility(View.GONE);
					end_the_call();
					return true;
				} else {
					p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					p.setMargins(0, 0, new_x, 0);
					
					endcall_long_key_bundle.setLayoutParams(p);
				}
				break;
			default:
				
				break;
			}
			
			dialer_container.invalidate();
			
			return true;
		}
		
	};
	
	@Override  
    protected void onDestroy() { 
		super.onDestroy(); 
        // Releasing a wake lock that is no longer held throws, so it is checked first.
        if (wake_lock != null && wake_lock.isHeld()) {
			wake_lock.release();
		}
        lock.reenableKeyguard();
        // Players are stopped before they are released below.
        stop_ringtone_vibrate();
        if (player != null)
            player.release();
        if (voice_back_player != null)
            voice_back_player.release();
        // Stops the once-per-second clock so it does not run on a destroyed activity.
        m_handler.removeCallbacks(mUpdateTimeTask);
        
        AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, old_music_volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        
        // Undoes the in-call mode set by play_voice_back, with the speakerphone off as it is
        // outside a call.
        mAudioManager.setSpeakerphoneOn(false);
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        
        mAudioManager.setRingerMode(old_ringer_mode);
        
        Log.i("fakecall", "ondestroy");
        
        // is_fake_on still holds whether the call was answered, so the entry becomes incoming with
        // a duration or missed.
        add_calllog(caller_name, caller_number, call_label, is_fake_on);
	}

	/**
	 * Writes a call log row only when the calllog_setting preference is true, which it is not by
	 * default.
	 */
	private void add_calllog(String name, String number, String number_label, boolean answered) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean calllog = prefs.getBoolean("calllog_setting", false);
		Log.i("fakecall", "add call to call log? " + calllog + ". answered? " + answered);
		if (calllog) {
			ContentValues values = new ContentValues();  
	        values.put(Calls.NUMBER, number);
	        values.put(Calls.CACHED_NAME, name);
	        values.put(Calls.CACHED_NUMBER_LABEL, number_label);
	        // Stored as the current time in milliseconds.
	        values.put(Calls.DATE, String.valueOf(System.currentTimeMillis()));
	        if (answered) {
	        	values.put(Calls.TYPE, Calls.INCOMING_TYPE);
	        	// Whole seconds since answering, from getCallDuration.
	        	values.put(Calls.DURATION, String.valueOf(getCallDuration()));  
	        } else {
	        	values.put(Calls.TYPE, Calls.MISSED_TYPE);
	        	values.put(Calls.DURATION, 0);
	        }

	        Log.i("fakecall", "add to call log");
	        // Needs the call log write permission; the system content provider owns the row from
	        // here on.
	        getContentResolver().insert(Calls.CONTENT_URI, values);  
		}
	}

	/**
	 * Reads the caller from the intent, looks up the matching contact for its label, ringtone and
	 * photo, fills the caller views, raises the music stream to the ringer's level and starts
	 * ringing or vibrating.
	 */
	private void init_and_play_ringtone() {
		
		Log.i("fakecall", "got it");
		Bundle extras = getIntent().getExtras(); 
		// Assumes the launching intent carries extras; without them the reads below have nothing
		// to read from.
		caller_name = extras.getString("caller_name");
		caller_number = extras.getString("caller_number");
		caller_id = extras.getInt("caller_id");
		Log.i("fakecall", "caller_id " + String.valueOf(caller_id));
		Log.i("fakecall", caller_name + caller_number);
		
		
		call_label = null;

		AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Both flags come from the ringer state before onCreate silences it.
		boolean isVibrate = mAudioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
		boolean isMute = mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
		
		// Stays -1 if a volume setting is missing and the catch below runs.
		float ringer_volume = -1; 
		old_music_volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		try {
			int max_ringer_volume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
			// Ringer level as a fraction, e.g. VOLUME_RING 5 of max 7 gives 0.714; with a music
			// max of 15 the music stream is set to (int)(15 * 0.714) = 10.
			ringer_volume = (float)android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.VOLUME_RING) / (float)max_ringer_volume;
			// If either setting is missing, old_music_volume keeps the music stream's volume read
			// above, and onDestroy writes that value back.
			old_music_volume = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.VOLUME_MUSIC);
			
			Log.i("fakecall", "setting old_music_volume: " + old_music_volume);
			
			mAudioManager.setStreamVolume (AudioManager.STREAM_MUSIC, (int) (mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * ringer_volume), AudioManager.FLAG_ALLOW_RINGER_MODES);
		} catch (SettingNotFoundException e) {
			Log.i("fakecall", "SettingNotFoundException: " + e.toString() );
		}
		Log.i("fakecall", String.valueOf(ringer_volume));
		
		if(caller_id != -1) {
			ContactInfo info = ContactAccessor.getInstance().loadContactById(
					getContentResolver(),
					caller_id,
					getApplicationContext());
			int call_type = -1;
			int real_caller_id = -1;
			if (info != null) {
				real_name = info.getDisplayName();
				call_type = info.getCallType();
				ringtone = info.getRingtone();
				real_caller_id = info.getCallerId();
				 
				// Only custom, work fax, home, mobile, other and work numbers get a label; every
				// other type leaves call_label null and the number is shown alone.
				switch (call_type) {
					case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
						call_label = info.getCallCustomLabel();
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
						call_label = getString(R.string.fax_label);
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
						call_label = getString(R.string.home_label);
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
						call_label = getString(R.string.mobile_label);
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
						call_label = getString(R.string.other_label);
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
						call_label = getString(R.string.work_label);
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
						break;
				}
			}
			// When the contact name is missing or equals the name from the intent, the contact's
			// own ringtone and photo are used; when the names differ, the default ringtone and the
			// user icon are used.
			if (real_name == null || real_name.equals(caller_name)) {
				if (ringtone != null)
					ringtone_uri = Uri.parse(ringtone);
				else
					ringtone_uri = Settings.System.DEFAULT_RINGTONE_URI;
				Log.d("fakecall", "ringtone_uri "+(ringtone_uri==null?"null":ringtone_uri)+", ringtone "+(ringtone==null?"null":ringtone));
				
				// The contact photo is used only for a known contact and when the user_select_icon
				// flag in FakePrefsFile is false; otherwise Utils.load_user_icon fills the view.
				if (real_caller_id != -1 && !getSharedPreferences("FakePrefsFile", MODE_PRIVATE).getBoolean("user_select_icon", false)) {
					Bitmap contactPhoto = ContactAccessor.getInstance().loadIcon(real_caller_id,
							getApplicationContext());

					if (contactPhoto == null) {
						contactPhoto = BitmapFactory.decodeResource(getResources(),
								R.drawable.user_icon);
					}
					// Scaled to 100 x 100 px whatever its source size.
					contactPhoto = Bitmap.createScaledBitmap(contactPhoto, 100, 100, false);
					caller_icon_imageview.setImageBitmap(contactPhoto);
				} else {
					Utils.load_user_icon(caller_icon_imageview, getIntent(), this);
				}
			}
			else {
				ringtone_uri = Settings.System.DEFAULT_RINGTONE_URI;
				Log.d("fakecall", "ringtone_uri "+ringtone_uri);
				Utils.load_user_icon(caller_icon_imageview, getIntent(), this);
			}
		} 
		else {
			ringtone_uri = Settings.System.DEFAULT_RINGTONE_URI;
			Utils.load_user_icon(caller_icon_imageview, getIntent(), this);
		}

		caller_name_text.setText(caller_name);
		caller_number = PhoneNumberUtils.formatNumber(caller_number);
		// A known label is shown before the formatted number, as "label number". If no label is
		// known, the number stands alone. caller_number keeps the bare number for the call log.
		String number_text = caller_number;
		if (call_label != null) {
			number_text = new StringBuilder(call_label).append(" ").append(caller_number).toString();
		}
		caller_number_text.setText(number_text);
        
        // Called with the flags read before the ringer was silenced.
        play_sound_or_vibrate(isVibrate, isMute);
	}

	/**
	 * Without custom settings it follows the system: it vibrates if the ringer would vibrate and
	 * rings unless the mode is silent or vibrate. With custom settings the preferred ringtone
	 * replaces the contact's and rings in every ringer mode.
	 */
	private void play_sound_or_vibrate(boolean isVibrate, boolean isMute) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());  
		boolean use_customize_setting = prefs.getBoolean("use_customize_setting", false);
		boolean vibrate_setting = prefs.getBoolean("vibrate_setting", false);
		String ringtone_setting_str = prefs.getString("ringtone_setting", Settings.System.DEFAULT_RINGTONE_URI.toString());
		
		if (!use_customize_setting) {
			if (isVibrate) vibrate_it();
			if (!isMute) ring_it(); 
		} else {
			if (vibrate_setting) vibrate_it();
			ringtone_uri = Uri.parse(ringtone_setting_str);
			
			ring_it();
		}
	}
	
	/**
	 * The call key answers a ringing call; back and home end the call in either state.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_CALL) {
			if (!is_fake_on) {
				// start_tick inside start_the_call sets is_fake_on.
				start_the_call();
			}
		}
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			end_the_call();
		}
		
		// volume keys are only passed on while the call is on
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) && is_fake_on) {
            // Returning false lets the system change the volume during the call; while ringing the
            // keys are consumed.
            return false;
        }
		
		return true;
	}
	
	/**
	 * Consumes the down events of the call and back keys so the default back action does not close
	 * the activity before onKeyUp ends the call.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_CALL) {
			return true;
		}
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		
		return false;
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
	 * start_tick stops the ringtone, vibration and any voice player, so it must run before
	 * play_voice_back, or the new recording would be stopped at once.
	 */
	private void start_the_call() {
		callStartTime = System.currentTimeMillis();
		start_tick();
		play_voice_back();
		
		FlurryAgent.onEvent("fakecall_answered");
	}
	
	/**
	 * Shows the ended state, stops all sound and finishes one second later so the call-ended text
	 * stays visible.
	 */
	private void end_the_call() {
		
		incoming_call_text.setVisibility(View.VISIBLE);
		incoming_call_text.setText(getString(R.string.call_ended));
		incoming_call_text.setTextColor(0xFFFF6173);
		calling_container.setBackgroundResource(R.drawable.fake_calling_off_bg);
		clock_text.setTextColor(getResources().getColor(R.color.fake));
		
		stop_ringtone_vibrate();

		// Posted on m_handler; onDestroy removes only the clock task from it.
		m_handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				finish();
			}
		}, 1000);
	}
	
	/**
	 * Each player and the vibrator exists only if its path ran, hence the null checks.
	 */
	private void stop_ringtone_vibrate() {
		if (player != null) {
			player.stop();
		}
		if (vibrate != null)
			vibrate.cancel();
		
		if (voice_back_player != null)
			voice_back_player.stop();
	}
	
	/**
	 * Sets up the in-call audio: routing, volume, then a voice recording chosen from a local file
	 * or the bundled list, with an optional end when it completes.
	 */
	private void play_voice_back() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean voice_playback_local_setting = prefs.getBoolean("voice_playback_local_setting", false);
		boolean voice_playback_bundled_setting = prefs.getBoolean("voice_playback_bundled_setting", false);
		boolean voice_playback_auto_finish = prefs.getBoolean("voice_playback_auto_finish", false);
		boolean voice_playback_speaker_phone_setting = prefs.getBoolean("voice_playback_speaker_phone_setting", false);
		
		Log.i("fakecall", "voice_playback_local_setting " + voice_playback_local_setting);
		Log.i("fakecall", "voice_playback_bundled_setting " + voice_playback_bundled_setting);
		Log.i("fakecall", "voice_playback_auto_finish " + voice_playback_auto_finish);
		Log.i("fakecall", "voice_playback_speaker_phone_setting " + voice_playback_speaker_phone_setting);
		
		AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Unless speakerphone is chosen, audio goes to the earpiece in in-call mode; onDestroy
		// sets the mode back to normal.
		if (!voice_playback_speaker_phone_setting) {
			mAudioManager.setSpeakerphoneOn(false);
	        mAudioManager.setMode(AudioManager.MODE_IN_CALL);	
	        mAudioManager.setRouting(AudioManager.MODE_NORMAL , AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
		}
		Log.i("fakecall", "old_music_volume " + old_music_volume);
		// Three quarters of the maximum in integer math, e.g. max 15 gives 15 * 3 / 4 = 11.
		mAudioManager.setStreamVolume (AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 3/4, AudioManager.FLAG_ALLOW_RINGER_MODES);
		
		if (voice_playback_local_setting) {
			try {
				String user_voice_selected = prefs.getString("voice_playback_local", null);
		        if (user_voice_selected != null) {
		        	Log.i("fakecall", "user_voice_selected " + user_voice_selected);
		        	Uri uri = Uri.parse(user_voice_selected);
		        	// MediaPlayer.create yields null if the file cannot be opened, and then
		        	// nothing plays.
		        	voice_back_player = MediaPlayer.create(this, uri);
		        }
			} catch (Exception e) {
				Log.e("fakecall", AsLibUtils.getStackTrace(e));
			}
		}
		
		// If both settings are on, the bundled recording replaces the local one, whose player is
		// released first.
		if (voice_playback_bundled_setting) {
			String sel = prefs.getString("voice_playback_bundled", "0");
			// The stored preference is an index into Utils.BUNDLED_MP3_FILES, "0" if unset.
			int i = Integer.parseInt(sel);
			int res_id = Utils.BUNDLED_MP3_FILES[i];
			
			Log.i("fakecall", "bundled mp3_file for in-call audio " + res_id);
			
			if (voice_back_player != null)
				voice_back_player.release();
			voice_back_player = MediaPlayer.create(this, res_id);
		}
		
		if (voice_back_player != null) {
			int max_voice_volume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			float voice_volume;
			try {
				// Voice volume as a fraction, e.g. VOLUME_VOICE 4 of max 5 gives 0.8; full volume
				// 1 if the setting is missing.
				voice_volume = (float)Settings.System.getInt(getContentResolver(), Settings.System.VOLUME_VOICE) / (float)max_voice_volume;
			} catch (SettingNotFoundException e) {
				voice_volume = 1;
				
				Log.e("fakecall", AsLibUtils.getStackTrace(e));
			}
			Log.i("fakecall", "voice_volume " + voice_volume);
			
			voice_back_player.setVolume(voice_volume, voice_volume);
			
			if (voice_playback_auto_finish) {
				voice_back_player.setOnCompletionListener(new OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						// Skips ending again when the activity is already closing.
						if (!isFinishing()) {
							end_the_call();
						}
					}
				});
			}
			
			voice_back_player.start();
		}
	}
	
	/**
	 * Plays ringtone_uri on the music stream and restarts it on each completion so it loops until
	 * stop_ringtone_vibrate.
	 */
	private void ring_it() {
		if (ringtone_uri != null) {
			try {
				// If create yields null, the next call throws and the catch leaves player null, so
				// no ringing starts.
				player = MediaPlayer.create(this, ringtone_uri);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.start();
				player.setOnCompletionListener(new OnCompletionListener() {

					@Override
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
		vibrate = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);  
		// Wait 100 ms, vibrate 250 ms, wait 100 ms, vibrate 500 ms; repeat index 0 loops the whole
		// pattern until cancel.
		long[] pattern = {100, 250, 100, 500};
		  
		vibrate.vibrate(pattern, 0);
	}

	// Need handler for callbacks to the UI thread
    final Handler m_handler = new Handler();
    /**
     * Start of the displayed call clock, set by start_tick.
     */
    private long m_start_time;

    // Create runnable for posting
    final Runnable mUpdateTimeTask = new Runnable() {
       // Shows the time since m_start_time as mm:ss, e.g. 125,000 ms gives 125 s, 2 min 5 s,
       // "02:05"; from 100 minutes up the minutes take three digits.
       public void run() {
           long millis = Calendar.getInstance().getTimeInMillis() - m_start_time;
           int seconds = (int) (millis / 1000);
           int minutes = seconds / 60;
           seconds     = seconds % 60;

           StringBuilder sb = new StringBuilder();
           if (minutes < 10) {
               sb.append('0');
           }
           sb.append(minutes);

           if (seconds < 10) {
               sb.append(":0").append(seconds);
           } else {
               sb.append(':').append(seconds);
           }

           clock_text.setText(sb.toString());

           // Runs again a second later until onDestroy removes it.
           m_handler.postDelayed(mUpdateTimeTask, 1000);
       }
    };

    /**
     * Switches the screen to the in-call state, stops the ringing and starts the clock.
     */
    protected void start_tick() {
        m_start_time = Calendar.getInstance().getTimeInMillis();
        calling_container.setBackgroundResource(R.drawable.fake_calling_on_bg);
        clock_text.setVisibility(View.VISIBLE);
        incoming_call_text.setVisibility(View.INVISIBLE);
        dialer_container.setVisibility(View.GONE);
        dialpad_container.setVisibility(View.VISIBLE);

        stop_ringtone_vibrate();
        // Removing any pending tick first keeps a second call from running two clocks at once.
        m_handler.removeCallbacks(mUpdateTimeTask);
        m_handler.postDelayed(mUpdateTimeTask, 100);

        // Set here too, so answering by the call key also marks the call as answered.
        is_fake_on = true;
    }
    
    /**
     * Whole seconds, truncated, e.g. 9,999 ms gives 9.
     */
    private long getCallDuration() {
    	return (System.currentTimeMillis() - callStartTime) / 1000;
    }
}
