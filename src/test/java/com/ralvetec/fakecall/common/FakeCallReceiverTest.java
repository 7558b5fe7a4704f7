/*
 * Calls FakeCallReceiver.onReceive directly with an alarm intent and reads the next activity the
 * application started. One test walks through device, model, brand, preference and API-level
 * overrides and checks which calling screen class is chosen. The other checks how the caller's
 * name, number and call id are carried over. The API level is forced through Utils' static
 * androidSDKVersion field and cleared after each test.
 */
package com.ralvetec.fakecall.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ralvetec.fakecall.pro.R;
import com.ralvetec.fakecall.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/**
 * Which calling screen the alarm starts, and the caller it hands on.
 */
@RunWith(RobolectricTestRunner.class)
public class FakeCallReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Clears the forced API level, which is static state, so the next test reads the real one.
	 */
	@After
	public void forgetTheApiLevel() {
		ReflectionHelpers.setStaticField(Utils.class, "androidSDKVersion", null);
	}

	private Intent alarm(String name, String number) {
		// The call id is 3 and the caller id -1; name and number may be null or empty to reach the
		// fallbacks.
		return new Intent(Utils.fake_call_pro_action).putExtra("fake_call_id", 3).putExtra("caller_name", name)
				.putExtra("caller_number", number).putExtra("caller_id", -1);
	}

	private Intent receive(Intent alarm) {
		new FakeCallReceiver().onReceive(app, alarm);
		return shadowOf(app).getNextStartedActivity();
	}

	private String screen() {
		return receive(alarm("Alice", "5550100")).getComponent().getClassName();
	}

	private String screenAtApiLevel(int level) {
		ReflectionHelpers.setStaticField(Utils.class, "androidSDKVersion", level);
		return screen();
	}

	@Test
	public void routesByDeviceAndApiLevel() {
		// The unmodified Robolectric device gets CallingUIV14Activity.
		assertEquals(CallingUIV14Activity.class.getName(), screen());

		// The Sense flag in FakePrefsFile overrides the device; it is cleared again before the
		// device checks.
		app.getSharedPreferences("FakePrefsFile", 0).edit().putBoolean("is_sense_ui", true).commit();
		assertEquals(CallingUIActivityHero.class.getName(), screen());
		app.getSharedPreferences("FakePrefsFile", 0).edit().putBoolean("is_sense_ui", false).commit();

		// ShadowBuild values are not reset between steps, so each check runs with every earlier
		// setting still in force; the order of these lines matters.
		ShadowBuild.setDevice("heroc");
		assertEquals(CallingUIActivityHero.class.getName(), screen());
		ShadowBuild.setDevice("morrison");
		assertEquals(CallingUIActivityCliq.class.getName(), screen());
		ShadowBuild.setDevice("generic");
		ShadowBuild.setModel("ADR6200 eris");
		assertEquals(CallingUIActivityHero.class.getName(), screen());
		ShadowBuild.setModel("MB200");
		assertEquals(CallingUIActivityCliq.class.getName(), screen());
		ShadowBuild.setModel("DROIDX");
		assertEquals(CallingUIActivityDefy.class.getName(), screen());
		ShadowBuild.setModel("Nexus");
		ShadowBuild.setBrand("blur");
		assertEquals(CallingUIActivityCliq.class.getName(), screen());
		// The brand is set back to google so that the API-level checks below run without the blur
		// override.
		ShadowBuild.setBrand("google");

		// Levels 13 and 6 give CallingUIV6Activity, 4 gives CallingUIActivityUnderEclair and 5
		// gives CallingUIActivity, until the Motorola overrides below.
		assertEquals(CallingUIV6Activity.class.getName(), screenAtApiLevel(13));
		assertEquals(CallingUIV6Activity.class.getName(), screenAtApiLevel(6));
		assertEquals(CallingUIActivityUnderEclair.class.getName(), screenAtApiLevel(4));
		assertEquals(CallingUIActivity.class.getName(), screenAtApiLevel(5));
		ShadowBuild.setManufacturer("Motorola");
		ShadowBuild.setDevice("sholes");
		assertEquals(CallingUIActivityDroid.class.getName(), screenAtApiLevel(5));
		ShadowBuild.setDevice("generic");
		// The device is generic again, but the manufacturer is still Motorola; a 480x854 mdpi
		// screen alone then leads to CallingUIActivityDroid.
		RuntimeEnvironment.setQualifiers("w480dp-h854dp-mdpi");
		assertEquals(CallingUIActivityDroid.class.getName(), screenAtApiLevel(5));
	}

	@Test
	public void handsOnTheCallerOrFallsBackToTheSavedOneThenTheDefault() {
		Intent started = receive(alarm("Alice", "5550100"));
		assertEquals("Alice", started.getStringExtra("caller_name"));
		assertEquals("5550100", started.getStringExtra("caller_number"));
		assertEquals(3, started.getIntExtra("fake_call_id", 0));
		// The started intent carries the filter action, not the alarm's action.
		assertEquals(Utils.fake_call_pro_filter_action, started.getAction());

		// An empty name and a null number with nothing saved fall back to the string resources.
		started = receive(alarm("", null));
		assertEquals(app.getString(R.string.fake_caller_name), started.getStringExtra("caller_name"));
		assertEquals(app.getString(R.string.fake_caller_number), started.getStringExtra("caller_number"));

		app.getSharedPreferences("FakePrefsFile", 0).edit().putString("caller_name", "Carol")
				.putString("caller_number", "5550111").commit();
		// Once FakePrefsFile holds a caller, empty or null values fall back to it. The full order
		// is intent value, then saved value, then resource default.
		started = receive(alarm(null, ""));
		assertEquals("Carol", started.getStringExtra("caller_name"));
		assertEquals("5550111", started.getStringExtra("caller_number"));
	}
}
