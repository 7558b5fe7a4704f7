/*
 * Keeps all of the Cliq call-screen behaviour but inflates a different layout by overriding
 * onSetContentView.
 */
package com.ralvetec.fakecall.common;

import android.os.Bundle;

import com.ralvetec.fakecall.pro.R;

public class CallingUIActivityDefy extends CallingUIActivityCliq
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onSetContentView()
	{
		setContentView(R.layout.calling_for_defy);
	}
}
