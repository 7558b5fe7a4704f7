/*
 * Turns a launch into an APPWIDGET_CONTROL broadcast, then finishes at once without setting any
 * content.
 */
package com.ralvetec.fakecall.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ShortcutReceiverActivity extends Activity {

	protected void onCreate(Bundle icicle) {
		
		super.onCreate(icicle);
		Intent it = new Intent();
		it.setAction("com.ralvetec.fakecall.APPWIDGET_CONTROL");
		sendBroadcast(it);
		finish();
	}
}
