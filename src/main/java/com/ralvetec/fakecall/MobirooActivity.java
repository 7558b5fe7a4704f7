/*
 * Gatekeeper screen that makes sure a downloaded code package is present and matches its stored
 * hash, loads one class from it with DexClassLoader, and shows that class's splash views before
 * starting FakeCall. onCreate either loads the stored file at once or, when verification fails or
 * a week has passed, shows a progress dialog whose preparation starts ProgressThread. That thread
 * downloads into the files directory and reports back through handler, which then loads the
 * library or shows an error screen. The loaded class is kept in a static field, so the static
 * banner, open and close hooks act only after loadLib has succeeded and do nothing before.
 */
package com.ralvetec.fakecall;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Downloads the library package, stores it locally, verifies it against a stored hash
 * and shows the library's splash screen before launching the main activity.
 */
	
public class MobirooActivity extends Activity {
	
	/**
	 * Activity started when the second splash view is clicked and no task of this package already
	 * holds other activities.
	 */
	private static final Class<FakeCall> MAIN_ACTIVITY = FakeCall.class;

	//----------------------
	private static final String LOG_TAG = "MobirooActivity";
	//errors
	private final String ERROR_NoConnection = "Could not connect to remote location, please check your connection and try again later.";
	/**
	 * Visible text both for failing to save a download and for failing to load or call into the
	 * stored file.
	 */
	private final String ERROR_FileWriteError = "Could not save required data to device.";
	/**
	 * Set by ProgressThread just before it posts an error code and read by handler on the UI
	 * thread, which adds it to the mailed details.
	 */
	private String error_msg = "";
	//
	private final String LIB_PACKAGE = "com.mobiroo.Mobiroo";
	/**
	 * Serves as the preferences file name and as the key of the stored hash; with "Time" appended
	 * it keys the time the file was stored.
	 */
	private final String LIB_PREFTAG = "MobiLibHash";
	private final String LIB_NAME = "MobirooLibraries.apk";
	private final String LIB_URL = "https://mobile.library.example/appLibrary.aspx?";
	/**
	 * One week in milliseconds: 1000 x 60 x 60 x 24 x 7 = 604,800,000.
	 */
	private final long LIB_CHECK_PERIOD = (long)1000l*60*60*24*7; //7 Days
	//
	private static final int LIBRARY_CONNECTION = 0;
	/**
	 * Result codes carried in Message.arg1 from ProgressThread to handler, which also passes them
	 * to setProgress.
	 */
	private static final int LIBRARY_WRITEERROR = 1;
	private static final int LIBRARY_COMPLETE = 2;
	//
	private boolean launchingApp;
	private MobirooActivity instance;
	/**
	 * Static so it outlives this activity and is reachable from getBanner, MobirooOnOpen and
	 * MobirooOnClose; it stays null until loadLib succeeds.
	 */
	private static Class LIB_CLASS = null;
	static private final int PROGRESS_DIALOG = 0;
	/**
	 * True only when a valid stored file exists but is over a week old, so a failed connection
	 * falls back to that file instead of the error screen.
	 */
	private boolean periodicCheck;
	private ProgressDialog progressDialog;
	private ProgressThread progressThread;
	//types
	private static final byte BANNER_TYPE = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// launchingApp stays false until the splash button is clicked; while it is false, leaving
		// or destroying this screen runs the close hook.
		launchingApp = false;
		instance = this;
		//Create View
		/********************************************************************************************************************/
		LinearLayout loading_root = new LinearLayout(instance);
		loading_root.setOrientation(LinearLayout.VERTICAL);
		loading_root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		loading_root.setBackgroundColor(0xFFFFFFFF);
		Button exit = new Button(instance);
		exit.setText("Exit");
		exit.setGravity(Gravity.CENTER);
		exit.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// This first Exit reports a cancelled result to the caller; the Exit buttons built
				// later only finish.
				instance.setResult(Activity.RESULT_CANCELED);
				instance.finish();
			}			
		});
		loading_root.addView(exit);
		setContentView(loading_root);
		//Verify library store locally
		/********************************************************************************************************************/
		if(verifyLibrary()) {
			long diff = System.currentTimeMillis();
			// With no stored time the default is now, so the difference is about zero and no
			// periodic check runs.
			long last = this.getSharedPreferences(LIB_PREFTAG, Context.MODE_PRIVATE).getLong(LIB_PREFTAG + "Time", System.currentTimeMillis());
			Log.e(LOG_TAG,"TimeDifference = " + (diff - last));
			//Check if time since last verification exceeds period
			/********************************************************************************************************************/
			if((diff - last) > LIB_CHECK_PERIOD) {
				Log.e(LOG_TAG,"Doing periodic check");
				periodicCheck = true;
				getOnlineLib();
			} else {
				Log.w(LOG_TAG,"All checks passed sucessfully");
				loadLib();
			}
		} else {
			Log.w(LOG_TAG,"Verification Failed, Forced Download");
			getOnlineLib();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Skipped once the main activity is being launched, so moving on to it is not reported as
		// leaving.
		if(!launchingApp) MobirooOnClose(this);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back here after the splash started the main activity, this screen closes itself;
		// otherwise the open hook runs again.
		if(launchingApp) {
			finish();
		} else {
			MobirooOnOpen(this);
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if(!launchingApp) MobirooOnClose(this);
	}
	
	/***
	 * Loads the library class from the stored file and displays its splash views.  The second
	 * splash view, when clicked, starts the main activity or returns to it.
	 */
	private void loadLib() {
		//getClass Loader
		DexClassLoader Libloader = null;
		try{
			// Optimized output goes into the files directory, and the system class loader is the
			// parent, so this app's own classes are not visible to the loaded package.
			Libloader = new DexClassLoader((instance.getFilesDir().toString()+ "/" + LIB_NAME),
										  instance.getFilesDir().toString(), null, ClassLoader.getSystemClassLoader());
			LIB_CLASS = Libloader.loadClass( LIB_PACKAGE );
		} catch (Exception e) {
			Log.e(LOG_TAG,"Error reading MobirooLibraries File");
			String errorTxt = e.getMessage();
			// Any load failure, including a missing or unreadable file, shows the error screen
			// with the exception message as the detail.
			onLibraryFailure(ERROR_FileWriteError,errorTxt);
			return;
		}
		View[] res = null;
		try{
			// The class must offer a static getMobirooSplash(Context) returning a view array;
			// index 0 becomes the content and index 1 must be a Button.
			Method m = LIB_CLASS.getMethod("getMobirooSplash", Context.class);
			res = (View[]) m.invoke(null, this);
		} catch (Exception e) {
			Log.e(LOG_TAG,"Error Reading MobirooLibraries");
			onLibraryFailure(ERROR_FileWriteError,e.getMessage());
			return;
		}
		((Button)res[1]).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				instance.setResult(Activity.RESULT_OK);
				launchingApp = true;
				//bring app to front or start anew
				if(needStartApp()){
					Intent i = new Intent(instance, MAIN_ACTIVITY);
					instance.startActivity(i);
				} else {
					// Finishing uncovers the main activity already on this task's stack.
					instance.finish();
				}
			}
		});
		//add content
		setContentView((View)res[0]);
		// The open hook runs only once the splash is displayed.
		MobirooOnOpen(this);
	}
	
	/*
	 * MD5 Hash creation routine
	 * Used to verify files are same for updating.
	 */
	static private final String md5(byte[] in) {
	    MessageDigest digest;
	    try {
	        digest = MessageDigest.getInstance("MD5");
	        digest.update(in);
	        byte[] hash = digest.digest();
	        int len = hash.length;
	        // A capacity of twice the digest length, 32 for MD5, fits two hex digits per byte.
	        StringBuilder sb = new StringBuilder(len << 1);
	        for (int i = 0; i < len; i++) {
	        	// Masking with 0xFF maps the signed byte to 0 to 255, and short results are
	        	// padded: byte 0x0A gives "a", then "0a", so 16 digest bytes give 32 characters.
	        	String s = Integer.toHexString(hash[i] & 0xFF);
	        	while(s.length()<2)s="0"+s;
	        	sb.append(s);
	        }
	        return sb.toString();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    // Reached only when MD5 is unavailable, in which case callers compare against an empty
	    // string.
	    return "";
	}
	
	private boolean needStartApp() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Scans up to 1024 running tasks for the first one whose base activity belongs to this
		// package.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1024);
		if (!taskInfo.isEmpty()) {
			String pack = getPackageName();
			int len = taskInfo.size();
			for(int i = 0; i < len; ++i) {
				ActivityManager.RunningTaskInfo task = taskInfo.get(i);
				if(pack.equals(task.baseActivity.getPackageName())) {
					// If that task holds only this screen, the main activity must be started; with
					// more activities it already exists below, and finishing is enough.
					return task.numActivities==1;
				}
			}
		}
		// No matching task, or an empty list, also means the main activity must be started.
		return true;
	}
	
	private void onLibraryFailure(String visibleResponse,final String privateResponse) {
		// The private detail goes only into the mailed text; the screen shows only the visible
		// message.
		final String fullDisplay = visibleResponse + "\n" + privateResponse;
		//Build display
		LinearLayout error_root = new LinearLayout(instance);
		error_root.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
		error_root.setVerticalGravity(Gravity.TOP);
		error_root.setOrientation(LinearLayout.VERTICAL);
		//Set Title
		TextView Title = new TextView(instance);
		Title.setText("Initialization Error");
		Title.setTextScaleX((float)1.25);
		Title.setGravity(Gravity.CENTER_HORIZONTAL);
		Title.setPadding(10, 20, 10, 10);
		//Write Response
		TextView response = new TextView(instance);
		response.setGravity(Gravity.CENTER_HORIZONTAL);
		response.setText(visibleResponse);
		response.setPadding(10, 10, 10, 40);
		//Button Creation and Setup
		//--Send Button
		Button br = new Button(instance);
		br.setText(" Send Error Details ");
		br.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Measuring with unspecified size gives the send button its natural width, which the Exit
		// button then copies so both buttons match.
		br.measure(0, 0);
		//--Exit Button
		Button bl = new Button(instance);
		bl.setText("Exit");
		bl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		bl.setWidth(br.getMeasuredWidth());
		bl.setOnClickListener(new OnClickListener() { //Exit Button listener
			@Override
			public void onClick(View v) {
				instance.finish();
			}
		});
		br.setOnClickListener(new OnClickListener() { //Attach send data listener
			@Override
			public void onClick(View v) {
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("plain/text");
				i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"errors@library.example"} );
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Initialization Error");
				i.putExtra(android.content.Intent.EXTRA_TEXT, fullDisplay);
				// A chooser lets the user pick which app sends the details.
				instance.startActivity(Intent.createChooser(i, "Send error details..."));
			}
		});
		//Stitch views together and set as content view
		error_root.addView(Title);
		error_root.addView(response);
		error_root.addView(br);
		error_root.addView(bl);
		setContentView(error_root);
	}
	
	private boolean verifyLibrary() {
		boolean result = false;
		File lib = new File(instance.getFilesDir().toString() + "/" + LIB_NAME);
		if(lib.exists()) {
			SharedPreferences hashPreferences = getSharedPreferences(LIB_PREFTAG, Context.MODE_PRIVATE);
			String compHash = hashPreferences.getString(LIB_PREFTAG, "None");
			if(compHash!="None") {
				try {
					FileInputStream is = new FileInputStream(lib);
					byte[] data = new byte[is.available()];
					is.read(data);
					is.close();
					//The stored hash was made with the first byte replaced by the low byte of the store time
					long l = hashPreferences.getLong(LIB_PREFTAG+"Time", System.currentTimeMillis());
					// Example: a store time whose low byte is 0x3C makes the first byte 0x3C
					// before hashing; the file on disk is left as it is.
					data[0] = (byte) (l & 0xFF);
					String newHash = md5(data);
					if(newHash.compareTo(compHash)==0) {
						result = true;
					}
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
			}
		}
		// The result stays false when the file is missing, no hash was stored, reading fails or
		// the hashes differ.
		return result;
	}
	
	/**
	 * Returns the placeholder itself when no library is loaded or the call fails; otherwise the
	 * placeholder is first stretched to fill with weight 1 and passed to getMobirooBanner with
	 * type 2.
	 */
	public static View getBanner(Activity host, View placeHolder) {
		View res = placeHolder;
		if(LIB_CLASS != null){
			placeHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
			try{
				Method m = LIB_CLASS.getMethod("getMobirooBanner", Context.class, View.class, int.class);
				res = (View) m.invoke(null, host, placeHolder, BANNER_TYPE);
			} catch (Exception e) {
				Log.e(LOG_TAG,"Error reading MobirooLibraries");
				e.printStackTrace();
			}
		}
		return res;
	}
	
	/**
	 * Calls the library's static open hook with the host; before loadLib has set LIB_CLASS it does
	 * nothing, and errors are only logged.
	 */
	public static void MobirooOnOpen(Activity host) {
		if(LIB_CLASS != null){
	    	Log.d(LOG_TAG,"Starting application...");
			try {
				Method m = LIB_CLASS.getMethod("MobirooOnOpen",Context.class);
				m.invoke(null, host);
			} catch (Exception e) {
				Log.e(LOG_TAG,"Error reading MobirooLibraries");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Counterpart of MobirooOnOpen for the close hook, with the same null check and logging.
	 */
	public static void MobirooOnClose(Activity host) {
		if(LIB_CLASS!=null) {
	    	Log.d(LOG_TAG,"Leaving application...");
			try {
				Method m = LIB_CLASS.getMethod("MobirooOnClose",Context.class);
				m.invoke(null, host);
			} catch (Exception e) {
				Log.e(LOG_TAG,"Error reading MobirooLibraries");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Shows a blank screen with an Exit button, then the progress dialog; the download itself
	 * starts in onPrepareDialog, which runs each time the dialog is shown.
	 */
	private void getOnlineLib() {
		LinearLayout loading_root = new LinearLayout(instance);
		loading_root.setOrientation(LinearLayout.VERTICAL);
		loading_root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		loading_root.setBackgroundColor(0xFFFFFFFF);
		Button exit = new Button(instance);
		exit.setText("Exit");
		exit.setGravity(Gravity.CENTER);
		exit.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				instance.finish();
			}			
		});
		loading_root.addView(exit);
		setContentView(loading_root);
		showDialog(PROGRESS_DIALOG);
	}
	
	/**
	 * Runs the download off the UI thread and reports its outcome as a single result code through
	 * the handler it was given.
	 */
	private class ProgressThread extends Thread{
		Handler mHandler;
		ProgressThread(Handler h) {
			mHandler = h;
		}
		
		@Override
		public void run() {
			HttpURLConnection connection = null;
			// One message is obtained up front and sent on whichever path ends the run.
			Message msg = mHandler.obtainMessage();
			byte[] data = null;
			File lib = new File(instance.getFilesDir().toString() + "/" + LIB_NAME);
			//Build request URL
			StringBuilder sb = new StringBuilder(LIB_URL);
		    try {
		    	//Write MD5 Hash of current version
				sb.append("md5=");
				// The request carries the hash of the current file, or 0 when none exists, plus
				// the package name; the answer begins with a four-character header.
				if(lib.exists()) {
					FileInputStream is = new FileInputStream(lib);
					byte[] list = new byte[is.available()];
					is.read(list);
					is.close();
					sb.append(md5(list));
				} else {
					sb.append(0);
				}
				//Write package name 
				sb.append("&p=").append(instance.getPackageName());
				//Execute Request
				URL url = new URL(sb.toString());
				connection = (HttpURLConnection) url.openConnection();
				InputStream is = connection.getInputStream();
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] header = new byte[4];
		        //Read header, then copy binary data to byte array buffer
				int read = is.read(header, 0, 4);
				String headStr = new String(header);
				// Header "0001" means the rest of the stream is the new file, copied in 2 KB
				// chunks into memory.
				if(headStr.compareTo("0001")==0) {//Data Available
					Log.e(LOG_TAG,"Writing to file");
					read = 0;
					int buffersize = 1024 * 2;
			        byte[] buf = new byte[buffersize];
		            while ((read = is.read(buf, 0, buf.length)) != -1) {
		                buffer.write(buf, 0, read);
		            }
		            buffer.flush();
		            data = buffer.toByteArray();
			        is.close();
			        buffer.close();
				}
				// Header "0002" means the stored file is current, so completion is reported and
				// nothing is written.
				if(headStr.compareTo("0002")==0) {//Data Not Available version OK
					msg.arg1 = LIBRARY_COMPLETE;
					mHandler.sendMessage(msg);
					return;
				}
				//Any other answer, such as an error page, is no library: the stored one stays
				if(data == null) throw new IOException("Unexpected answer " + headStr);
		    } catch (Exception e) {
		    	e.printStackTrace();
				error_msg = e.getMessage();
		    	msg.arg1 = LIBRARY_CONNECTION;
				mHandler.sendMessage(msg);
				return;
			} finally {
				connection.disconnect();
			}
		    //Write and store downloaded file
    		try {
    			// The existing file is replaced only after a whole download has arrived.
    			if(lib.exists()) lib.delete();
			    lib.createNewFile();
			    FileOutputStream os = new FileOutputStream(lib);
			    os.write(data);
			    os.flush();
			    os.close();
			    //Generate Md5 of binary file for future use and store in preferences
			    long hTime = System.currentTimeMillis();
			    // The file is written before its first byte is overwritten, so the copy on disk is
			    // intact and only the hash input carries the low byte of hTime; verifyLibrary
			    // repeats that substitution using the stored time.
			    data[0] = (byte) (hTime & 0xFF);
			    String md5 = md5(data);
			    SharedPreferences hashPreferences = getSharedPreferences(LIB_PREFTAG, Context.MODE_PRIVATE);
			    // Hash and time are stored under separate keys, and verifyLibrary needs both to
			    // match the file.
			    hashPreferences.edit().putString(LIB_PREFTAG, md5).commit();
			    hashPreferences.edit().putLong(LIB_PREFTAG+"Time", hTime).commit();
			} catch (Exception e) {
				error_msg = e.getMessage();
				msg.arg1 = LIBRARY_WRITEERROR;
				mHandler.sendMessage(msg);
				e.printStackTrace();
				return;
			}
			//Data Available and written, version updated; send Message to UI
			msg.arg1 = LIBRARY_COMPLETE;
			mHandler.sendMessage(msg);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id){
		case PROGRESS_DIALOG:
			// The activity's dialog management creates this once and reuses it for later
			// showDialog calls.
			progressDialog = new ProgressDialog(instance);
			progressDialog.setMessage("Loading...");
			return progressDialog;
		default:
			return null;
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id){
		case PROGRESS_DIALOG:
			progressDialog.setProgress(0);
			// Each showing of the dialog starts a fresh ProgressThread bound to handler.
			progressThread = new ProgressThread(handler);
			progressThread.start();
			break;
		}
	}
	
    /**
     * Created on the UI thread, so messages from ProgressThread are handled here, where views and
     * dialogs may be changed.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
         // arg1 is a result code from 0 to 2, also passed to setProgress.
         int total = msg.arg1;
         progressDialog.setProgress(total);
         if (total == LIBRARY_COMPLETE){
             dismissDialog(PROGRESS_DIALOG);
             loadLib();
         }
         if(total == LIBRARY_CONNECTION) {
        	 Log.e(LOG_TAG,"Library Connection Error");
             dismissDialog(PROGRESS_DIALOG);
             // After a failed periodic check the older stored file has already passed
             // verification, so it is loaded instead of showing the error.
             if(periodicCheck) {
            	 loadLib();
             } else {
            	 onLibraryFailure(ERROR_NoConnection,error_msg);
             }
         }
         if(total == LIBRARY_WRITEERROR) {
        	 Log.e(LOG_TAG,"Library Write Error");
        	 dismissDialog(PROGRESS_DIALOG);
			 onLibraryFailure(ERROR_FileWriteError,error_msg);
         }
    }};
}
