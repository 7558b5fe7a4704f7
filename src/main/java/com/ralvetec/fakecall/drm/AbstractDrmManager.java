/*
 * Base class for DRM managers, holding the FakeCall instance given at construction so subclasses
 * can reach it.
 */
package com.ralvetec.fakecall.drm;

import com.ralvetec.fakecall.FakeCall;

public abstract class AbstractDrmManager implements DrmManagerInterface{
	protected FakeCall _fakeCallInstance = null;	
	
	public AbstractDrmManager(FakeCall fc){
		_fakeCallInstance = fc;
	}
}
