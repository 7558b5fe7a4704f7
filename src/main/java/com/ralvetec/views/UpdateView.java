/*
 * Shows an update notice whose body is a web page loaded from appUpdateUrl, with a download button
 * that opens the market URL and a close button. When inflated with attributes, the constructor
 * always builds the title, web view and button row but leaves the view hidden. showAndCount
 * decides visibility from a counter kept in the default shared preferences, so callers must invoke
 * it to show the notice. Links the user follows inside the page are handed to other apps through
 * ExternalLinkWebViewClient.
 */
package com.ralvetec.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvetec.utils.AsLibUtils;

import java.util.Locale;

public class UpdateView extends RelativeLayout{
	
	private static final String LOG_PREFIX = "as updateview";
	
	/**
	 * Preference key counting showAndCount calls since the notice was last shown.
	 */
	private static final String APP_LATER_REMIND_TIMES = "ralvetec_update_later_remind_times";

	/**
	 * Child ids used as anchors for the BELOW rules: title, then web view, then the button row.
	 */
	private static final int TITLE_ID = 1;
	private static final int WEBVIEW_ID = 2;
	private static final int ACC_BUTTON_ID = 3;
	private static final int NO_BUTTON_ID = 4;
	
	private String appName;
	private String appMarketUrl;
	
	private String titleFormat = "A new version of %s is out";
	private String noBtnText = "Close";
	private String accBtnText = "Update";
	
	/**
	 * Number of showAndCount calls per display cycle, read from the displayThreshold attribute
	 * with 5 as the default.
	 */
	private int displayInterval = 5;
	
	private UpdateViewListener listener;
	
	public static interface UpdateViewListener{
		//User clicks on download button
		public void onDownloadButtonClicked(UpdateView v);
		//User hits "remind me later"
		public void onLaterButtonClicked(UpdateView v);
	}
	
	public UpdateView(final Context context) throws Exception {
		this(context, null);
	}
	
