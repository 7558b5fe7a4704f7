package com.ralvetec.utils;

import android.text.format.Time;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Small helpers shared by the library's views and the app's log lines.
 */
public class AsLibUtils {

	/**
	 * The full stack trace of t, as printStackTrace writes it.
	 */
	public static String getStackTrace(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * The current local time in a strftime pattern, for example "%Y%m%d%H" gives "2026121614".
	 */
	public static String getFormattedTimeStr(String format) {
		Time now = new Time();
		now.setToNow();
		return now.format(format);
	}
}
