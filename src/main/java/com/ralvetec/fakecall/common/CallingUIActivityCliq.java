/*
 * Simulates an incoming-call screen. init_calling_assets inflates the layout through the
 * overridable onSetContentView, wires the answer, decline and end buttons, and shows the device
 * brand as the carrier label. Decline and end share one listener: it recolors the clock, stops
 * ringing and finishes the activity after one second. start_tick swaps the ringing controls for
 * the in-call controls and starts a once-per-second timer that rewrites clock_text with the
 * elapsed minutes and seconds.
 */
package com.ralvetec.fakecall.common;

import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvetec.fakecall.pro.R;

import java.lang.reflect.Field;

public class CallingUIActivityCliq extends CallingUIActivityUnderEclair
{
	private ImageView answer_key_imageview;
	private ImageView decline_key_imageview;
	private View end_key_imageview;
	private RelativeLayout response_container;
	private View options_container;
	private TextView carrier_text;

	/**
	 * Shared by the end and decline buttons; the isFinishing check stops a later tap from posting
	 * another delayed finish.
	 */
	private View.OnClickListener end_call_on_click_listener = new View.OnClickListener()
	{
		public void onClick(final View v)
		{
			if (!isFinishing())
				end_the_call();
		}
	};

	protected void end_the_call()
	{
		clock_text.setTextColor(getResources().getColor(R.color.fake));

		stop_ringtone_vibrate();

		// The one-second delay keeps the recolored clock visible before the screen closes.
		m_handler.postDelayed(new Runnable()
		{
			public void run()
			{
				finish();
			}
		}, 1000L);
	}

	/**
	 * Builds the label from elapsed time. For example, 754000 ms is 754 s, which is 12 minutes and
	 * 34 seconds, so the label is the active-call text followed by (12:34). Minutes are padded
	 * only when below 10, so 125 minutes shows as 125.
	 */
	protected Runnable mUpdateTimeTask = new Runnable()
	{
		public void run()
		{
			long millis = System.currentTimeMillis() - m_start_time;
			int seconds = (int) (millis / 1000);
			final int minutes = seconds / 60;
			seconds = seconds % 60;

			final StringBuilder time_string = new StringBuilder();
			time_string.append(getString(R.string.active_call)).append("(");
			if (minutes < 10)
				time_string.append("0");

			time_string.append(minutes);

			if (seconds < 10)
				time_string.append(":0").append(seconds);
			else
				time_string.append(":").append(seconds);
			time_string.append(")");
			clock_text.setText(time_string.toString());
			m_handler.postDelayed(mUpdateTimeTask, 1000);
		}
	};

	protected void init_calling_assets()
	{

		onSetContentView();

		init_view_assets();

		default_user_icon = R.drawable.cliq_icon;
		user_icon_scale_size = 120;

		init_hardware();

		end_key_imageview = findViewById(R.id.end_key_imageview);
		end_key_imageview.setOnClickListener(end_call_on_click_listener);

		answer_key_imageview = (ImageView) findViewById(R.id.answer_key_imageview);
		answer_key_imageview.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				start_the_fake_call();
			}
		});
		decline_key_imageview = (ImageView) findViewById(R.id.decline_key_imageview);
		decline_key_imageview.setOnClickListener(end_call_on_click_listener);

		response_container = (RelativeLayout) findViewById(R.id.response_container);
		options_container = findViewById(R.id.options_container);
		carrier_text = (TextView) findViewById(R.id.carrier_text);
		// Show the device brand as the carrier name
		try
		{
			final Field field = Build.class.getField("BRAND");
			carrier_text.setText((String) field.get(new Build()));
		}
		catch (final NoSuchFieldException ignored)
		{
		}
		catch (final Exception e)
		{
		}
	}

	protected void onSetContentView()
	{
		setContentView(R.layout.calling_for_cliq);
	}

	protected void start_tick()
	{
		options_container.setVisibility(View.VISIBLE);
		response_container.setVisibility(View.GONE);
		clock_text.setVisibility(View.VISIBLE);
		end_key_imageview.setVisibility(View.VISIBLE);
		answer_key_imageview.setVisibility(View.GONE);
		decline_key_imageview.setVisibility(View.GONE);

		stop_ringtone_vibrate();

		m_start_time = System.currentTimeMillis();
		// Removing any pending copy first stops repeated calls from running two timer loops at
		// once.
		m_handler.removeCallbacks(mUpdateTimeTask);
		m_handler.postDelayed(mUpdateTimeTask, 100L);

		is_fake_on = true;
	}
}
