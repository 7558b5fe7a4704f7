/*
 * Shows an inline prompt asking the user to rate the app, and builds it only when the view is
 * inflated from XML with attributes. Each such inflation bumps a launch counter in the default
 * shared preferences. The title, description and three stacked buttons are created only when that
 * count hits the threshold exactly or test mode is on; otherwise the view is hidden and left
 * empty. Each button hides the view and reports to the optional listener: the rate button also
 * opens the market URL, and the later button zeroes the counter so the prompt returns after
 * another full threshold of launches.
 */
package com.ralvetec.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class RateView extends RelativeLayout {

	/**
	 * Preference key for the launch counter: the constructor increments it on every inflation with
	 * attributes, and the later button writes 0 here.
	 */
	private static final String APP_USED_TIMES = "ralvetec_app_used_times";

	/**
	 * Child ids used by the RelativeLayout BELOW rules to stack title, description, rate, no and
	 * later in that order; they only need to be distinct within this view.
	 */
	private static final int TITLE_ID = 1;
	private static final int DESC_ID = 2;
	private static final int RATE_BUTTON_ID = 3;
	private static final int NO_BUTTON_ID = 4;
	
	private String appName;
	private String appMarketUrl;
	
	/**
	 * titleFormat, descFormat and rateBtnText are passed through String.format with appName, while
	 * noBtnText and laterBtnText are shown verbatim.
	 */
	private String titleFormat = "Like %s?";
	private String descFormat = "If you enjoy using %s, Would you mind taking a monent to rate it? It won't take more than a minute. Thanks for your support!";
	private String noBtnText = "No, Thanks";
	private String rateBtnText = "Rate %s";
	private String laterBtnText = "Remind me later";
	
	/**
	 * Launch count at which the prompt appears. It is compared with ==, so with the default 20 the
	 * prompt shows on the 20th inflation and not on the 21st.
	 */
	private int displayThreshold = 20;
	
	/**
	 * Optional, and read only when a button is clicked, so a listener set after construction still
	 * receives callbacks.
	 */
	private RateViewListener listener;
	
	/**
	 * When true the prompt is built on every inflation regardless of the counter, which is still
	 * incremented.
	 */
	private boolean testMode = false;
	
	public static interface RateViewListener{
		//User clicks on rate button
		public void onRateButtonClicked(RateView v);
		//User clicks on no button
		public void onNoButtonClicked(RateView v);
		//User hits "remind me later"
		public void onLaterButtonClicked(RateView v);
	}
	
	/**
	 * Without attributes the constructor below builds nothing and leaves the counter untouched, so
	 * a view made this way stays empty.
	 */
	public RateView(final Context context) throws Exception {
		this(context, null);
	}
	
	public RateView(final Context context, final AttributeSet attr) throws Exception{
		super (context, attr);
		setFocusable(true);
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		setClickable(true);
		
		if (attr != null){
			
			// Custom attributes are looked up under a namespace built from the app's own package
			// name, so the layout must bind its attribute prefix to this same URI.
			String namespace = "http://schemas.android.com/apk/res/" + context.getPackageName();
			
			appMarketUrl = attr.getAttributeValue(namespace, "appMarketUrl");
			testMode = attr.getAttributeBooleanValue(namespace, "testMode", false);
			
			appName = attr.getAttributeValue(namespace, "appName");
			// A value starting with @ is a resource reference, so it is resolved to a resource id
			// and then to its text; any other value is kept as literal text. The blocks below
			// repeat this for each string attribute.
			if (appName != null && appName.startsWith("@")){
				int resourceId = attr.getAttributeResourceValue(namespace, "appName", -1);
				appName = context.getString(resourceId);
			}
			
			String tmpTitleFormat = attr.getAttributeValue(namespace, "titleFormat");
			if (tmpTitleFormat != null && tmpTitleFormat.startsWith("@")){
				int resourceId = attr.getAttributeResourceValue(namespace, "titleFormat", -1);
				tmpTitleFormat = context.getString(resourceId);
			}
			
			String tmpDescFormat = attr.getAttributeValue(namespace, "descFormat");
			if (tmpDescFormat != null && tmpDescFormat.startsWith("@")){
				int resourceId = attr.getAttributeResourceValue(namespace, "descFormat", -1);
				tmpDescFormat = context.getString(resourceId);
			}
			
			String tmpRateBtnText = attr.getAttributeValue(namespace, "rateBtnText");
			if (tmpRateBtnText != null && tmpRateBtnText.startsWith("@")){
				int resourceId = attr.getAttributeResourceValue(namespace, "rateBtnText", -1);
				tmpRateBtnText = context.getString(resourceId);
			}
			
			String tmpNoBtnText = attr.getAttributeValue(namespace, "noBtnText");
			if (tmpNoBtnText != null && tmpNoBtnText.startsWith("@")){
				int resourceId = attr.getAttributeResourceValue(namespace, "noBtnText", -1);
				tmpNoBtnText = context.getString(resourceId);
			}
			
			String tmpLaterBtnText = attr.getAttributeValue(namespace, "laterBtnText");
			if (tmpLaterBtnText != null && tmpLaterBtnText.startsWith("@")){
				int resourceId = attr.getAttributeResourceValue(namespace, "laterBtnText", -1);
				tmpLaterBtnText = context.getString(resourceId);
			}
			
			// Keeps the field default of 20 when the attribute is missing.
			displayThreshold = attr.getAttributeIntValue(namespace, "displayThreshold", displayThreshold);
			
			//update times of launching app
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// The count is incremented and written back before the comparison, so a stored 19
			// becomes 20 and the prompt is built during this same inflation.
			int timesUsed = preferences.getInt(APP_USED_TIMES, 0);
			timesUsed += 1;
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			preferencesEditor.putInt(APP_USED_TIMES, timesUsed);
			// commit writes to storage before returning, so the next inflation reads the updated
			// count.
			preferencesEditor.commit();
			
			// The no button does not reset the counter, so once the count passes the threshold
			// this equality test keeps the prompt hidden. Only the later button's reset to 0
			// brings it back, 20 inflations later with the default.
			if (timesUsed == displayThreshold || testMode){
				setVisibility(View.VISIBLE);
				
				if (tmpTitleFormat != null){
					titleFormat = tmpTitleFormat;
				}
				
				if (tmpDescFormat != null){
					descFormat = tmpDescFormat;
				}
				
				if (tmpNoBtnText != null){
					noBtnText = tmpNoBtnText;
				}
				
				if (tmpLaterBtnText != null){
					laterBtnText = tmpLaterBtnText;
				}
				
				// Checked only on the showing path, so a missing appMarketUrl or appName makes
				// inflation throw only when the prompt would actually appear.
				if (appMarketUrl == null || appMarketUrl.length() == 0 || appName == null || appName.length() == 0){
					throw new Exception ("Must defined appMarketUrl and appName");
				}
				
				// The rate label always goes through String.format with appName, so a custom
				// rateBtnText without %s is shown unchanged.
				if (tmpRateBtnText != null){
					rateBtnText = String.format(tmpRateBtnText, appName);
				}
				else{
					rateBtnText = String.format(rateBtnText, appName);
				}
				
				String titleStr = String.format(titleFormat, appName);
				
				TextView tv = new TextView(context);
				tv.setText(titleStr);
				tv.setTextSize(20);
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.setMargins(10, 20, 10, 10);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				tv.setId(TITLE_ID);
				tv.setLayoutParams(params);
				addView(tv);

				{
					//Desc
					tv = new TextView(context);
					String descStr = String.format(descFormat, appName);
					params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.BELOW, TITLE_ID);
					params.setMargins(5, 0, 5, 5);
					tv.setLayoutParams(params);
					tv.setText(descStr);
					tv.setTextSize(16);
					tv.setId(DESC_ID);
					addView(tv);
				}
				
				//Rate button
				params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.BELOW, DESC_ID);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.setMargins(5, 0, 5, 5);
				Button btn = new Button(context);
				btn.setText(rateBtnText);
				btn.setLayoutParams(params);
				btn.setId(RATE_BUTTON_ID);
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try{
							// Hides the view and notifies the listener before launching the
							// market, so the callback runs even when no activity can open the URL.
							setVisibility(View.GONE);
							
							if (listener != null){
								listener.onRateButtonClicked(RateView.this);
							}
							
							Intent intent = new Intent(Intent.ACTION_VIEW);
				            intent.setData(Uri.parse(appMarketUrl));
				            context.startActivity(intent);
						}
						catch(ActivityNotFoundException e){
				            Toast toast = Toast.makeText(context, "Market is no installed", Toast.LENGTH_SHORT);
				            toast.show();
						}
						catch(Exception e){
							// Any other failure gets the same toast, plus a printed stack trace.
							Toast toast = Toast.makeText(context, "Market is no installed", Toast.LENGTH_SHORT);
				            toast.show();
				            
				            e.printStackTrace();
						}
					}
				});
				addView(btn);
				
				//No button
				params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.BELOW, RATE_BUTTON_ID);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.setMargins(5, 0, 5, 5);
				btn = new Button(context);
				btn.setText(noBtnText);
				btn.setId(NO_BUTTON_ID);
				btn.setLayoutParams(params);
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Leaves the counter past the threshold, so the equality check keeps the
						// prompt from reappearing.
						setVisibility(View.GONE);
						
						if (listener != null){
							listener.onNoButtonClicked(RateView.this);
						}
					}
				});
				addView(btn);
				
				//Remind me later button
				params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.BELOW, NO_BUTTON_ID);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.setMargins(5, 0, 5, 15);
				btn = new Button(context);
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//reset used times to 0
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
						// Zeroing restarts the countdown: the next inflation stores 1, and the
						// prompt returns when the count reaches displayThreshold again.
						editor.putInt(APP_USED_TIMES, 0);
						editor.commit();
						setVisibility(View.GONE);
						
						if (listener != null){
							listener.onLaterButtonClicked(RateView.this);
						}
					}
				});
				
				btn.setText(laterBtnText);
				btn.setLayoutParams(params);
				addView(btn);
				
			}
			else{
				setVisibility(View.GONE);
			}
			
		}
	}
	
	/**
	 * Replaces any earlier listener; with null the buttons only hide the view.
	 */
	public void setListener(final RateViewListener l){
		synchronized(this){
			this.listener = l;
		}
	}
}
