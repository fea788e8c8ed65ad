/*
 * Exercises each bridge call the page can make, on a container started the way the app starts it.
 * Answers come back as javascript:KHCallback URLs carrying the request's callbackId. answer reads
 * the last URL, so an unchanged content page URL means no answer was sent. Calls that need a
 * permission pause until grant checks the last request and feeds its result back through the
 * activity, which resumes the call. Two recorder shadows make the device fail at stop or at start,
 * to show how the bridge answers and cleans up.
 */
package de.obrinix.iwdl.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import de.obrinix.iwdl.AppStart;
import de.obrinix.iwdl.R;
import de.obrinix.iwdl.activity.WebContainerActivity;

import java.io.File;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

/**
 * Calls the bridge that the app's own web container registered, as the page does, and reads the answers as the WebView gets them.
 */
@RunWith(RobolectricTestRunner.class)
public class JavaScriptBridgeTest {

	/**
	 * Recordings land in this folder on external storage, where the recording tests look for them.
	 */
	private final File audioDirectory = new File(Environment.getExternalStorageDirectory(), "iwdl/audio");

	private ActivityController<WebContainerActivity> controller;
	private WebContainerActivity activity;
	private WebView webView;
	private JavaScriptBridge bridge;
	/**
	 * Shadow of the newest player the app created, set by the create listener.
	 */
	private ShadowMediaPlayer lastPlayer;

	@Before
	public void startApp() throws Exception {
		// Registered before the container starts, so no player creation is missed.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
		controller = AppStart.webContainer();
		attach();
	}

	/**
	 * Rereads the activity, WebView and bridge. This is needed again after recreate, which
	 * replaces all three.
	 */
	private void attach() {
		activity = controller.get();
		webView = activity.findViewById(R.id.web_view);
		bridge = (JavaScriptBridge) shadowOf(webView).getJavascriptInterface("JavaScriptBridge");
	}

	private String answer() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	/**
	 * Fails unless the last request was exactly this one permission under this code. It then
	 * grants the permission and reports the grant through the activity, as the system would.
	 */
	private void grant(final int requestCode, final String permission) {
		final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(requestCode, request.requestCode);
		assertArrayEquals(new String[]{permission}, request.requestedPermissions);
		shadowOf(activity.getApplication()).grantPermissions(permission);
		// Going through the activity also tests that it forwards the result to the bridge.
		activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
	}

	private String playRequest(final File soundFile) {
		// The player shadow only prepares sources it knows about, so this registers the file with
		// a length of 1000 ms and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(soundFile.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Names the file by its full path, with absolute set to true.
		return "{\"callbackId\": \"play\", \"absolute\": true, \"file\": \"" + soundFile.getPath() + "\"}";
	}

	private void record() {
		bridge.recordSound("{\"callbackId\": \"rec\"}");
		// Write permission is asked for first, and audio only after write is granted; codes 1002
		// and 1003 tell the two requests apart.
		grant(1002, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		grant(1003, Manifest.permission.RECORD_AUDIO);
		// The recording id is a run of digits, and the callback id is the one from the request.
		assertTrue(answer(), answer().matches("javascript:KHCallback\\(\"rec\", \\{\"recordId\": \"\\d+\"\\}\\)"));
	}

	@Test
	public void playSoundStartsThePlayerAndAnswersOnceGranted() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		bridge.playSound(playRequest(new File("/sdcard/sound.mp3")));
		// The answer and the player start only arrive once queued main-thread work has run.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("javascript:KHCallback(\"play\", {})", answer());
		assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer.getState());

