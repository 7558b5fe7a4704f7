/*
 * Demo screen that shows the main layout, finds a RateView and a TosView in it, and logs whether
 * each is visible. It then attaches listeners that log a rate click and both terms-of-service
 * choices, and declining the terms closes the screen.
 */
package com.ralvetec;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.ralvetec.views.RateView;
import com.ralvetec.views.TosView;

public class demo extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
				
		RateView dlg = (RateView) findViewById(R.id.ralvetec_rate);
		if(dlg.getVisibility()==View.VISIBLE) {
			Log.i("as_android_lib","rate view displayed");
		}
		dlg.setListener(new RateView.RateViewListener() {
			@Override
			public void onLaterButtonClicked(RateView view) {				
			}
			@Override
			public void onNoButtonClicked(RateView view) {
			}									
			@Override
			public void onRateButtonClicked(RateView view) {
				Log.i("as_android_lib","rate button clicked");
			}
		});
		
		TosView tos = (TosView) findViewById(R.id.ralvetec_tos);
		if(tos.getVisibility()==View.VISIBLE) {
			Log.i("as_android_lib","tos view displayed");
		}
		tos.setListener(new TosView.TosViewListener() {
			@Override
			public void onAccButtonClicked(TosView view) {					
				Log.i("as_android_lib","tos agree clicked");
			}	
			@Override
			public void onNoButtonClicked(TosView view) {	
				Log.i("as_android_lib","tos decline clicked");
				// demo.this is needed here because plain this would be the anonymous listener, not
				// the activity.
				demo.this.finish();
			}
		});
		
	}
}
