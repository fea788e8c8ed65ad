/*
 * Checks the launcher screen. It removes old content before showing progress, counts up to full,
 * then starts the web container with a fade, and its options menu offers a settings item.
 */
package de.obrinix.iwdl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import de.obrinix.iwdl.AppStart;
import de.obrinix.iwdl.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ContentDownloadActivityTest {

	@Test
	public void startClearsDeprecatedContentShowsProgressAndFadesToWebContainer() throws Exception {
		// A stale page is placed under the content folder before launch, to show that launching
		// removes the whole folder and not just known files.
		final File deprecatedFile = new File(Environment.getExternalStorageDirectory(), "iwdl/content/old/index.html");
		assertTrue(deprecatedFile.getParentFile().mkdirs());
		assertTrue(deprecatedFile.createNewFile());

		final Activity launcher = AppStart.launch();
		assertFalse(new File(Environment.getExternalStorageDirectory(), "iwdl/content").exists());

		// Eight 200 ms steps. Each value equals k times 100 divided by 8, rounded down, for k from
		// 1 to 8; for example, k = 3 gives 37.
		assertEquals(Arrays.asList(12, 25, 37, 50, 62, 75, 87, 100), AppStart.runProgress(launcher));
		final ShadowActivity shadowLauncher = shadowOf(launcher);
		final Intent next = shadowLauncher.getNextStartedActivity();
		assertEquals(WebContainerActivity.class.getName(), next.getComponent().getClassName());
		// The switch is animated: the launcher sets the platform fade in and fade out as its
		// pending transition.
		assertEquals(android.R.anim.fade_in, shadowLauncher.getPendingTransitionEnterAnimationResourceId());
		assertEquals(android.R.anim.fade_out, shadowLauncher.getPendingTransitionExitAnimationResourceId());
	}

	@Test
	public void optionsMenuHandlesSettings() throws Exception {
		final Activity launcher = AppStart.launch();
		final Menu menu = new RoboMenu(launcher);
		// Inflating the menu must succeed before the item can be looked up.
		assertTrue(launcher.onCreateOptionsMenu(menu));

		final MenuItem settings = menu.findItem(R.id.action_settings);
		assertEquals("Einstellungen", settings.getTitle().toString());
		// Returning true means the launcher handled the settings item itself.
		assertTrue(launcher.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, settings));
	}
}
