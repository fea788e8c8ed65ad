/*
 * Drives the app's start under Robolectric for the tests. launch creates the launcher activity,
 * runProgress advances the main looper until the launcher's progress bar is full, and start builds
 * whatever activity an intent names. webContainer chains the three, so tests begin on the content
 * screen the same way a user reaches it.
 */
package de.obrinix.iwdl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android does: the manifest's launcher activity, then the activity that it starts.
 */
public final class AppStart {

	private AppStart() {
	}

	/** Starts the activity of the manifest's launcher intent. */
	public static Activity launch() throws ClassNotFoundException {
		final Context context = RuntimeEnvironment.getApplication();
		// The manifest decides which activity runs first, so the tests follow any change there
		// without edits.
		return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).get();
	}

	/** Lets the main looper run 200 ms at a time until the launcher's progress is done, and returns the values shown. */
	public static List<Integer> runProgress(final Activity launcher) {
		final ProgressBar progressBar = launcher.findViewById(R.id.content_download_progress_bar);
		final List<Integer> shown = new ArrayList<>();
		// Stops once the last value reaches the bar's maximum; a bar that stops short keeps this
		// loop idling forever. At least one step always runs, so an already full bar still yields
		// one value.
		while (shown.isEmpty() || shown.get(shown.size() - 1) < progressBar.getMax()) {
			// Each step runs the main thread's queued and delayed work for 200 ms of fake time,
			// then samples the bar.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			shown.add(progressBar.getProgress());
		}
		return shown;
	}

	/** Starts the activity of the given intent, as Android does when an activity starts it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> start(final Intent intent) throws ClassNotFoundException {
		// The class is taken from the intent's component name, so the intent must name an explicit
		// component. setup then runs create, start and resume.
		final Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(activityClass, intent).setup();
	}

	/** Starts the app and follows the launcher into the screen that it switches to. */
	public static <T extends Activity> ActivityController<T> webContainer() throws ClassNotFoundException {
		final Activity launcher = launch();
		runProgress(launcher);
		return start(shadowOf(launcher).getNextStartedActivity());
	}
}
