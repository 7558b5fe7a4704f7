/*
 * Shows a terms-of-use notice with agree and decline buttons, and stores the user's answer as a
 * boolean in the default shared preferences. The content is built only when the view is inflated
 * with attributes and the stored answer is not true, or when test mode is on; otherwise the view
 * is hidden. Both buttons write the answer, hide the view and report to the optional listener.
 * doesAgreeWithTOS lets other code read the same answer without creating the view.
 */
package com.ralvetec.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Method;

public class TosView extends RelativeLayout{
	/**
	 * Preference key holding the user's answer; when the key is absent, the user counts as not
	 * having agreed.
	 */
	private static final String TOS_AGREE = "ralvetec_app_tos_agree";

	/**
	 * Child ids used by the BELOW rules to stack the title, the scroll view holding the
	 * description, accept and decline.
	 */
	private static final int TITLE_ID = 1;
	private static final int DESC_ID = 2;
	private static final int ACC_BUTTON_ID = 3;
	private static final int NO_BUTTON_ID = 4;
	
	/**
	 * Defaults that attribute values replace when present; only titleFormat and descFormat are
	 * passed through String.format with appName.
	 */
	private String titleFormat = "Legal Disclaimer";
	private String descFormat = "Please use %s responsibly. Foobar Labs does not take any responsibility for your lost of fortune, the outrage/happiness/sadness of people you fake-calling and anything else. Usage of this application is solely on your responsibility. If it leads you to un-expected, embarrassing situations, well, it's your (fake) call. Of course, we're happy to learn how you use this app.";
	private String noBtnText = "Decline";
	private String accBtnText = "Agree";
	
	private String appName;
	private TosViewListener listener;
	
	/**
	 * Forces the notice to show even after the user has agreed.
	 */
	private boolean testMode = false;
	
	public static interface TosViewListener{
		//User clicks on accept button
		public void onAccButtonClicked(TosView v);
		//User clicks on no button
		public void onNoButtonClicked(TosView v);
	}
	
	/**
	 * Without attributes nothing is built and the stored answer is not consulted.
	 */
	public TosView(final Context context) throws Exception {
		this(context, null);
	}
	
	public TosView(final Context context, final AttributeSet attr) throws Exception{
		super (context, attr);
		setFocusable(true);
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		setClickable(true);
		
		if (attr != null){
			// Attributes are read under a namespace built from the app's own package name, so the
			// layout must declare its prefix with this URI.
			String namespace = "http://schemas.android.com/apk/res/" + context.getPackageName();
			testMode = attr.getAttributeBooleanValue(namespace, "testMode", false);
			
			appName = attr.getAttributeValue(namespace, "appName");
			// A value starting with @ is a resource reference and is resolved to its string; the
			// blocks below repeat this for each text attribute.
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
			
			String tmpNoBtnText = attr.getAttributeValue(namespace, "noBtnText");
			if (tmpNoBtnText != null && tmpNoBtnText.startsWith("@")){
				int resourceId = attr.getAttributeResourceValue(namespace, "noBtnText", -1);
				tmpNoBtnText = context.getString(resourceId);
			}
			
			String tmpAccBtnText = attr.getAttributeValue(namespace, "accBtnText");
			if (tmpAccBtnText != null && tmpAccBtnText.startsWith("@")){
				int resourceId = attr.getAttributeResourceValue(namespace, "accBtnText", -1);
				tmpAccBtnText = context.getString(resourceId);
			}
			
			//check TOS
			// Final so the anonymous click handlers can write the answer.
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// Declining stores false, which still fails this test, so a declined notice is shown
			// again at the next inflation; only agreeing hides it for good.
			if (!doesAgreeWithTOS(preferences) || testMode){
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
				
				if (tmpAccBtnText != null){
					accBtnText = tmpAccBtnText;
				}
				
				// appName is not required here; if the attribute is absent, %s is filled with the
				// text null.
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

				//detect screen size
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				
				// Compares the default display's height in pixels. At 320 or less the description
				// goes in a 120-pixel-tall scroll area so the buttons stay reachable; otherwise
				// the scroll view grows with its text.
				boolean isSmallScreen = display.getHeight() <= 320;

				{
					ScrollView scrollView = new ScrollView(context);
					scrollView.setScrollContainer(true);
					scrollView.setFocusable(true);
					params = new LayoutParams(LayoutParams.FILL_PARENT, (isSmallScreen ? 120 : LayoutParams.WRAP_CONTENT));
					params.addRule(RelativeLayout.BELOW, TITLE_ID);
					params.setMargins(5, 0, 5, 5);
					// looked up reflectively since the method may be missing on older platforms
					try{
						Class<ScrollView> cls = ScrollView.class;
						Method m = cls.getMethod("setScrollbarFadingEnabled", boolean.class);
						// Any failure, including a missing method, is ignored and the scrollbar
						// keeps its default fading behaviour.
						m.invoke(scrollView, false);
					}
					catch(Throwable t){
					}
					scrollView.setLayoutParams(params);
					// Giving the scroll view DESC_ID makes it the anchor for the accept button's
					// BELOW rule.
					scrollView.setId(DESC_ID);
					//Description inside the scroll view
					tv = new TextView(context);
					String descStr = String.format(descFormat, appName);
					tv.setText(descStr);
					tv.setTextSize(16);					
					scrollView.addView(tv);					
					addView(scrollView);
				}
				
				//acc button
				params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.BELOW, DESC_ID);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.setMargins(5, 0, 5, 5);
				Button btn = new Button(context);
				btn.setText(accBtnText);
				btn.setLayoutParams(params);
				btn.setId(ACC_BUTTON_ID);
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Committed before hiding, so doesAgreeWithTOS returns true from here on
						// and later inflations skip the notice unless testMode is set.
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean(TOS_AGREE, true);
						editor.commit();
						setVisibility(View.GONE);
						
						if (listener != null){
							listener.onAccButtonClicked(TosView.this);
						}
					}
				});
				addView(btn);
				
				//Decline button
				params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.BELOW, ACC_BUTTON_ID);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.setMargins(5, 0, 5, 5);
				btn = new Button(context);
				btn.setText(noBtnText);
				btn.setId(NO_BUTTON_ID);
				btn.setLayoutParams(params);
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Storing false keeps the notice due at the next inflation; the view is
						// only hidden for now.
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean(TOS_AGREE, false);
						editor.commit();
						setVisibility(View.GONE);
						
						if (listener != null){
							listener.onNoButtonClicked(TosView.this);
						}						
					}
				});
				addView(btn);
			}
			else{
				setVisibility(View.GONE);
			}
			
		}
	}
	
	/**
	 * Returns false when no answer has been written yet.
	 */
	public static boolean doesAgreeWithTOS(final SharedPreferences preferences){
		return preferences.getBoolean(TOS_AGREE, false);
	}
	
	/**
	 * Replaces any earlier listener; click handlers read it at click time, and null means the
	 * buttons only store the answer and hide the view.
	 */
	public void setListener(final TosViewListener l){
		synchronized(this){
			this.listener = l;
		}
	}
	
}
