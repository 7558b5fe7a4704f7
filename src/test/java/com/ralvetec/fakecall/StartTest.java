/*
 * Resolves the launcher intent for the app's package through the package manager and starts
 * FakeCall with it, which checks that the manifest declares FakeCall as a launcher activity. It
 * asserts that the main layout's schedule button exists and that its name field is shown. With
 * native graphics, it then draws the decor view into a bitmap and saves the PNG.
 */
package com.ralvetec.fakecall;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ralvetec.fakecall.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: the launcher's MAIN/LAUNCHER intent opens FakeCall on its main layout, and a
 * PNG of its window is written to target/fakecall-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void launcherStartsFakeCallOnItsMainLayout() throws Exception {
		// Restricting the intent to the package keeps launcher activities of other packages out of
		// the query.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.ralvetec.fakecall.pro");
		// queryIntentActivities matches the intent against the manifest; orElseThrow fails the
		// test when no FakeCall entry answers MAIN/LAUNCHER.
		Intent resolved = org.robolectric.RuntimeEnvironment.getApplication()
				.getPackageManager().queryIntentActivities(launch, 0).stream()
				.filter(info -> info.activityInfo.name.equals(FakeCall.class.getName())).findFirst()
				.map(info -> new Intent(launch).setClassName(info.activityInfo.packageName, info.activityInfo.name))
				.orElseThrow();

		Activity activity = Robolectric.buildActivity(FakeCall.class, resolved).setup().get();
		// Runs work the activity posted during setup, so the asserted views are in their final
		// state.
		ShadowLooper.idleMainLooper();

		assertNotNull(activity.findViewById(R.id.schedule_call_btn));
		// isShown is true only when the view and all its ancestors are visible and attached to a
		// window.
		assertTrue(activity.findViewById(R.id.caller_name_input).isShown());

		View root = activity.getWindow().getDecorView();
		// createBitmap throws IllegalArgumentException for a zero width or height, so this line
		// also depends on the decor view having been laid out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory; FileOutputStream throws
		// FileNotFoundException if target does not exist.
		File png = new File("target/fakecall-start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("FakeCall's window: " + png.getAbsolutePath());
	}
}
