/*
 * Checks the content screen as the app reaches it. Its WebView runs JavaScript, loads the content
 * page and shows full-screen views; Back goes through the page; and leaving releases the recorder.
 * Each test starts from AppStart.webContainer and reads the page's side from the WebView shadow,
 * because the bridge answers by loading URLs.
 */
package de.obrinix.iwdl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import de.obrinix.iwdl.AppStart;
import de.obrinix.iwdl.R;
import de.obrinix.iwdl.bridge.JavaScriptBridge;
import de.obrinix.iwdl.web.FullScreenWebChromeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebContainerActivityTest {

	private ActivityController<WebContainerActivity> controller;
	private WebContainerActivity activity;
	private ShadowWebView shadowWebView;
	private JavaScriptBridge bridge;

	@Before
	public void startApp() throws Exception {
		controller = AppStart.webContainer();
		activity = controller.get();
		shadowWebView = shadowOf((WebView) activity.findViewById(R.id.web_view));
		// This is the same bridge object the activity registered, so calls made here behave like
		// calls from the page.
		bridge = (JavaScriptBridge) shadowWebView.getJavascriptInterface("JavaScriptBridge");
	}

	@Test
	public void showsTheContentPageThroughTheBridgeAndReleasesMediaWhenLeft() {
		assertTrue(((WebView) activity.findViewById(R.id.web_view)).getSettings().getJavaScriptEnabled());
		assertTrue(shadowWebView.getWebChromeClient() instanceof FullScreenWebChromeClient);
		assertEquals("file:///android_asset/content/index.html", shadowWebView.getLastLoadedUrl());

		// Granting both permissions up front lets recordSound answer at once instead of asking
		// first.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		bridge.recordSound("{\"callbackId\": \"1\"}");
		final String recordAnswer = shadowWebView.getLastLoadedUrl();
		assertTrue(recordAnswer, recordAnswer.contains("recordId"));

		// Destroying the activity shuts the bridge down.
		controller.pause().stop().destroy();
		// the recorder is released, so there is no recording left to stop and answer for
		bridge.stopRecordSound("{\"callbackId\": \"2\"}");
		assertEquals(recordAnswer, shadowWebView.getLastLoadedUrl());
	}

	@Test
	public void backAsksThePageWhichLeavesTheScreen() {
		// Both halves of the key press are needed for the activity to treat it as Back.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back only asks the page; the activity stays open until the page answers.
		assertEquals("javascript:ui.goBack()", shadowWebView.getLastLoadedUrl());
		assertFalse(activity.isFinishing());

		// Called on the test's main thread, runOnUiThread runs the real Back at once, so no looper
		// idling is needed.
		bridge.leaveByBackButton();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fullScreenViewReplacesTheLayoutUntilHidden() {
		final WebChromeClient chromeClient = shadowWebView.getWebChromeClient();
		final View relativeLayout = activity.findViewById(R.id.relative_layout);
		final View video = new View(activity);
		final boolean[] hidden = {false};

		// The array records whether the chrome client passes the hide back to the caller's
		// callback.
		chromeClient.onShowCustomView(video, () -> hidden[0] = true);
		final ViewGroup content = activity.findViewById(android.R.id.content);
		// The video sits inside a wrapper that becomes the first child of the window content.
		assertSame(video, ((ViewGroup) content.getChildAt(0)).getChildAt(0));
		assertEquals(View.GONE, relativeLayout.getVisibility());
		// The layout is not only gone but also detached from the window, so it can't be found
		// until it is put back.
		assertNull(activity.findViewById(R.id.relative_layout));

		chromeClient.onHideCustomView();
		assertTrue(hidden[0]);
		// The same layout instance comes back, with its state intact.
		assertSame(relativeLayout, activity.findViewById(R.id.relative_layout));
		assertEquals(View.VISIBLE, relativeLayout.getVisibility());
	}
}
