/*
 * Shared constants (SharedPreferences file and keys, request codes, intent actions, raw sound ids)
 * plus static helpers used across the app. check_news compares the first feed item against three
 * remembered slots in preferences and rotates it in when it is new. Three database helpers work on
 * the "fakecalls" table: they insert a scheduled call with an optional icon blob from a cached
 * file, delete calls whose time has passed, and load a call's icon by the id carried in an Intent.
 * is24HourFormat and getAndroidSDKVersion keep their results in static fields so later calls can
 * skip the lookup.
 */
package com.ralvetec.fakecall.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.widget.ImageView;

import com.ralvetec.fakecall.FakeCall;
import com.ralvetec.fakecall.pro.R;
import com.ralvetec.fakecall.rss.RssNew;
import com.ralvetec.utils.AsLibUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Utils {
	public static final String fake_call_pro_action = "com.ralvetec.fakecall.FAKECALL_ALERT.pro";
	public static final String fake_call_free_action = "com.ralvetec.fakecall.FAKECALL_ALERT.free";
	public static final String fake_call_free_filter_action = "com.ralvetec.fakecall.filter.free";
	public static final String fake_call_pro_filter_action = "com.ralvetec.fakecall.filter.pro";

	/**
	 * Name of the preferences file that check_news and insert_new_fakecall both open.
	 */
	public static final String PREFS_NAME = "FakePrefsFile";

	/**
	 * The three slots hold the most recent distinct feed entries, newest in news_1, each stored as
	 * title###desc###link.
	 */
	public static final String NEWS_1_PREFS_KEY = "news_1";
	public static final String NEWS_2_PREFS_KEY = "news_2";
	public static final String NEWS_3_PREFS_KEY = "news_3";

	public static final String TIMER_HOUR_PREFS_KEY = "weather_update_hour";
	public static final String TIMER_MIN_PREFS_KEY = "weather_update_time";
	public static final String SENSEUI_PREFS_KEY = "is_sense_ui";
	public static final String CALLER_ID_PREFS_KEY = "caller_id";
	public static final String CALLER_NAME_PREFS_KEY = "caller_name";
	public static final String CALLER_NUMBER_PREFS_KEY = "caller_number";
	public static final String CALLER_TIMERTYPE_PREFS_KEY = "timer_type";
	public static final String AUTO_CLOSE_PREFS_KEY = "auto_close";
	public static final String USER_SELECT_ICON_PREFS_KEY = "user_select_icon";

	public static final int DEFAULT_TIMER_HOUR = 0;
	public static final int DEFAULT_TIMER_MIN = 1;

	// the select contact request code
	public static final int PICK_CONTACT = 1;

	// the select time request code
	public static final int TIME_PICK_REQUEST = 2;

	// the select icon request code
	public static final int ICON_PICK_REQUEST = 3;

	// the crop selected icon request code
	public static final int ICON_CROP_REQUEST = 4;

	// the cache file name of the icon image
	public static final String CacheIconImage = "cache_icon_image.jpg";

	// the prefs key of the fake call id
	public static final String FAKE_CALL_ID = "fake_call_id";

	// the whole list of the scheduled calls
	public static final int SHOW_SCHEDULED_CALLS = Menu.FIRST + 15;

	/**
	 * Raw resource ids indexed by position; santa_cheer appears at both index 0 and index 7.
	 */
	public static final int[] BUNDLED_MP3_FILES = { R.raw.santa_cheer,
			R.raw.santa_gifting, R.raw.rudolph, R.raw.knockknock,
			R.raw.nigeria, R.raw.pizza, R.raw.travel, R.raw.santa_cheer };

	public static final String HTML_TAG_START = "<html><head></head><body>";
	public static final String HTML_TAG_END = "</body></html>";
	public static final String FAKE_CALL_LITE_LINK = "<a href='http://blog.sample-vendor.example/tagged/Fake-Call%20Me'>Fake-Call Me </a>";
	public static final String FAKE_CALL_PRO_LINK = "<a href='http://blog.sample-vendor.example/tagged/Fake-Call%20Me'>Fake-Call Me Pro</a>";
	public static final String DEVICE_STRING = "device_string";

	/**
	 * Returns true when there is nothing to store, either because no news was passed or because
	 * the first item is already in a slot. Returns false when news[0] is new, after writing it to
	 * slot 1 and shifting the older slots down.
	 */
	public static boolean check_news(RssNew[] news, FakeCall fake_call_inst) {

		boolean result = false;

		// A null or empty array, or a null first item, counts as already seen, so no preferences
		// are written.
		if (news == null || news.length == 0 || news[0] == null)
			result = true;
		else {
			SharedPreferences settings = fake_call_inst.getSharedPreferences(
					Utils.PREFS_NAME, Context.MODE_PRIVATE);

			String news_1 = settings.getString(Utils.NEWS_1_PREFS_KEY, "");
			String news_2 = settings.getString(Utils.NEWS_2_PREFS_KEY, "");
			String news_3 = settings.getString(Utils.NEWS_3_PREFS_KEY, "");

			// Builds the comparison key, e.g. title "A", desc "B", link "C" gives "A###B###C".
			String feed = new StringBuffer(news[0].title).append("###")
					.append(news[0].desc).append("###").append(news[0].link)
					.toString();

			if (news_1.equals(feed) || news_2.equals(feed)
					|| news_3.equals(feed)) {
				result = true;
			}

			if (result == false) {
				try {

					// Empty slots are seeded from news[1] and news[2] so the first run fills all
					// three. If the array is too short or an item is null, the exception is
					// swallowed and that slot stays empty.
					if (news_1.length() == 0)
						news_1 = new StringBuffer(news[1].title)
								.append("###").append(news[1].desc)
								.append("###").append(news[1].link).toString();

					if (news_2.length() == 0)
						news_2 = new StringBuffer(news[2].title)
								.append("###").append(news[2].desc)
								.append("###").append(news[2].link).toString();
				} catch (Exception e) {

				}
				// Shifts the slots. With slots (X, Y, Z) and new item F, the result is (F, X, Y)
				// and Z is dropped.
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(Utils.NEWS_3_PREFS_KEY, news_2);
				editor.putString(Utils.NEWS_2_PREFS_KEY, news_1);
				editor.putString(Utils.NEWS_1_PREFS_KEY, feed);
				editor.commit();

			}
		}
		return result;
	}

	/**
	 * Removes every row whose scheduled millisecond is before now, one delete per _id. The
	 * database is closed on exit, including when an exception ends the loop early; rows already
	 * deleted stay deleted.
	 */
	public static void delete_expired_fakecalls(FakeCall.DatabaseHelper dbhelper) {
		
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		long current_time = System.currentTimeMillis();

		Cursor set_calls = db.query("fakecalls", new String[] { "_id",
				"millisecond" }, "millisecond < "
				+ String.valueOf(current_time), null, null, null, null);
		try {
			if (set_calls.moveToFirst()) {
				do {
					int id_to_remove = set_calls.getInt(0);
					db.delete("fakecalls", "_id = " + id_to_remove, null);
				} while (set_calls.moveToNext());
			}

		} catch (Exception e) {

		} finally {
			if (set_calls != null)
				set_calls.close();
			if (db != null)
				db.close();
		}

	}

	/**
	 * Returns the new row id and throws SQLException when insert reports a negative id. The icon
	 * blob is added only when the user-selected-icon flag is set.
	 */
	public static long insert_new_fakecall(Calendar cal, FakeCall.DatabaseHelper dbhelper, String caller_name, String caller_number, int caller_id, Context applicationContext) {
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("millisecond", cal.getTimeInMillis());
		values.put("caller_name", caller_name);
		values.put("caller_number", caller_number);
		values.put("caller_id", caller_id);
		
		SharedPreferences settings = applicationContext
				.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
		
		// If the cached icon file is missing or cannot be read, the stack trace is printed and the
		// row is still inserted without icon_image.
		if(settings.getBoolean(Utils.USER_SELECT_ICON_PREFS_KEY, false)) {
			InputStream is = null;
				try {
					is = applicationContext.openFileInput(Utils.CacheIconImage);

					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					int n = 0;
					// read returns -1 at end of stream; a zero-length read just loops again.
					while ((n=is.read(buf))>=0) {
						out.write(buf, 0, n);
					}
					values.put("icon_image", out.toByteArray());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if(is != null) {
						try {
							is.close();
							is = null;
						} catch (IOException e) {}
					}
				}
		}

		// values always holds at least four columns, so the null-column argument never comes into
		// play.
		long rowId = db.insert("fakecalls", "", values);
		if (rowId < 0)
			throw new SQLException("Failed to insert row into fakecalss");

		db.close();
		return rowId;
	}
	
	/**
	 * Cached result of the locale-derived check, valid only for sIs24HourLocale; both fields are
	 * read and written under sLocaleLock.
	 */
	private static boolean sIs24Hour;
    private static Locale sIs24HourLocale;

    private static final Object sLocaleLock = new Object();
	/**
	 * The system TIME_12_24 setting wins when present. Only when it is unset does the method
	 * derive the answer from the current locale's long time pattern and cache it per locale.
	 */
	public static boolean is24HourFormat(Context context) {
		

        String value = Settings.System.getString(context.getContentResolver(),
                Settings.System.TIME_12_24);

        if (value == null) {
            Locale locale = context.getResources().getConfiguration().locale;
            synchronized (sLocaleLock) {
                // A cache hit returns without building a DateFormat.
                if (sIs24HourLocale != null && sIs24HourLocale.equals(locale)) {
                    return sIs24Hour;
                }
            }

            java.text.DateFormat natural =
                    java.text.DateFormat.getTimeInstance(java.text.DateFormat.LONG, locale);
            if (natural instanceof SimpleDateFormat) {
                SimpleDateFormat sdf = (SimpleDateFormat) natural;
                String pattern = sdf.toPattern();
                // 'H' is the 0–23 hour letter in SimpleDateFormat patterns. For example, "HH:mm:ss
                // z" gives 24-hour and "h:mm:ss a z" gives 12-hour.
                if (pattern.indexOf('H') >= 0) {
                    value = "24";
                } else {
                    value = "12";
                }
            } else {
                value = "12";
            }
            // The lock covers only the cache read and write, so two threads may compute the same
            // locale at once; both store the same answer.
            synchronized (sLocaleLock) {
                sIs24HourLocale = locale;
                sIs24Hour = !value.equals("12");
            }
        }

        // Any setting other than "12", such as "24", counts as 24-hour.
        return value != null && !value.equals("12");
	}

	/**
	 * Exact, case-sensitive match against three model strings.
	 */
	public static boolean isDefyUI(String type) {
		return "MB525".equals(type) || "ME525".equals(type) || "DROIDX".equals(type);
	}

	public static void load_system_user_icon(ImageView icon) {
		if(isDefyUI(Build.MODEL)) {
			icon.setImageResource(R.drawable.cliq_icon);
		} else {
			icon.setImageResource(R.drawable.user_icon);
		}
	}

	/**
	 * A FAKE_CALL_ID of 0, which is also the value when the extra is absent, skips the database
	 * and shows the default icon.
	 */
	public static void load_user_icon(ImageView icon, Intent intent, Activity this_activity) {
		int fake_call_id = intent.getIntExtra(Utils.FAKE_CALL_ID, 0);
		if(fake_call_id != 0) {
			FakeCall.DatabaseHelper dbhelper = new FakeCall.DatabaseHelper(this_activity);
			SQLiteDatabase db = dbhelper.getReadableDatabase();
			Cursor cursor = db.query(false, "fakecalls", new String[]{"icon_image"}, "_id = " + fake_call_id, null, null, null, null, null);
			try {
				if(cursor.moveToFirst()) {
					byte[] image_buffer = cursor.getBlob(0);
					// If the stored blob is absent or decoding throws, the model-based default
					// icon is shown instead.
					try{
					icon.setImageBitmap(BitmapFactory.decodeByteArray(image_buffer, 0, image_buffer.length));
					} catch(Exception e){
						load_system_user_icon(icon);
					}
				} else {
					load_system_user_icon(icon);
				}
			} catch (Exception e) {
				// Failures outside the decode, such as the query itself, are only logged and leave
				// the ImageView unchanged.
				Log.e("fakecall", "device width is " + AsLibUtils.getStackTrace(e));
			} finally{
				if(cursor != null) {
					cursor.close();
				}
				if(db != null)
					db.close();
			}
		} else{
			load_system_user_icon(icon);
		}
		
	}
	
	/**
	 * Holds the SDK level after the first call; null until then.
	 */
	private static Integer androidSDKVersion = null;
	
	public static int getAndroidSDKVersion() {
	  if (androidSDKVersion == null) {
	     // 3 is returned when the reflective lookup below fails.
	     int local_version = 3;
	     try
	     {
	        // SDK_INT is read by reflection; any failure, including the field being absent, leaves
	        // the fallback value.
	        local_version =
	           Build.VERSION.class.getField("SDK_INT").getInt(new Build.VERSION());
	     }
	     catch (Exception ex)
	     {
	        
	     }
	     // Not synchronized, so concurrent first calls may each compute the value, and every one
	     // of them gets the same result.
	     androidSDKVersion = local_version;
	  }
	  return androidSDKVersion;
	} 
}
