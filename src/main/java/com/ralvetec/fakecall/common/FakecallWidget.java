/*
 * Home-screen widget provider whose button schedules a fake call. onUpdate attaches to each
 * widget's button a broadcast carrying ACTION_WIDGET_CONTROL and a per-widget data URI. onReceive
 * sends that action to schedule_call and everything else to the standard provider handling. In the
 * paid version only, schedule_call reads the saved caller and timer from FakePrefsFile, computes
 * the call time and stores the call through Utils. It then sets an RTC_WAKEUP alarm that
 * broadcasts the FAKECALL_ALERT intent with the caller extras.
 */
package com.ralvetec.fakecall.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ralvetec.fakecall.FakeCall;
import com.ralvetec.fakecall.pro.R;
import com.ralvetec.fakecall.utils.Utils;

import java.util.Calendar;

public class FakecallWidget extends AppWidgetProvider {

	private static final String URI_SCHEME = "fakecall_widget";
	public static final String ACTION_WIDGET_CONTROL = "com.ralvetec.fakecall.APPWIDGET_CONTROL";

	private void schedule_call(Context context) {

		if (FakeCall.is_paid_version()) {

			// some code to retrieve the stored data
			SharedPreferences settings = context.getSharedPreferences("FakePrefsFile", Context.MODE_PRIVATE);

			String caller_name = settings.getString("caller_name", "");
			String caller_number = settings.getString("caller_number", "");
			// The caller id is -1 when none is saved.
			int caller_id = settings.getInt("caller_id", -1);

			int timer_type = settings.getInt("timer_type", FakeCall.TimerType.FIVE_SECONDS.ordinal());

			// The custom hour and minute come from these keys and are -1 when unset.
			int schedule_hour = settings.getInt("weather_update_hour", -1);
			int schedule_min = settings.getInt("weather_update_time", -1);

			// compute the call time from the selected timer type
			Calendar rightNow = Calendar.getInstance();
			rightNow.setTimeInMillis(System.currentTimeMillis());

			// Timer ordinals map to 5, 15, 30, 60 or 300 seconds from now. An ordinal matching
			// none of the branches leaves the time at now.
			if (timer_type == FakeCall.TimerType.FIVE_SECONDS.ordinal()) {
				rightNow.add(Calendar.SECOND, 5);
			} else if (timer_type == FakeCall.TimerType.FIFTEEN_SECONDS.ordinal()) {
				rightNow.add(Calendar.SECOND, 15);
			} else if (timer_type == FakeCall.TimerType.THIRDTEEN_SECONDS.ordinal()) {
				rightNow.add(Calendar.SECOND, 30);
			} else if (timer_type == FakeCall.TimerType.ONE_MIN.ordinal()) {
				rightNow.add(Calendar.SECOND, 60);
			} else if (timer_type == FakeCall.TimerType.FIVE_MINS.ordinal()) {
				rightNow.add(Calendar.SECOND, 60 * 5);
			} else if (timer_type == FakeCall.TimerType.CUSTOMIZE.ordinal()) {
				int hour_now = rightNow.get(Calendar.HOUR_OF_DAY);
				int min_now = rightNow.get(Calendar.MINUTE);

				// A custom time already past today rolls to tomorrow. For example, at 14:30 a
				// target of 09:15 becomes 09:15 tomorrow, while a target of 14:30 stays today at
				// 14:30:00.
				if (schedule_hour < hour_now || (schedule_hour == hour_now && schedule_min < min_now)) {
					rightNow.add(Calendar.DAY_OF_YEAR, 1);
				}
				rightNow.set(Calendar.HOUR_OF_DAY, schedule_hour);
				rightNow.set(Calendar.MINUTE, schedule_min);
				rightNow.set(Calendar.SECOND, 0);
				rightNow.set(Calendar.MILLISECOND, 0);
			}

			// store the new call
			int new_call_id = (int) Utils.insert_new_fakecall(rightNow, new FakeCall.DatabaseHelper(context),
					caller_name, caller_number, caller_id, context);

			Intent fakecall_mgr_intent = new Intent("com.ralvetec.fakecall.FAKECALL_ALERT.pro");

			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			fakecall_mgr_intent.putExtra("fake_call_id", new_call_id);

			Bundle bundle = new Bundle();
			bundle.putString("caller_name", caller_name);
			bundle.putString("caller_number", caller_number);
			bundle.putInt("caller_id", caller_id);

			fakecall_mgr_intent.putExtras(bundle);

			// FLAG_CANCEL_CURRENT replaces any pending broadcast that already exists with the same
			// request code and intent.
			PendingIntent fakecall_sender = PendingIntent.getBroadcast(context, new_call_id, fakecall_mgr_intent,
					PendingIntent.FLAG_CANCEL_CURRENT);

			am.set(AlarmManager.RTC_WAKEUP, rightNow.getTimeInMillis(), fakecall_sender);

			// Let user know alarm got set
			Toast toast = Toast.makeText(context, R.string.ready_to_go, Toast.LENGTH_LONG);
			// This overrides the LENGTH_LONG given to makeText, so the toast shows for the short
			// duration.
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("fakecall", "widget on receive");
		if (ACTION_WIDGET_CONTROL.equals(intent.getAction())) {

			Log.i("fakecall", "schedule a call thought widget");
			schedule_call(context);

		} else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		Log.i("fakecall", "on widget update");
		final int N = appWidgetIds.length;

		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];

			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.fakecall_widget_layout);

			Intent schedule_button_intent = new Intent();
			schedule_button_intent.setAction(ACTION_WIDGET_CONTROL);

			schedule_button_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

			// Pending intents with the same operation are treated as equal,
			// so the data of the intent is made unique per widget id to keep
			// them apart.
			Uri data = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/#schedule_call"),
					String.valueOf(appWidgetId));
			schedule_button_intent.setData(data);

			// Every widget uses request code 0; their pending intents stay distinct only because
			// the data URI ends with the widget id.
			remoteViews.setOnClickPendingIntent(
					R.id.fakecall_widget_button,
					PendingIntent.getBroadcast(context, 0 /* no requestCode */, schedule_button_intent,
							PendingIntent.FLAG_UPDATE_CURRENT));

			// updateAppWidget request
			AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, remoteViews);
		}
	}
}
