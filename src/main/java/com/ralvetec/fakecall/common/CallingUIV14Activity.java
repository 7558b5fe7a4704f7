/*
 * Runs an incoming-call screen on which the user drags a handle onto one of three targets to hang
 * up, reply by message or answer; a separate end button also hangs up. init_calling_assets sets
 * the layout and then wires the views, and the handle's touch listener is attached last. While the
 * handle is dragged, the listener records a target in mActionChosen, and it acts on that choice
 * when the finger lifts. Ending the call hides the controls, stops ringing and closes the screen
 * after a short delay. start_tick starts a clock that m_handler drives.
 */
package com.ralvetec.fakecall.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvetec.fakecall.pro.R;
import com.ralvetec.fakecall.utils.MyR;

public class CallingUIV14Activity extends CallingUIActivityUnderEclair{
	private static final int ACTION_END = 0;
	private static final int ACTION_SMS = 1;
	private static final int ACTION_ON  = 2;
	
	/**
	 * -1 means no target is reached. It is reset on every move, so only the last move before
	 * release decides the action. Cancelling the message dialog also resets it.
	 */
	private int mActionChosen = -1;
	
	ImageView mInCallTouchHandlerBg;
	ImageView mInCallTouchHandler;
	
	private ImageView mCallEndImage;
	private ImageView mCallOnImage;
	private ImageView mCallSmsImage;
	
    protected int mCurX;
    protected int mCurY;
    protected int handler_loc_x;
    protected int handler_last_motion_x;
	
