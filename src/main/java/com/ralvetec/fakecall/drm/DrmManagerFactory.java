/*
 * createDrmManager always builds a new DrmManagerMock around the given FakeCall.
 */
package com.ralvetec.fakecall.drm;

import com.ralvetec.fakecall.FakeCall;

public class DrmManagerFactory {
	public static DrmManagerInterface createDrmManager(FakeCall fc){
		return new DrmManagerMock(fc);
	}
}
