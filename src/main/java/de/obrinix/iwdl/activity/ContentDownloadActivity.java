package de.obrinix.iwdl.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import de.obrinix.iwdl.R;
import de.obrinix.iwdl.helper.FileHelper;

import java.io.File;

/**
 * This activity is responsible for displaying the progress of the initial content download to the user.
 * TODO: Actually download the content and update the progress bar accordingly :)
 */
public class ContentDownloadActivity extends Activity {

	private ProgressBar progressBar;

	/**
	 * Posts the progress steps; the steps still pending are removed when the screen is destroyed
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content_download);

		// hook views
		progressBar = findViewById(R.id.content_download_progress_bar);

		// Max is 100 because the progress values are percentages, and a value of 100 is what
		// triggers the switch to the web container.
		progressBar.setMax(100);

		// Content left in the deprecated content directory is removed on every start, before any
		// progress is shown.
		final File contentFileDirectoryFile = new File(FileHelper.getDeprecatedContentDirectory(this));
		if (contentFileDirectoryFile.exists()) {
			FileHelper.deleteDirectoryRecursively(contentFileDirectoryFile);
		}

		// simulated download of the content which will lead to updating the progress bar
		// TODO: Replace this method by an actual download of the content
		postProgressUpdate(200, 12);
		// Each step fires 200 ms after the previous one and adds about one eighth (100 / 8 = 12.5,
		// truncated to 12, 25, 37, ...), so progress reaches 100 at 1600 ms.
		postProgressUpdate(400, 25);
		postProgressUpdate(600, 37);
		postProgressUpdate(800, 50);
		postProgressUpdate(1000, 62);
		postProgressUpdate(1200, 75);
		postProgressUpdate(1400, 87);
		postProgressUpdate(1600, 100);
	}

	@Override
	protected void onDestroy() {
		// A destroyed screen, for example after a rotation, must not start the web container.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_update, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		final int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Posts an update of the progress bar that runs after the indicated number of milliseconds
	 * @param milliSeconds The number of milliseconds to wait
	 * @param progress The progress value to which the progress bar should get updated
	 */
	private void postProgressUpdate(final int milliSeconds, final int progress) {
		// The Handler binds to the looper of the thread that creates it, which is the UI thread
		// here, so run() may update progressBar directly.
		handler.postDelayed(new Runnable() {
			public void run() {
				onDownloadStatusChanged(progress);
			}
		}, milliSeconds);
	}


	/**
	 * This function gets called every time the download progreess changes.
	 * Updates the progress bar appropriatly and switches to the web container activity if 100 % are reached.
	 * @param progress The progress value to mark on the progress bar
	 */
	private void onDownloadStatusChanged(final int progress) {
		progressBar.setProgress(progress);

		// Any value at or above the maximum starts the web container, not only exactly 100.
		if(progress >= 100 ) {
			final Intent intent = new Intent(ContentDownloadActivity.this, WebContainerActivity.class);
			startActivity(intent);
			// Must follow startActivity directly for the cross-fade to replace the default
			// transition.
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}
}