	private View.OnTouchListener mHandlerOnTouchListener = new View.OnTouchListener() {
		
		// Raw screen coordinates of the previous event. dx and dy are computed before the switch,
		// so on ACTION_DOWN they are stale but unused.
		int lastX, lastY;
		
		// Replaces the layout params with centred gravity. This snaps the handle back to the
		// middle and discards the offset applied by v.layout during moves.
		private void handlerCentered() {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
	        		FrameLayout.LayoutParams.WRAP_CONTENT,
	        		FrameLayout.LayoutParams.WRAP_CONTENT);
	        
	        lp.gravity = Gravity.CENTER;
	        mInCallTouchHandler.setLayoutParams(lp);
	        mInCallTouchHandler.postInvalidate();
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
            // The offset is measured from the previous event, not from the first touch. For
            // example, with lastX 100 and rawX 112, dx is 12, so a view whose left edge is 40
            // moves to 52.
            int dx =(int) event.getRawX() - lastX;
            int dy =(int) event.getRawY() - lastY;
			
			switch (event.getAction())
            {
	            case MotionEvent.ACTION_DOWN:
	            	lastX = (int) event.getRawX();
	            	lastY = (int) event.getRawY();
	            	mInCallTouchHandler.setBackgroundResource(R.drawable.ic_in_call_touch_handle_pressed);
	            	
	            	mCallEndImage.setVisibility(View.VISIBLE);
	    			mCallOnImage.setVisibility(View.VISIBLE);
	    			mCallSmsImage.setVisibility(View.VISIBLE);
	            	break;
	            case MotionEvent.ACTION_MOVE:
		            int left = v.getLeft() + dx;
		            int top = v.getTop() + dy;
		            int right = v.getRight() + dx;
		            int bottom = v.getBottom() + dy;
		            
		            int[] location = {0,0};
		            int[] target_loc = {0, 0};
		            mActionChosen = -1;
		            
		            // pick the action whose target the handle has been dragged past
		            mInCallTouchHandler.getLocationInWindow(location);

		            // A target matches when the handle's top-left corner is above and to the left
		            // of the target's top-left corner. The checks run end, then message, then
		            // answer, and each later match overwrites an earlier one.
		            mCallEndImage.getLocationInWindow(target_loc);
		            if(location[0] < target_loc[0] && location[1] < target_loc[1]) {
		            	mActionChosen = ACTION_END;
		            }
		            
		            mCallSmsImage.getLocationInWindow(target_loc);
		            if(location[0] < target_loc[0] && location[1] < target_loc[1]) {
		            	mActionChosen = ACTION_SMS;
		            }
		            
		            mCallOnImage.getLocationInWindow(target_loc);
		            // Answering also needs the handle's right edge past the target's right edge.
		            // For example, a handle at x 10 with width 100 ends at 110; a target at x 50
		            // with width 40 ends at 90, and 110 > 90 passes.
		            if(location[0] < target_loc[0] && location[1] < target_loc[1] 
		                       && location[0] + mInCallTouchHandler.getWidth() > target_loc[0] + mCallOnImage.getWidth()) {
		            	mActionChosen = ACTION_ON;
		            }

		            // Moves the view directly without touching its layout params; handlerCentered
		            // later resets the position through the params.
		            v.layout(left, top, right, bottom);
		            lastX = (int) event.getRawX();
	            	lastY = (int) event.getRawY();
		            v.postInvalidate();
		            break;
	            case MotionEvent.ACTION_UP:
	            	mInCallTouchHandler.setBackgroundResource(R.drawable.ic_in_call_touch_handle_normal);
	            	mCallEndImage.setVisibility(View.INVISIBLE);
	    			mCallOnImage.setVisibility(View.INVISIBLE);
	    			mCallSmsImage.setVisibility(View.INVISIBLE);
	    			
	    			switch(mActionChosen) {
	    			case ACTION_END:
	    				// Detaching the listener stops further drags from triggering during the
	    				// 500 ms before the activity finishes.
	    				mInCallTouchHandler.setOnTouchListener(null);
	    				end_the_call();
	    				return true;
	    			case ACTION_SMS:
	    				// The handle is hidden and re-centred now so that, if the dialog is
	    				// cancelled, it reappears in the middle.
	    				hideOrShowInCallHandler(View.GONE);
	    				handlerCentered();
	    				showSmsOptions();
                        return true;
        			case ACTION_ON:
        				hideOrShowInCallHandler(View.GONE);
        				findViewById(R.id.calling_action_panel).setVisibility(View.GONE);
        				findViewById(R.id.clock_text).setVisibility(View.VISIBLE);
        				findViewById(R.id.calling_title).setVisibility(View.INVISIBLE);
        				
        				start_the_fake_call();
                        return true;
    			    // Released without reaching any target: the handle just snaps back.
    			    default:
    			    	handlerCentered();
                        return true;
	    			}
            }
            return true;
		}
	};
	
	private void hideOrShowInCallHandler(int visibility) {
		mInCallTouchHandler.setVisibility(visibility);
		mInCallTouchHandlerBg.setVisibility(visibility);
		mCallOnImage.setVisibility(visibility);
		mCallEndImage.setVisibility(visibility);
		mCallSmsImage.setVisibility(visibility);
	}
	
	
	private void init_view_v14() {
		mInCallTouchHandlerBg = (ImageView) 
	          findViewById(R.id.call_touch_bg);
        mInCallTouchHandler = (ImageView) 
	          findViewById(R.id.call_touch_handler);
        
        // Starts the background animation before each draw; returning true lets the draw proceed.
        // The cast requires the image's drawable to be an AnimationDrawable.
        mInCallTouchHandlerBg.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        final AnimationDrawable anim =
                                (AnimationDrawable) mInCallTouchHandlerBg
                                        .getDrawable();
                        anim.start();
                        return true;
                    }
                });
        
        findViewById(R.id.end_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				end_the_call();
			}
		});
		
		mCallEndImage = (ImageView) findViewById(R.id.call_touch_end);
		mCallOnImage = (ImageView) findViewById(R.id.call_touch_up);
		mCallSmsImage = (ImageView) findViewById(R.id.call_touch_sms);
		
		// Attached after the three target images are looked up, because ACTION_DOWN shows them.
		mInCallTouchHandler.setOnTouchListener(mHandlerOnTouchListener);
	}
	
    private void showSmsOptions() {
		String items [] = getResources().getStringArray(MyR.array.hang_off_sms);
		AlertDialog.Builder sms_chooser = new AlertDialog.Builder(this);
		
		sms_chooser.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String warn_info = null;
				
				switch (which)
				{
				// The first four items only show a toast that names the caller's number. Item 4
				// opens the messaging app addressed to the caller. Every choice then ends the
				// call.
				case 0:
				case 1:
				case 2:
				case 3:
					String format = getResources().getString(R.string.message_sent);
					warn_info = String.format(format, caller_number);
					Toast.makeText(getApplicationContext(), warn_info, Toast.LENGTH_SHORT).show();
					break;

				case 4:
					Uri smsToUri = Uri.parse("smsto:" + caller_number);
					Intent callsmsIntent = new Intent(Intent.ACTION_VIEW, smsToUri);
					callsmsIntent.setType("vnd.android-dir/mms-sms");
					// setType drops the smsto: data, so the recipient goes in the address extra.
					callsmsIntent.putExtra("address", caller_number);
					startActivity(callsmsIntent);
					break;
				}
				end_the_call();
			}
		});
		
		sms_chooser.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Restores only the handle and its background; the targets appear again on the
				// next ACTION_DOWN. The listener is reattached because this path does not end the
				// call.
				mInCallTouchHandler.setVisibility(View.VISIBLE);
				mInCallTouchHandlerBg.setVisibility(View.VISIBLE);
				
				mInCallTouchHandler.setOnTouchListener(mHandlerOnTouchListener);
				mActionChosen = -1;
			}
		});
		
		AlertDialog dialog = sms_chooser.create();
		dialog.show();
    }
	
	@Override
	protected void caller_info() {
		caller_name_text.setText(caller_name);
		
		// Formats the number in place, so the toast and message address later use the formatted
		// form.
		caller_number = PhoneNumberUtils.formatNumber(caller_number);
		
		String phone_info = caller_number;
        // When a label exists, it follows the number after a single space on the same line.
        if (call_label != null)
        {
        	phone_info = new StringBuilder(caller_number).append(" ").append(call_label).toString();
        } 
        caller_number_text.setText(phone_info);
	}
	
    @Override
    protected void end_the_call() {
    	// Recolours the clock and shows the ended title before the controls are hidden.
    	clock_text.setTextColor(getResources().getColor(R.color.fake));
    	findViewById(R.id.calling_title).setVisibility(View.VISIBLE);
    	((TextView)findViewById(R.id.calling_title)).setText(R.string.call_ended);
    	hideOrShowInCallHandler(View.GONE);
    	
    	stop_ringtone_vibrate();
    	// The 500 ms delay keeps the ended state visible briefly before finish() closes the
    	// screen.
    	m_handler.postDelayed(new Runnable() {
    		
    		@Override
    		public void run() {
    			finish();
    		}
    	}, 500);
    }
    
    @Override
    protected void init_calling_assets() {
		// The layout must be set first, because both init methods look up views in it.
		setContentView(R.layout.calling_for_v14);
		
		init_view_assets();
        init_view_v14();
        
        init_hardware();
    }
    
    @Override
    protected void start_tick() {
    	clock_text.setVisibility(View.VISIBLE);
        stop_ringtone_vibrate();
        
		m_start_time = System.currentTimeMillis();
	    
		// Removing pending updates first keeps a repeated call from running two timer loops; the
		// first update comes after 100 ms.
		m_handler.removeCallbacks(mUpdateTimeTask);
		m_handler.postDelayed(mUpdateTimeTask, 100);
		
		is_fake_on = true;
    }
}
