/*
 * Shows the content page in a WebView and passes Back, permission results and teardown to the
 * bridge that the page talks to. onCreate must run first, because it creates the bridge that every
 * later callback uses. Back is a round trip: onBackPressed asks the page through the bridge, and
 * only leaveByBackButton, which the bridge calls back, really leaves the screen.
 */
package de.obrinix.iwdl.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import de.obrinix.iwdl.R;
import de.obrinix.iwdl.bridge.JavaScriptBridge;
import de.obrinix.iwdl.helper.FileHelper;
import de.obrinix.iwdl.web.FullScreenWebChromeClient;

/**
 * This activity shows the content page in a WebView whose JavaScript reaches the phone through the JavaScriptBridge.
 */
public class WebContainerActivity extends Activity {

	/**
	 * Created in onCreate and used by every later callback, so those callbacks rely on onCreate
	 * having run.
	 */
	private JavaScriptBridge javaScriptBridge;

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_container);

		final WebView webView = findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);

		// the page calls the bridge under this name
		javaScriptBridge = new JavaScriptBridge(this, webView);
		webView.addJavascriptInterface(javaScriptBridge, "JavaScriptBridge");
		webView.setWebChromeClient(new FullScreenWebChromeClient(this));

		webView.loadUrl(FileHelper.getContentDirectory() + "/index.html");
	}

	@Override
	public void onBackPressed() {
		// The page decides; it calls leaveByBackButton when the screen may be left.
		javaScriptBridge.checkIfBackIsPossible();
	}

	/**
	 * Leaves the screen as Back would. The bridge calls this from the WebView's JavaScript thread.
	 */
	public void leaveByBackButton() {
		// The JavaScript thread may not touch the activity's window, so the real Back is posted to
		// the UI thread. When the caller is already on that thread, runOnUiThread runs it at once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebContainerActivity.super.onBackPressed();
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Permissions are requested on behalf of the page's calls, so their results go to the
		// bridge, which resumes the call that was waiting.
		javaScriptBridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onDestroy() {
		// Lets the bridge release what it holds before the activity goes away; the tests show it
		// releases a running recorder.
		javaScriptBridge.shutdown();
		super.onDestroy();
	}
}
