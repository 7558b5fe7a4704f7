/*
 * A variant of the simulated incoming-call screen with its own layout and on-screen keys.
 * init_calling_assets builds the layout before the parent's hardware and ringtone setup runs. It
 * then wires the answer key to start_the_fake_call and the decline and end keys to end_the_call.
 * Answering swaps the answer/decline pair for the options/end pair through start_tick, and on SDK
 * 7 or later two image toggles also appear.
 */
package com.ralvetec.fakecall.common;

import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvetec.fakecall.pro.R;

import java.lang.reflect.Field;

public class CallingUIActivityHero extends CallingUIActivityUnderEclair {
	private ImageView options_key_imageview;
	private ImageView end_key_imageview;
	private ImageView answer_key_imageview;
	private ImageView decline_key_imageview;
	private TextView carrier_text;

	private ImageView mHtcQuietBtn;

	private ImageView mHtcSpeakerBtn;

	private boolean isQuietClick;

	private boolean isSpeakerClick;
	
	/**
	 * Shared by the end and decline keys. The isFinishing check only skips clicks once finish has
	 * actually run, which end_the_call delays by one second.
	 */
	private View.OnClickListener end_call_on_click_listener = new View.OnClickListener() {
		public void onClick(View v) {
			if (!isFinishing())
				end_the_call();
		}
	};

	protected void init_calling_assets() {
		// Views must be found before init_hardware, because it fills the caller name, number and
		// icon. The 180 scale size must also be set before it, since setCallerParams scales the
		// contact photo to that square.
		setContentView(R.layout.calling_for_hero);
		init_view_assets();
		default_user_icon = R.drawable.htc_robot;
		user_icon_scale_size = 180;
		init_hardware();
		options_key_imageview = (ImageView) findViewById(R.id.options_key_imageview);
		end_key_imageview = (ImageView) findViewById(R.id.end_key_imageview);
		end_key_imageview.setOnClickListener(end_call_on_click_listener);
		answer_key_imageview = (ImageView) findViewById(R.id.answer_key_imageview);
		answer_key_imageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				start_the_fake_call();
			}
		});
		decline_key_imageview = (ImageView) findViewById(R.id.decline_key_imageview);
		decline_key_imageview.setOnClickListener(end_call_on_click_listener);
		
		carrier_text = (TextView) findViewById(R.id.carrier_text);
		// BRAND is read by reflection; if it cannot be read, both catches swallow the error and
		// the carrier label keeps its layout text.
		try {
			Field field = Build.class.getField("BRAND");
			carrier_text.setText((String) field.get(new Build()));
		} catch (NoSuchFieldException e) {

		} catch (Exception e) {

		}
			
		// Stays 3 when SDK_INT cannot be read, which keeps the action panel below hidden.
		int version = 3;
		try {
			Field fieldSDK_INT = Build.VERSION.class.getField("SDK_INT");
			version = (Integer) fieldSDK_INT.get(new Build.VERSION());
		} catch (NoSuchFieldException e) {

		} catch (Exception e) {

		}

		if (version >= 7){
			findViewById(R.id.htc_action_panel).setVisibility(View.VISIBLE);
			
			mHtcQuietBtn = (ImageView) findViewById(R.id.htc_quiet);
			mHtcQuietBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Only swaps the image between its normal and pressed state; no audio setting
					// changes. isQuietClick flips on each click, and the speaker toggle below
					// works the same way.
					if (isQuietClick) {
						mHtcQuietBtn.setImageResource(R.drawable.bg_quiet_normal);
					} else {
						mHtcQuietBtn.setImageResource(R.drawable.bg_quiet_pressed);
					}
					isQuietClick = !isQuietClick;
				}
			});
			
			mHtcSpeakerBtn = (ImageView) findViewById(R.id.htc_speaker);
			mHtcSpeakerBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (isSpeakerClick) {
						mHtcSpeakerBtn.setImageResource(R.drawable.bg_speaker_normal);
					} else {
						mHtcSpeakerBtn.setImageResource(R.drawable.bg_speaker_pressed);
					}
					isSpeakerClick = !isSpeakerClick;
				}
			});
		}
	}

	/**
	 * Replaces the parent's version: instead of changing container backgrounds it shows the clock,
	 * options and end keys and hides answer and decline. Setting is_fake_on makes onKeyUp ignore
	 * further call-key presses and makes onDestroy log the call as answered.
	 */
	protected void start_tick() {
		clock_text.setVisibility(View.VISIBLE);
		options_key_imageview.setVisibility(View.VISIBLE);
		end_key_imageview.setVisibility(View.VISIBLE);
		answer_key_imageview.setVisibility(View.GONE);
		decline_key_imageview.setVisibility(View.GONE);
		stop_ringtone_vibrate();
		m_start_time = System.currentTimeMillis();
		m_handler.removeCallbacks(mUpdateTimeTask);
		m_handler.postDelayed(mUpdateTimeTask, 100);
		is_fake_on = true;
	}

	/**
	 * Unlike the parent, it leaves the container backgrounds alone; only the clock takes the fake
	 * colour before finish runs a second later.
	 */
	protected void end_the_call() {
		clock_text.setTextColor(getResources().getColor(R.color.fake));
		stop_ringtone_vibrate();
		m_handler.postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, 1000);
	}
}
