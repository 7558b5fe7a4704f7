/*
 * Picks a license check when run is called and ends the app when a check fails. With the first
 * flag set, it binds to IArmService itself and checks the executeArm result in its inner
 * connection. Otherwise, with the second flag set, it delegates to a new LGArmManager, which
 * reports back through onDRMReslt. Both flags come from the paid-version check, so either both are
 * true and the first always wins, or neither check runs.
 */
package com.ralvetec.fakecall.drm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.ralvetec.fakecall.FakeCall;
import com.ralvetec.fakecall.arm.lg.LGArmManager;
import com.skt.arm.aidl.IArmService;

public class DrmManager extends AbstractDrmManager {

	private String AID = "OA00087820";



	/**
	 * Korean Arm
	 */
	private static final boolean ENABLE_KOREAN_ARM = FakeCall.is_paid_version();
	private static final boolean ENABLE_KOREAN_LG_ARM = FakeCall.is_paid_version();
	
	private IArmService service;
	private ArmServiceConnection armCon;

	public DrmManager(FakeCall fcInstance) {
		super(fcInstance);
	}
	
	/**
	 * Release Korean Arm Service
	 */
	private void releaseService() {
		if (armCon != null) {
			_fakeCallInstance.unbindService(armCon);
			armCon = null;
			service = null;
		}
	}

	/**
	 * Returns true only when a new bind starts; a failed or throwing bind, or an already existing
	 * connection, ends in releaseService and false.
	 */
	private boolean runArmService() {
		try 
		{
			if (armCon == null) {
				armCon = new ArmServiceConnection();
				Boolean bOK = _fakeCallInstance.bindService(
						new Intent(IArmService.class.getName()), armCon,
						Context.BIND_AUTO_CREATE);
				if (bOK) {
					return true;

				} 
			}

		}	
		catch (Exception e) { releaseService(); return false; }
		releaseService();
		return false;
	}
	
	
	private boolean runLGArmService() {
		LGArmManager lgam = new LGArmManager(_fakeCallInstance);
		return lgam.runService();
	}
	
	@Override
	public void onDRMReslt(boolean isSuccess, String errormsg) {
		if (!isSuccess) {
			Log.d("fakecall", "drm error: " + errormsg);
			_fakeCallInstance.terminateApp();
		}
	}

	@Override
	public void run() {
		if (ENABLE_KOREAN_ARM) {
			runArmService();
		} else if (ENABLE_KOREAN_LG_ARM) {
			runLGArmService();
		}
	}

	class ArmServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder boundService) {
			if( service == null ) service = IArmService.Stub.asInterface(boundService);

			try {
				int res = service.executeArm(AID);
				// Any result other than 1 terminates the app, and the service is still unbound
				// afterwards.
				switch (res) { 
				case 1 : //success
					break;
				default:
					//error
					_fakeCallInstance.terminateApp();
					break;
				}
			} catch (Exception e) { releaseService(); return;}
			releaseService();




		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			service = null;
		}

	}
}
