/*
 * Base activity for these screens that opens a Flurry analytics session in onStart and closes it
 * in onStop.
 */
package com.ralvetec.fakecall.common;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

public abstract class FakeCallAbstractActivity extends Activity {
	@Override
	protected void onStart() {
		super.onStart();
		
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}
}
