/*
 * Singleton that checks for a newer app version on its own background HandlerThread.
 * checkForUpdate posts a task that runs only when some network is connected and the package's
 * versionCode can be read. The task GETs update_url, parses the first line of the body as an
 * integer and calls the listener's onNewVersion when that number is greater. setUpdateUrl and
 * setListener are meant to be called before checkForUpdate, and the listener runs on the worker
 * thread.
 */
package com.ralvetec.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AsAgent {

	
	/**
	 * Called on the agent's background thread, not the caller's thread.
	 */
	public static interface OnUpdateListener{
		public void onNewVersion();
	}
	
	/**
	 * Created eagerly, so its constructor starts the worker thread when the class is first used.
	 */
	private static final AsAgent mInstance = new AsAgent();
	
	/**
	 * Written under this object's lock by setListener and read by the worker thread when a
	 * response arrives; null means the check runs but notifies nobody.
	 */
	private OnUpdateListener mListener;
	
	private String update_url;
	private Handler mNetworkTaskHandler;
	/**
	 * The thread's looper is never quit, and posted checks run one at a time in posting order.
	 */
	private AsAgent() {
		HandlerThread thread = new HandlerThread("AsAgent");
		thread.start();
		mNetworkTaskHandler = new Handler(thread.getLooper());
	}
	
	/**
	 * True as soon as any interface reports CONNECTED; false when the service is unavailable or no
	 * interface is connected.
	 */
	public static boolean checkNetWork(Context context) {
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (cm != null) {
	    	NetworkInfo[] networkinfo = cm.getAllNetworkInfo();
	    	if(networkinfo != null) {
	    		
	    		for(int i = 0; i < networkinfo.length; i ++){
	    			if(networkinfo[i].getState() == NetworkInfo.State.CONNECTED) {
	    				return true;
	    			}
	    		}
	    	}
	    }
	    return false;
	}

	/**
	 * Reads line by line and re-adds a "\n" after each line, so a body of "5" becomes "5\n".
	 * Closes the stream, and on a read error returns whatever was read so far.
	 */
	private  String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch(Exception e) {
        	e.printStackTrace();
        }finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        return sb.toString();
   }
	
	public static  AsAgent getInstance() {
		return mInstance;
	}
	
	/**
	 * Does nothing when offline or when the package's versionCode cannot be read. The response's
	 * first line must be a plain integer version code; any other answer is ignored.
	 */
	private void getUpdateInfo(Context context) {
		if(checkNetWork(context)) {
			HttpGet httpRequest = new HttpGet(update_url);

			PackageManager manager = context.getPackageManager();
			String pkgName = context.getPackageName();
			String version_code = null;
			try {
				version_code = String.valueOf(manager.getPackageInfo(pkgName, 0).versionCode);
			} catch (PackageManager.NameNotFoundException e) {

			}
			if(version_code != null) {
			         HttpParams httpParameters = new BasicHttpParams();

			         // Timeouts are in milliseconds: 10 s to connect and 30 s waiting for data.
			         int timeoutConnection = 10000;
			         HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

			         int timeoutSocket = 30000;
			         HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			         DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

				         try {
				        	 HttpResponse httpResponse = httpClient.execute(httpRequest);
				         
				         
				             if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				                 String r = convertStreamToString(httpResponse.getEntity().getContent());
				                 // Example: a body of "12\nnotes" with a local versionCode of 11
				                 // gives 11 < 12, so the listener is notified.
				                 String[] parts = r.split("\n");
				                 if(mListener != null && Integer.valueOf(version_code) < Integer.valueOf(parts[0])) {
				                	 mListener.onNewVersion();
				                 }
				             }
				         } catch (UnsupportedEncodingException e) {
				             e.printStackTrace();
				         } catch (ClientProtocolException e) {
				             e.printStackTrace();
				         } catch (IOException e) {
				             e.printStackTrace();
				         } catch (NumberFormatException e) {
				             // an empty answer or a first line that is no version code
				             e.printStackTrace();
				         } finally {
				             // A new client is built for each check, and shutting it down here
				             // releases its connections on success and on failure alike.
				             httpClient.getConnectionManager().shutdown();
				         }
			}
		}
	}
	
	/**
	 * Returns at once; the context is held by the posted task until it runs on the worker thread.
	 */
	public void checkForUpdate(final Context context) {
		getInstance().mNetworkTaskHandler.post(new Runnable() {
			@Override
			public void run() {
				getUpdateInfo(context);
			}
		});
	}
	
	public void setListener(OnUpdateListener listener) {
		synchronized(this) {
			mListener = listener;
		}
	}
	
	/**
	 * Read by each later check when it builds its request.
	 */
	public void setUpdateUrl(String url) {
		update_url = url;
	}

}
