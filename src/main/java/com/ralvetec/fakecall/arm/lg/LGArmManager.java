/*
 * Binds to the ArmInterface service, runs a license check with a fixed application id once the
 * binding connects, and reports the outcome to the activity's DRM manager. runService starts the
 * bind. The inner connection then receives the binder, calls executeArm, maps a non-success code
 * to a message in onArmResult, and unbinds through releaseService. The connection object and flags
 * are shared state, so a second runService call while a connection object still exists does not
 * bind again.
 */
package com.ralvetec.fakecall.arm.lg;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ralvetec.fakecall.FakeCall;
import com.lgt.arm.ArmInterface;

public class LGArmManager {
	
	/**
	 * Proxy built from the binder on the first connection; it is cleared on disconnect so that a
	 * later connection builds a new one.
	 */
	private ArmInterface armInterface;

	/**
	 * Non-null from the start of a bind until releaseService runs, and its presence keeps
	 * runService from binding again.
	 */
	private ArmInterfaceConnection armCon;
	private boolean bInterface, bConnect;

	/**
	 * Last user-facing message, set by the result mapping or by a failed bind and read through
	 * getErrorMessage.
	 */
	private String resMsg;
	
	private String AID = "AQ00102446";
	
	private FakeCall activity;
	public LGArmManager(FakeCall activity) {
		this.activity = activity;
	}
	/**
	 * Only a result of 1 counts as passed; every other code, listed or not, yields a failure
	 * message, and the DRM manager is told in both cases.
	 */
	private void onArmResult( int nResult )
	{
		boolean mIsDRMPassed = false;
		switch (nResult) {
		case -268435452 :
			resMsg = " Unable to verify permissions. Please reinstall the com.lgt.arm to content manager-> applications' of the mobile menu. (4)"; 
			break;
		case -268435448 :
			resMsg = " Permission has not been confirmed. Please try again. (8)"; 
			break;
		case -268435447 :
			resMsg = " Checking on purchase history of App has failed. Please contact customer's service center (019114). (9) "; 
			break;
		case -268435446 :
			resMsg = " Permissions of OZ store is not registered. Please try after signing up. (A)"; 
			break;
		case -268435444 : 
			resMsg = " Check the permissions timed out. Please try again. (C)"; 
			break;
		case -268435443:
			resMsg = " Permissions of the application is not registered. Please contact customer's service center (019114). (D)"; 
			break;
		case -268435442 : 
			resMsg = " Unable to verify permissions. Please try again. (E)"; 
			break;
		case -268435439 : 
			resMsg = " Phones can not verify the permissions. (11)"; 
			break;
		case -268435438 :
			resMsg = " Applications can not verify the permissions. Please contact customer's service center (019114). (12)"; 
			break;
		case -268435437 : 
			resMsg = " Service connection is difficult. After setting the Wi-Fi or 3G network, please try again later. (13)"; 
			break;
		case -268435436 : 
			resMsg = " Unable to verify permissions. Please reinstall the com.lgt.arm to 'content manager-> applications' of the mobile menu. (14)"; 
			break;
		case 1 :
			mIsDRMPassed=true;
			resMsg = " License issuance is done successfully. (1)";
			break;
		default:
			resMsg = " An unexpected error. Please try again.";
			break;
		}
		activity.getDrmManager().onDRMReslt(mIsDRMPassed, resMsg);
	}
	/**
	 * Unbinds only while a connection object exists, so a repeated call just clears bInterface.
	 */
	private void releaseService() {
		if (armCon != null) {
			activity.unbindService(armCon);
			armCon = null;
			bConnect = false;
		}
		bInterface = false;
	}
	public String getErrorMessage() {
		return resMsg;
	}
	public boolean runService() {
		try 
		{
			bInterface = true;	
			if (armCon == null) {
				armCon = new ArmInterfaceConnection();
				// A false return or a thrown exception falls through to the message below, and a
				// thrown exception also unbinds first.
				Boolean bOK = activity.bindService(
						new Intent(ArmInterface.class.getName()), armCon,
						Context.BIND_AUTO_CREATE);
				if (bOK) {
					return true;

				} 
			}

		}	
		catch (Exception e) { 
			e.printStackTrace();
			releaseService();
		}
		// Reached whenever no new bind started, including when a connection object already
		// existed.
		resMsg = " Integration program is not installed. Please reinstall the com.lgt.arm to 'content manager-> applications' of the mobile menu. ";
		return false;
	}

	/** 
	 * Runs the license check once the ARM service is bound.
	 */ 
	class ArmInterfaceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder boundService) {
			if (armInterface == null) {
				armInterface = ArmInterface.Stub
						.asInterface(boundService);
			}
			bConnect = true;
			try {
				int res = armInterface
						.executeArm(AID);
				// A result of 1 skips onArmResult, so from here the DRM manager hears only about
				// failures.
				if (res != 1) { 
					onArmResult(res);
				}

			} catch (Exception e) {
				e.printStackTrace();
				releaseService();
				return;
			}
			// Unbinds after every completed check; the catch above unbinds before returning
			// instead.
			releaseService();

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			bConnect = false;
			armInterface = null;
		}


	}
}
