/*
 * Lets the user pick an hour and minute and saves them in the "FakePrefsFile" shared preferences.
 * The starting time comes from those saved values, or from the current clock when none are saved.
 * restore_prefs must run before init_view_assets, because the picker is seeded from m_hour and
 * m_minute. Set saves the choice and returns RESULT_OK. Cancel returns RESULT_CANCELED without
 * saving, and the Current button only moves the picker to the present time.
 */
package com.ralvetec.fakecall.common;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.ralvetec.fakecall.pro.R;
import com.ralvetec.fakecall.utils.Utils;

import java.util.Calendar;

public class TimePickerActivity extends FakeCallAbstractActivity {
	
	private TimePicker time_picker;
	
	private Button current_time;
	private Button time_set_btn;
	private Button cancel_btn;
	
	private int m_hour;
	private int m_minute;
	
	private void init_view_assets() {
		
	    cancel_btn = (Button)findViewById(R.id.cancel_btn);
	    cancel_btn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                setResult(RESULT_CANCELED);
                finish();
            }
        });
	    
		current_time = (Button)findViewById(R.id.current_btn);
		current_time.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(System.currentTimeMillis());
				
				time_picker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
				time_picker.setCurrentMinute(c.get(Calendar.MINUTE));
			}
		});
		
		time_set_btn = (Button)findViewById(R.id.time_set_btn);
		time_set_btn.setOnClickListener(time_set_btn_listener);
		
		time_picker = (TimePicker)findViewById(R.id.time_picker);
		// Only the display follows the 12 or 24 hour setting; getCurrentHour still returns 0 to
		// 23.
		time_picker.setIs24HourView(Utils.is24HourFormat(this));
		time_picker.setCurrentHour(m_hour);
		time_picker.setCurrentMinute(m_minute);
	}
	
	private View.OnClickListener time_set_btn_listener = 
		new View.OnClickListener() {
		
		public void onClick(View v) {
			
			m_hour = time_picker.getCurrentHour();
			m_minute = time_picker.getCurrentMinute();
			
			SharedPreferences settings =
			    getSharedPreferences("FakePrefsFile", MODE_PRIVATE);
			
			SharedPreferences.Editor prefs_editor = settings.edit();
			// The minute is stored under "weather_update_time". commit writes synchronously, so
			// the values are saved before the activity finishes.
			prefs_editor.putInt("weather_update_hour", m_hour).
            putInt("weather_update_time", m_minute).commit();
			
			setResult(RESULT_OK);
			finish();
		}
	};
	
	private void restore_prefs() {
		
	    SharedPreferences settings =
	        getSharedPreferences("FakePrefsFile", MODE_PRIVATE);
	    
		m_hour = settings.getInt("weather_update_hour", -1);
		m_minute = settings.getInt("weather_update_time", -1);
		
		// -1 means nothing was saved; only the hour is checked because both values are always
		// written together.
		if (m_hour == -1) {
			
			Calendar default_time = Calendar.getInstance();
			default_time.setTimeInMillis(System.currentTimeMillis());
			m_hour = default_time.get(Calendar.HOUR_OF_DAY);
			m_minute = default_time.get(Calendar.MINUTE);
		}
	}
	
	protected void onCreate(Bundle icicle) {
		
		super.onCreate(icicle);
		
		setContentView(R.layout.time_picker);
		setTitle(R.string.time_picker_title);

		restore_prefs();
		init_view_assets();
	}
}