		bridge.stopSound("{}");
		// stopSound releases the player, leaving it in END rather than just stopped.
		assertEquals(ShadowMediaPlayer.State.END, lastPlayer.getState());
	}

	@Test
	public void microphoneAvailableAnswersTheDevicesFeature() {
		// The answer follows the package manager's microphone feature flag, which is read anew on
		// each call.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		bridge.microphoneAvailable("{\"callbackId\": \"mic\"}");
		assertEquals("javascript:KHCallback(\"mic\", {\"microphoneAvailable\":true})", answer());

		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
		bridge.microphoneAvailable("{\"callbackId\": \"mic\"}");
		assertEquals("javascript:KHCallback(\"mic\", {\"microphoneAvailable\":false})", answer());
	}

	@Test
	public void recordSoundAsksBothPermissionsThenRecordsUntilStopped() {
		record();
		final File[] recordings = audioDirectory.listFiles();
		assertEquals(1, recordings.length);
		// One file per recording, named voice_ followed by digits, with a .3gp extension.
		assertTrue(recordings[0].getName(), recordings[0].getName().matches("voice_\\d+\\.3gp"));

		bridge.stopRecordSound("{\"callbackId\": \"stop\"}");
		final String stopAnswer = answer();
		// The stop answer gives that same file's path and its length as digits.
		assertTrue(stopAnswer, stopAnswer.matches("javascript:KHCallback\\(\"stop\", \\{\"file\": \"" + Pattern.quote(recordings[0].getPath()) + "\", \"length\": \\d+\\}\\)"));
	}

	@Test
	public void deleteVoiceRecordingsEmptiesTheAudioFolder() throws Exception {
		assertTrue(audioDirectory.mkdirs());
		assertTrue(new File(audioDirectory, "voice_1.3gp").createNewFile());

		// The files are removed but the folder is kept, so listFiles still returns an empty array.
		bridge.deleteVoiceRecordings();
		assertEquals(0, audioDirectory.listFiles().length);
	}

	@Test
	public void metaDataMergesAndOutlivesTheScreen() {
		// The first call stores a and b for the key and id pair lesson, 7.
		bridge.setMetaData("{\"callbackId\": \"s1\", \"itemKey\": \"lesson\", \"itemId\": \"7\", \"metaData\": {\"a\": 1, \"b\": 2}}");
		final String secondRequest = "{\"callbackId\":\"s2\",\"itemKey\":\"lesson\",\"itemId\":\"7\",\"metaData\":{\"b\":3}}";
		bridge.setMetaData(secondRequest);
		// The answer echoes the request itself, so the compact literal is compared byte for byte.
		assertEquals("javascript:KHCallback(\"s2\", " + secondRequest + ")", answer());

		// Recreating the activity produces a new bridge, so the stored data can't live only in the
		// old one.
		controller.recreate();
		attach();
		bridge.getMetaData("{\"callbackId\": \"g\", \"itemKey\": \"lesson\", \"itemId\": \"7\"}");
		// The data is merged: a is kept from the first call, and b is replaced by the second, 2
		// becoming 3.
		assertEquals("javascript:KHCallback(\"g\", {\"a\":1,\"b\":3})", answer());

		bridge.getMetaData("{\"callbackId\": \"g\", \"itemKey\": \"lesson\", \"itemId\": \"8\"}");
		// An id that was never stored answers with an empty object, not an error.
		assertEquals("javascript:KHCallback(\"g\", {})", answer());
	}

	@Test
	public void percentSignsInAnsweredValuesSurviveTheJavascriptUrl() {
		bridge.setMetaData("{\"callbackId\":\"s\",\"itemKey\":\"lesson\",\"itemId\":\"7\",\"metaData\":{\"done\":\"100%\"}}");
		assertEquals("javascript:KHCallback(\"s\", {\"callbackId\":\"s\",\"itemKey\":\"lesson\",\"itemId\":\"7\",\"metaData\":{\"done\":\"100\\u0025\"}})", answer());
	}

	@Test
	public void deniedPermissionIsAskedForAndItsGrantResumesTheRequest() {
		bridge.playSound(playRequest(new File("/sdcard/later.mp3")));
		// Without read permission nothing is answered yet, and the last URL is still the content
		// page.
		assertEquals("file:///android_asset/content/index.html", answer());

		// Read permission uses code 1001; granting it resumes the waiting play request.
		grant(1001, Manifest.permission.READ_EXTERNAL_STORAGE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:KHCallback(\"play\", {})", answer());
	}

	@Test
	public void rationaleDialogsYesAsksAgain() {
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
		bridge.playSound(playRequest(new File("/sdcard/later.mp3")));
		// When a rationale is due, the bridge shows its dialog first and makes no request yet.
		assertNull(shadowOf(activity).getLastRequestedPermission());

		final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Nein", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals("Ja", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Yes leads to the normal request, which grant then checks and answers.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		grant(1001, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	@Test
	@Config(shadows = JavaScriptBridgeTest.FailingStopMediaRecorder.class)
	public void failedStopAnswersNoFileAndDeletesIt() {
		record();
		bridge.stopRecordSound("{\"callbackId\": \"stop\"}");

		// A failed stop answers with an empty path and zero length, and the half-written file is
		// removed.
		assertEquals("javascript:KHCallback(\"stop\", {\"file\": \"\", \"length\": 0})", answer());
		assertEquals(0, audioDirectory.listFiles().length);
	}

	@Test
	@Config(shadows = JavaScriptBridgeTest.FailingStopMediaRecorder.class)
	public void recordingAgainAfterAFailedStopStartsANewRecording() {
		record();
		// Both permissions are still granted from record, so this answers at once. A fresh id
		// shows that the failed recorder no longer blocks recording.
		bridge.recordSound("{\"callbackId\": \"again\"}");
		assertTrue(answer(), answer().matches("javascript:KHCallback\\(\"again\", \\{\"recordId\": \"\\d+\"\\}\\)"));
	}

	@Test
	@Config(shadows = JavaScriptBridgeTest.BusyMicrophoneMediaRecorder.class)
	public void recorderThatFailsToStartIsReleasedAndAnswered() {
		bridge.recordSound("{\"callbackId\": \"rec\"}");
		grant(1002, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		grant(1003, Manifest.permission.RECORD_AUDIO);

		// An empty id tells the page that recording did not start.
		assertEquals("javascript:KHCallback(\"rec\", {\"recordId\": \"\"})", answer());
		// The shadow kept in failed shows that the bridge released the recorder that threw.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, BusyMicrophoneMediaRecorder.failed.getState());
	}

	@Test
	public void requestWithoutCallbackIdGetsNoAnswer() {
		bridge.microphoneAvailable("{}");
		// Without a callback id, no javascript URL is loaded.
		assertEquals("file:///android_asset/content/index.html", answer());
	}

	/** The device's recorder failing to stop, as it does when no audio was captured. */
	@Implements(MediaRecorder.class)
	public static class FailingStopMediaRecorder extends ShadowMediaRecorder {

		@Implementation
		@Override
		protected void stop() {
			// Thrown on every stop, so each recording in these tests ends in failure.
			throw new RuntimeException("stop failed");
		}
	}

	/** The device's recorder failing to start, as it does when the microphone is busy. */
	@Implements(MediaRecorder.class)
	public static class BusyMicrophoneMediaRecorder extends ShadowMediaRecorder {

		/**
		 * Static because the test has no other handle on the recorder the bridge created; it is
		 * set on every start.
		 */
		static ShadowMediaRecorder failed;

		@Implementation
		@Override
		protected void start() {
			failed = this;
			throw new IllegalStateException("microphone busy");
		}
	}
}
