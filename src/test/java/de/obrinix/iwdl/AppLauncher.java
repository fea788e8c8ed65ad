/*
 * Runs the whole app start without a device and prints each stage. These stages are the launcher
 * activity, the progress it shows, the screen it switches to and the page that screen loaded.
 * Every step goes through AppStart.
 */
package de.obrinix.iwdl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: run with `mvn test -Dtest=AppLauncher`. Surefire's default names leave it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void run() throws Exception {
		final Activity launcher = AppStart.launch();
		System.out.println("Started " + launcher.getClass().getSimpleName());
		for (final int progress : AppStart.runProgress(launcher)) {
			System.out.println("Progress: " + progress + " %");
		}

		// The launcher only asks for the next screen. Robolectric records that intent, and
		// starting it here is what brings up the container.
		final Intent next = shadowOf(launcher).getNextStartedActivity();
		final Activity container = AppStart.start(next).get();
		System.out.println("Reached " + container.getClass().getSimpleName());
		final WebView webView = container.findViewById(R.id.web_view);
		System.out.println("WebView loaded " + shadowOf(webView).getLastLoadedUrl());
	}
}