	public UpdateView(final Context context, final AttributeSet attr) throws Exception{
		super(context, attr);
		// Starts hidden regardless of attributes; only showAndCount makes it visible.
		setVisibility(View.GONE);
		setFocusable(true);
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		setClickable(true);
		if (attr != null){
			String namespace = "http://schemas.android.com/apk/res/" + context.getPackageName();
			
			// Every string attribute goes through getString, so each may be literal text or a
			// resource reference, and each is null when absent.
			appMarketUrl = getString(namespace, context, attr, "appMarketUrl");
			appName = getString(namespace, context, attr, "appName");
			
			String tmpTitleFormat = getString(namespace, context, attr, "titleFormat");			
			String tmpNoBtnText = getString(namespace, context, attr, "noBtnText");			
			String tmpAccBtnText = getString(namespace, context, attr, "accBtnText");
			
			// The base read here is extended: a slash is added unless it already ends with one,
			// then come the three-letter language code such as eng for English, ?timestamp=, and
			// the string AsLibUtils formats from the %Y%m%d%H pattern.
			String appUpdateUrl = getString(namespace, context, attr, "appUpdateUrl");
			
			//construct appUpdateUrl with hourly timestamp
			appUpdateUrl = appUpdateUrl + (appUpdateUrl.endsWith("/") ? "" : "/")
						+ Locale.getDefault().getISO3Language()						
						+ "?timestamp="
						+ AsLibUtils.getFormattedTimeStr("%Y%m%d%H");
			
			Log.d(LOG_PREFIX, "url to get version updates: " + appUpdateUrl);
			
			// Attribute values replace the defaults only when present; of these, only titleFormat
			// is formatted with appName.
			if (tmpTitleFormat != null){
				titleFormat = tmpTitleFormat;
			}
			
			if (tmpNoBtnText != null){
				noBtnText = tmpNoBtnText;
			}
			
			if (tmpAccBtnText != null){
				accBtnText = tmpAccBtnText;
			}
			
			String titleStr = String.format(titleFormat, appName);
			
			//title
			TextView titleTV = new TextView(context);
			titleTV.setText(titleStr);
			titleTV.setTextSize(20);
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(10, 20, 10, 10);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			titleTV.setId(TITLE_ID);
			titleTV.setLayoutParams(params);
			addView(titleTV);
			
			//detect screen for web view
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int displayHeight = display.getHeight();
			int webViewHeight = 0;
			// Maps display height to web view height in pixels: up to 320 gives 160, 321 to 480
			// gives 280, and above 480 gives 480. For example, an 800-pixel-tall display gets a
			// 480-pixel web view.
			if(displayHeight <= 320){
		        webViewHeight = 160;
			}
			else if(displayHeight > 320 && displayHeight <=480){
		        webViewHeight = 280;
			}
			else if (displayHeight > 480){
		        webViewHeight = 480;
			}
			
			//web view
			WebView web = new WebView(context);			
			params = new LayoutParams(LayoutParams.FILL_PARENT, webViewHeight);
			params.addRule(RelativeLayout.BELOW, TITLE_ID);
			params.setMargins(5, 0, 5, 5);
			web.setLayoutParams(params);
			web.setId(WEBVIEW_ID);
			// Set before loading, so links the user follows inside the page are routed out of the
			// web view.
			web.setWebViewClient(new ExternalLinkWebViewClient());
			web.loadUrl(appUpdateUrl);
			web.getSettings().setJavaScriptEnabled(true);
	        addView(web);

	        //button layout
	        LinearLayout ll;
	        params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			ll = new LinearLayout(context);
			params.addRule(RelativeLayout.BELOW, WEBVIEW_ID);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			ll.setLayoutParams(params);
			ll.setOrientation(LinearLayout.HORIZONTAL);
	        
	        //button: download
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
			buttonParams.setMargins(5, 0, 5, 5);
			Button btn = new Button(context);
			btn.setText(accBtnText);
			btn.setLayoutParams(buttonParams);
			btn.setId(ACC_BUTTON_ID);
			btn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					String urlStr = appMarketUrl;
					// With no appMarketUrl the click does nothing at all.
					if (urlStr != null) {
						try{
						Intent intent = new Intent(Intent.ACTION_VIEW);
				        intent.setData(Uri.parse(urlStr));
				        context.startActivity(intent);
						// Hidden and reported only after startActivity returns; if launching
						// throws, the toast and log run and the notice stays visible.
						setVisibility(View.GONE);
			            
						if (listener != null){
							listener.onDownloadButtonClicked(UpdateView.this);
						}
						}
						catch(Exception e){
							Toast.makeText(context, "Market is not installed", Toast.LENGTH_SHORT).show();
							
				            Log.e(LOG_PREFIX, "Exception when launching " + urlStr + ": " + AsLibUtils.getStackTrace(e));
						}
					}
				}
			});
			ll.addView(btn);
			
			//button: remind me later
			buttonParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
			buttonParams.setMargins(5, 0, 5, 5);
			btn = new Button(context);
			btn.setText(noBtnText);
			btn.setId(NO_BUTTON_ID);
			btn.setLayoutParams(buttonParams);
			btn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Does not touch the counter; showAndCount alone decides when the notice
					// returns.
					setVisibility(View.GONE);
					if (listener != null){
						listener.onLaterButtonClicked(UpdateView.this);
					}
				}
			});
			
			ll.addView(btn);
	        
	        addView(ll);
	        
	        //set display interval
	        displayInterval = attr.getAttributeIntValue(namespace, "displayThreshold", displayInterval);
		}
	}
	
	/**
	 * Returns the literal attribute value, or the string resource it references when the value
	 * starts with @; returns null when the attribute is absent.
	 */
	private String getString(final String namespace, final Context context, final AttributeSet attr, final String propName){
		String resultStr = attr.getAttributeValue(namespace, propName);
		if (resultStr != null && resultStr.startsWith("@")){
			int resourceId = attr.getAttributeResourceValue(namespace, propName, -1);
			resultStr = context.getString(resourceId);
		}
		return resultStr;
	}
	
	public void setListener(final UpdateViewListener l){
		synchronized(this){
			this.listener = l;
		}
	}
	
	/**
	 * Trace with displayInterval 5: a stored 0 shows the notice and stores 1; stored 1 to 4 hide
	 * it and store 2 to 5; a stored 5 shows it, resets, and stores 1. After the first call, the
	 * notice therefore appears on every fifth call.
	 */
	public void showAndCount(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		int laterRemindTimes = preferences.getInt(APP_LATER_REMIND_TIMES, 0);
		int curCount = laterRemindTimes;
		//if need to show
		if (laterRemindTimes == 0 || laterRemindTimes >= displayInterval){
			//reset count
			setVisibility(View.VISIBLE);
			// Resetting before the increment below means a call that shows the notice always
			// stores 1.
			curCount = 0;
		}
		else{
			setVisibility(View.GONE);
		}
		
		curCount += 1;		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(APP_LATER_REMIND_TIMES, curCount);
		editor.commit();		
	}
	
	// Web view client
	private class ExternalLinkWebViewClient extends WebViewClient {
		/**
		 * Called for navigations the loaded page starts, not for the initial loadUrl. Each URL is
		 * opened by whatever app handles ACTION_VIEW, and returning true keeps the web view from
		 * loading it.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			getContext().startActivity(intent);
			return true; // then it is not handled by default action
		}
	}

}
