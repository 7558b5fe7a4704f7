/*
 * Broadcast receiver with an empty onReceive, so every broadcast delivered to it is ignored.
 */
package com.ralvetec.fakecall.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InComingCallReceiver extends BroadcastReceiver {


    @Override

	public void onReceive(Context context, Intent intent) {
	}

}
