/*
 * Launches the app through the intent the package manager gives for launching it, after checking
 * that this intent targets SmarterAlarm. It then walks the activity's window, and the latest
 * dialog if one is still showing, and prints each visible text on its own line to standard output.
 */
package com.zenderel.android.smarteralarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.zenderel.android.smarteralarm.activities.SmarterAlarm;

/**
 * The README's start command: launches the app as the launcher intent does and prints what its
 * window and any dialog on top show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void launchesFromTheLauncherIntent() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertNotNull(launch);
		assertEquals(SmarterAlarm.class.getName(), launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(SmarterAlarm.class, launch).setup().get();
		// Runs work posted to the paused main looper during setup, so anything posted at startup
		// has run before the screen is read.
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder screen = new StringBuilder("== window ==\n");
		describe(activity.getWindow().getDecorView(), screen);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			screen.append("== dialog ==\n");
			describe(dialog.getWindow().getDecorView(), screen);
		}
		System.out.println(screen);
	}

	/**
	 * Depth-first in child order; an invisible or gone view is skipped along with everything under
	 * it.
	 */
	private static void describe(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and edit fields are TextViews too, so their text is printed; empty texts are
		// left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), out);
			}
		}
	}
}
