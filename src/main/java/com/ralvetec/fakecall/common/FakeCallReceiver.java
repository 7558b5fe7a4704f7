/*
 * Receives the scheduled fake-call broadcast and starts one of several calling-screen activities
 * in a new task. It picks the screen by checking, in order, a saved Sense flag, then the device
 * model, device name, brand, manufacturer, SDK version and screen size. Caller name and number
 * missing from the broadcast extras are filled from the FakePrefsFile preferences, falling back to
 * string resources. The call id and the device string travel on to the started activity with those
 * extras.
 */
package com.ralvetec.fakecall.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.ralvetec.fakecall.pro.R;
import com.ralvetec.fakecall.utils.Utils;

public class FakeCallReceiver extends BroadcastReceiver {
	
	/**
	 * When set to true, this forces model "hero" and device "morrison", so the first branch below
	 * picks the Hero screen.
	 */
	private boolean debug = false;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The id is -1 when the broadcast carries no fake_call_id extra; it is only logged and
		// forwarded.
		int call_id = intent.getIntExtra("fake_call_id", -1);
		Log.i("fakecall", String.valueOf(call_id));
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		// getting screen width and height
		Display display = wm.getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int width = display.getWidth();
		@SuppressWarnings("deprecation")
		int height = display.getHeight();
		
		String model = "";
		String device = "";
		String brand = "";
		String manufacturer = "";
		// The default of 3 is also restored on any failure in the probe block below. A device not
		// matched by model, device or brand then falls through to the under-Eclair screen.
		int version = 3;
		try {
			model = Build.MODEL != null ? Build.MODEL : "";
			// This only probes for SDK_INT: if the field is absent, NoSuchFieldException jumps to
			// the catch before the version is read.
			Build.VERSION.class.getField("SDK_INT");
			version = Utils.getAndroidSDKVersion();
			// Each Build field is read by reflection from a new Build instance; a failure here
			// also resets version and device.
			manufacturer = (String)Build.class.getField("MANUFACTURER").get(new Build());
			brand = (String)Build.class.getField("BRAND").get(new Build());
			device = (String)Build.class.getField("DEVICE").get(new Build());
		} catch (NoSuchFieldException e) {
			version = 3;
			device = "";
		} catch (Exception e) {
			version = 3;
			device = "";
		}
		
		final Class<?> call_class;
		
		Log.i("fakecall", "version " + version);
		Log.i("fakecall", "manufacturer " + manufacturer);
		Log.i("fakecall", "device " + device);
		Log.i("fakecall", "brand " + brand);
		Log.i("fakecall", "model " + model);
	
		// debug code to force the hero ui
		if (debug) {
			model = "hero";
			device = "morrison";
		}
		
		SharedPreferences settings = context.getSharedPreferences("FakePrefsFile", Context.MODE_PRIVATE);
		// The first match wins, so the order sets priority: Sense flag or Hero/Eris, then Cliq,
		// then Defy, then a choice by SDK version. For example, model "MB200" with the Sense flag
		// off and no "hero" or "eris" in it gets the Cliq screen.
		if (settings.getBoolean("is_sense_ui", false) || 
				device.toLowerCase().indexOf("heroc") >= 0 || model.indexOf("eris") >= 0 || model.indexOf("hero") >= 0) {
			call_class = CallingUIActivityHero.class;
		} else if (model.indexOf("MB200") >= 0 || device.toLowerCase().equals("morrison") || brand.toLowerCase().equals("blur")) {
				call_class = CallingUIActivityCliq.class;
		} else if (Utils.isDefyUI(model)) {
				call_class = CallingUIActivityDefy.class;
		} else {
			// SDK 5 gets the Droid screen for a Motorola "sholes" or any 480x854 screen, else the
			// default screen. SDK 10 maps to V6, SDK 14 or higher to V14, and anything below 6
			// other than 5 maps to the under-Eclair screen.
			if (version == 5) {
				if ((manufacturer.toLowerCase().equals("motorola") && device.equals("sholes")) || 
						(width == 480 && height == 854)) {
						// droid, or any device with a 480x854 screen
						call_class = CallingUIActivityDroid.class;
					} else {
						call_class = CallingUIActivity.class;
					}
			} else {
				if (version >= 6 && version < 14) {
					call_class = CallingUIV6Activity.class;
				} else if (version >= 14) {
					call_class = CallingUIV14Activity.class;
				} else {
					call_class = CallingUIActivityUnderEclair.class;
				}
			}
		}
		
		Log.i("fakecall", "calling activity class " + call_class.toString());
		Intent callingIntent = new Intent(context, call_class);

		Bundle extras = intent.getExtras();
		String caller_name = extras.getString("caller_name");
		String caller_number = extras.getString("caller_number");
		
		// A name that is null or empty is replaced by the saved caller_name, or by the resource
		// default when none is saved.
		if (caller_name == null || caller_name.length() == 0) {
			extras.putString("caller_name", settings.getString("caller_name", context.getString(R.string.fake_caller_name)));
		}
		
		if (caller_number == null || caller_number.length() == 0) {
			extras.putString("caller_number", settings.getString("caller_number", context.getString(R.string.fake_caller_number)));
		}
		
		callingIntent.putExtra("fake_call_id", call_id);
		// The device string is added so the started activity receives the same value used to
		// choose it.
		extras.putString("device_string", device);
		callingIntent.putExtras(extras);
		callingIntent.setAction("com.ralvetec.fakecall.filter.pro");
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver context
		// rather than from an activity.
		callingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(callingIntent);
	}

}
