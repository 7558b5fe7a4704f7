/*
 * DRM manager whose run and onDRMReslt bodies are empty, so calling either has no effect.
 */
package com.ralvetec.fakecall.drm;

import com.ralvetec.fakecall.FakeCall;

public class DrmManagerMock extends AbstractDrmManager {
	public DrmManagerMock(FakeCall fc) {
		super(fc);
	}	
	
	public void run(){
		
	}
	
	public void onDRMReslt(boolean isAllowed, String token){
		
	}
}
