package com.ralvetec.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The store's library server can't be reached here, so the store screen shows its
 * initialization error.
 */
@RunWith(RobolectricTestRunner.class)
public class MobirooActivityTest {

	@Test
	public void unreachableLibraryServerShowsTheInitializationError() throws Exception {
		MobirooActivity activity = Robolectric.buildActivity(MobirooActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);

		long deadline = System.currentTimeMillis() + 20000;
		while (!(content.getChildAt(0) instanceof LinearLayout
				&& ((ViewGroup) content.getChildAt(0)).getChildCount() == 4)
				&& System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}

		ViewGroup error = (ViewGroup) content.getChildAt(0);
		assertEquals(4, error.getChildCount());
		assertEquals("Initialization Error", ((TextView) error.getChildAt(0)).getText().toString());
		assertTrue(((TextView) error.getChildAt(1)).getText().toString().startsWith("Could not connect"));
	}
}
