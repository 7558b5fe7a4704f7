/*
 * Contract for DRM managers: run starts a check, and onDRMReslt takes its allowed flag and token.
 */
package com.ralvetec.fakecall.drm;

public interface DrmManagerInterface {
	public void run();
	public void onDRMReslt(boolean isAllowed, String token);
}
