package de.obrinix.iwdl.bridge;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import de.obrinix.iwdl.R;
import de.obrinix.iwdl.activity.WebContainerActivity;
import de.obrinix.iwdl.helper.FileHelper;
import de.obrinix.iwdl.helper.SharedPreferencesHelper;
import de.obrinix.iwdl.sound.UIDMediaPlayer;
import de.obrinix.iwdl.sound.UIDMediaRecorder;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class connects the WebView to the native functions of the android system.
 * It allows to execute native functions via JavaScript and response back to the webpage via callbacks.
 */
public class JavaScriptBridge implements UIDMediaPlayer.OnPreparedListener, UIDMediaPlayer.OnCompletionListener, ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Tag for LogCat entries
	 */
	private static final String TAG = JavaScriptBridge.class.getName();

	/**
	 * The parent webcontainer activity which hosts this bridge
	 */
	private WebContainerActivity activity;

	/**
	 * The WebView on which the interaction will take place
	 */
	private WebView webView;

	/**
	 * The media player used to play sound files
	 */
	private UIDMediaPlayer mediaPlayer;

	/**
	 * The media recorder used to record sound files
	 */
	private UIDMediaRecorder mediaRecorder;

	/**
	 * The start time of the currently active recording, used to compute its length
	 */
	private Date recordStartDate;

	/**
	 * The path of the currently active voice record file
	 */
	private String activeVoiceRecordFilePath;

	/**
	 * The parameter string of the last request to play an audio file
	 */
	private String lastPlayAudioRequestString;

	/**
	 * The paremeter string of the last request to make an audio recording
	 */
	private String lastAudioRecordingRequestString;


	private static final String STORED_JSON_KEY = "storedJSON";
	private static final String VOICE_RECORD_FILE_NAME = "voice";
	private static final String VOICE_RECORD_FILE_ENDING = "3gp";

	/**
	 * Request codes shared by onRequestPermissionsResult and showAlertDialog; they must stay
	 * distinct.
	 */
	private static final int READ_EXTERNAL_STORAGE_ID = 1001;
	private static final int WRITE_EXTERNAL_STORAGE_ID = 1002;
	private static final int RECORD_AUDIO_PERMISSION_REQUEST_ID = 1003;

	public JavaScriptBridge(final WebContainerActivity activity, final WebView webView) {
		this.activity = activity;
		this.webView = webView;
		this.mediaPlayer = new UIDMediaPlayer();
	}

	/**
	 * Fields are nulled after release, so calling this more than once releases nothing twice.
	 */
	public void shutdown() {
		if(mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if(mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}


	public void performJavascript(final String javaScriptStatementString) {
		Log.d(TAG, "executing JS: " + javaScriptStatementString);

		// JavascriptInterface methods run on a WebView background thread, but loadUrl must be
		// called on the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(javaScriptStatementString);
			}
		});
	}

	/**
	 * Registers a callback at the webpage with the specified callbackId and the specified data string
	 *
	 * @param requestString The request string which needs to contain the callbackID
	 * @param dataString The data string that should be returned to the web page via callback
	 */
	public void performCallback(final String requestString, final String dataString) {
		try {
			final JSONObject requestObject = new JSONObject(requestString);
			// The data is JSON, whose % and line separators can only stand inside its strings, where
			// their \\u escapes mean the same.
			final String statement = "javascript:KHCallback(" + toJavaScriptString(requestObject.getString("callbackId")) + ", " + escapeForJavaScriptUrl(dataString) + ")";
			performJavascript(statement);
		}
		catch(final JSONException je) {
			// A request without a callbackId is only logged, and the page gets no answer.
			je.printStackTrace();
		}
	}

	/**
	 * Converts the given value into a JavaScript string literal that can be embedded into a javascript: URL
	 *
	 * @param value The value to convert
	 * @return The quoted and escaped string literal
	 */
	private static String toJavaScriptString(final String value) {
		// quote() adds the surrounding quotes and escapes.
		return escapeForJavaScriptUrl(JSONObject.quote(value));
	}

	/**
	 * Escapes the characters that a javascript: URL would alter in the given JavaScript
	 *
	 * @param javaScript The JavaScript whose only % and line separators stand inside string literals
	 * @return The escaped JavaScript
	 */
	private static String escapeForJavaScriptUrl(final String javaScript) {
		// A javascript: URL is percent-decoded before it runs, so "%41" would turn into "A" unless
		// % is escaped. U+2028 and U+2029 end a line inside older JavaScript string literals and
		// would break the literal.
		return javaScript
				.replace("%", "\\u0025")
				.replace("\u2028", "\\u2028")
				.replace("\u2029", "\\u2029");
	}

	/*---------------------- Interface functions ----------------------*/

	/**
	 * This function should be called when the html page has loaded. At this moment, the bridge is ready to be used
	 *
	 * @param requestMessageString The request message string which describes what the JavaScript start call looks like
	 */
	@JavascriptInterface
	public void htmlReady(final String requestMessageString) {
		Log.d(TAG, "htmlReady called");
	}

	/**
	 * Gets called when the webContainer loads the media files
	 *
	 * @param requestMessageString The request string of the play sound call
	 */
	@JavascriptInterface
	public void playSound(final String requestMessageString) {
		Log.d(TAG, requestMessageString);

		// Any current sound is stopped first, so at most one player exists at a time.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		// Kept so that onRequestPermissionsResult can resume playback after the permission is
		// granted.
		lastPlayAudioRequestString = requestMessageString;

		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog's Yes button repeats the permission request. No leaves the
			// page's request unanswered.
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
				showAlertDialog(READ_EXTERNAL_STORAGE_ID, "Berechtigung fehlt", "Bitte erlauben Sie der IWDL App den Zugriff auf das Dateisystem, um Audioaufnahmen abspielen zu k\u00f6nnen");
			}
			else {
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_ID);
			}
		}
		else {
			startPlayingSound(requestMessageString);
		}
	}

	private void startPlayingSound(final String requestMessageString) {
		try {
			final JSONObject parameterObject = new JSONObject(requestMessageString);

			mediaPlayer = new UIDMediaPlayer();
			mediaPlayer.setRequestParameterString(requestMessageString);

			// check if the file should be loaded from inside the asset bundle or directly via the file system
			if(parameterObject.getBoolean("absolute")) {
				final String soundFilePath = parameterObject.getString("file");
				mediaPlayer.setDataSource(soundFilePath);
			}
			else {
				final AssetFileDescriptor afd = activity.getAssets().openFd("content" + parameterObject.getString("file"));
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}

			mediaPlayer.setLooping(false);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// prepareAsync returns at once. onPrepared starts playback and sends the callback.
			mediaPlayer.prepareAsync();
		} catch (JSONException | IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets called when the webContainer stops the media files
	 *
	 * @param requestMessageString The request string of the play sound call
	 */
	@JavascriptInterface
	public void stopSound(final String requestMessageString) {
		if(mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onPrepared(final UIDMediaPlayer uidMediaPlayer) {
		uidMediaPlayer.start();
		// The page is answered only once playback has actually started.
		performCallback(uidMediaPlayer.getRequestParameterString(), "{}");
	}

	@Override
	public void onCompletion(final UIDMediaPlayer uidMediaPlayer) {

	}

	/**
	 * Used to check if the device is capable of record sounds
	 * @param requestMessageString The request string of the microphone availability call
	 */
	@JavascriptInterface
	public void microphoneAvailable(final String requestMessageString) {
		final boolean micPresent = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
		try {
			final JSONObject payload = new JSONObject();
			payload.put("microphoneAvailable", micPresent);
			performCallback(requestMessageString, payload.toString());
		}
		catch(final JSONException je) {
			je.printStackTrace();
		}
	}


	@JavascriptInterface
	public void recordSound(final String requestMessageString) {

		// Stop the current recording as this call will tell us to always start a new one
		if(mediaRecorder != null) {
			try {
				mediaRecorder.stop();
			}
			catch(final RuntimeException ex) {
				// stop() throws when no valid audio was captured yet; the recorder is released anyway.
				ex.printStackTrace();
			}
			releaseMediaRecorder();
		}

		// Kept so that a permission grant can replay this request later.
		lastAudioRecordingRequestString = requestMessageString;

		// The write permission is checked before the microphone. Each grant re-enters recordSound
		// through onRequestPermissionsResult, so the next missing permission is requested in turn.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showAlertDialog(WRITE_EXTERNAL_STORAGE_ID, "Berechtigung fehlt", "Bitte erlauben Sie der IWDL App den Zugriff auf das Dateisystem, um Audioaufnahmen speichern zu k\u00f6nnen");
			}
			else {
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_ID);
			}
		}
		else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
				showAlertDialog(RECORD_AUDIO_PERMISSION_REQUEST_ID, "Berechtigung fehlt", "Bitte erlauben Sie der IWDL App den Zugriff auf das Mikrophon, um Audioaufnahmen speichern zu k\u00f6nnen");
			}
			else {
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_PERMISSION_REQUEST_ID);
			}
		}
		else {
			startRecording(requestMessageString);
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		switch (requestCode) {
			case READ_EXTERNAL_STORAGE_ID: {
				// An empty grantResults means the request was cancelled and is treated as a
				// denial. The page receives no callback in that case.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startPlayingSound(lastPlayAudioRequestString);
				}
				return;
			}
			case WRITE_EXTERNAL_STORAGE_ID: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					recordSound(lastAudioRecordingRequestString);
				}
				return;
			}
			case RECORD_AUDIO_PERMISSION_REQUEST_ID: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					recordSound(lastAudioRecordingRequestString);
				}
				return;
			}
		}
	}

	private void startRecording(final String requestMessageString) {
		try {
			// The file name uses the current milliseconds, so two recordings in the same
			// millisecond would share one path.
			activeVoiceRecordFilePath = generateUniqueVoiceRecordFilePath();
			FileHelper.createFileIfNonExistent(activeVoiceRecordFilePath);

			mediaRecorder = new UIDMediaRecorder();
			// MediaRecorder requires this order: source, output format, encoder, output file,
			// prepare, start. Setting the encoder before the format throws an
			// IllegalStateException.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mediaRecorder.setOutputFile(activeVoiceRecordFilePath);
			mediaRecorder.prepare();
			mediaRecorder.start();
			// The start time is taken after start(), so preparation time is not counted in the
			// length.
			recordStartDate = new Date();

			performCallback(requestMessageString, "{\"recordId\": \"" + mediaRecorder.getUID() + "\"}");
		} catch (Exception e) {
			e.printStackTrace();
			// A recorder that failed to prepare or start is released, and the page gets an empty
			// recordId, as a failed stop gets an empty file.
			if(mediaRecorder != null) {
				releaseMediaRecorder();
			}
			performCallback(requestMessageString, "{\"recordId\": \"\"}");
		}
	}

	/**
	 * Generates the full path to the voice record file with the current timestamp in milliseconds
	 * [AUDIO_DIRECTORY]/voice_[MILLISECONDS].3gp
	 * @return The full path to the voice record file
	 */
	private String generateUniqueVoiceRecordFilePath() {
		final long milliSeconds = System.currentTimeMillis();
		final String fileName = VOICE_RECORD_FILE_NAME + "_" + milliSeconds + "." + VOICE_RECORD_FILE_ENDING;

		return FileHelper.getAudioDirectory(activity) + "/" + fileName;
	}

	/**
	 * Stops the currently active voice record
	 * @param requestMessageString The original request string
	 */

	@JavascriptInterface
	public void stopRecordSound(final String requestMessageString) {
		Log.d(TAG, requestMessageString);

		if(mediaRecorder != null) {
			try {
				// stop() throws a RuntimeException when no valid audio was captured. The partial
				// file is then deleted, and the page receives an empty file with length 0.
				mediaRecorder.stop();
			}
			catch(final RuntimeException ex) {
				// this is to prevent cases in which the recording did not start
				// as expected and thus could not be stopped
				new File(activeVoiceRecordFilePath).delete();
				performCallback(requestMessageString, "{\"file\": \"\", \"length\": 0}");
				return;
			}
			finally {
				// finally also runs on the early return, so the recorder is released on both
				// paths.
				releaseMediaRecorder();
			}

			// Length is in milliseconds. Example: started at 1000 and stopped at 4500 gives 3500.
			final long recordDuration = new Date().getTime() - recordStartDate.getTime();

			performCallback(requestMessageString, "{\"file\": \"" + activeVoiceRecordFilePath + "\", \"length\": " + recordDuration + "}");
		}

	}

	/**
	 * Releases the mediaRecorder instance
	 * TODO: Not sure if the reset call is required
	 */
	private void releaseMediaRecorder() {
		// reset returns the recorder to its idle state before release.
		mediaRecorder.reset();
		mediaRecorder.release();
		mediaRecorder = null;
	}

	public void checkIfBackIsPossible() {
		// The page decides whether Back stays inside the content; the activity is left only if the
		// page calls leaveByBackButton.
		performJavascript("javascript:ui.goBack()");
	}

	/**
	 * Gets called when the user is attempting to leave the activity when the html content indicated this is possible
	 */
	@JavascriptInterface
	public void leaveByBackButton() {
		activity.leaveByBackButton();
	}

	/**
	 * This method will be called by the webpage when the user has finally decided to delete all recordings
	 */
	@JavascriptInterface
	public void deleteVoiceRecordings() {
		// simply delete all files in the audio directory
		final File audioDirectoryFile = new File(FileHelper.getAudioDirectory(activity));
		// Only entries directly inside the audio directory are deleted. The listing is null while
		// the directory is missing or cannot be read.
		final File[] audioFiles = audioDirectoryFile.listFiles();
		if (audioFiles != null) {
			for (final File file : audioFiles) {
				file.delete();
			}
		}
	}

	private void showAlertDialog(final int permissionId, final String newTitle, final String newMessage) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		// set title
		builder.setTitle(newTitle);

		// set dialog message
		builder.setMessage(newMessage);

		// Add the buttons
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				String androidPermissionId = null;
				int iwdlPermissionId = 0;

				if (permissionId == READ_EXTERNAL_STORAGE_ID) {
					androidPermissionId = Manifest.permission.READ_EXTERNAL_STORAGE;
					iwdlPermissionId = READ_EXTERNAL_STORAGE_ID;
				}
				else if (permissionId == WRITE_EXTERNAL_STORAGE_ID) {
					androidPermissionId = Manifest.permission.WRITE_EXTERNAL_STORAGE;
					iwdlPermissionId = WRITE_EXTERNAL_STORAGE_ID;
				}
				else if (permissionId == RECORD_AUDIO_PERMISSION_REQUEST_ID) {
					androidPermissionId = Manifest.permission.RECORD_AUDIO;
					iwdlPermissionId = RECORD_AUDIO_PERMISSION_REQUEST_ID;
				}

				// The request code matches the one the dialog was opened for, so
				// onRequestPermissionsResult resumes the right pending request.
				ActivityCompat.requestPermissions(activity, new String[]{androidPermissionId}, iwdlPermissionId);
			}
		};

		// positive button
		builder.setPositiveButton(activity.getString(R.string.YES), listener);

		// negative button
		builder.setNegativeButton(activity.getString(R.string.NO), null);

		builder.show();
	}

	@JavascriptInterface
	public void setMetaData(final String requestMessageString) {
		Log.d(TAG, "setMetaData was called");

		try {
			// fetch the meta data object
			final JSONObject parameterObject = new JSONObject(requestMessageString);
			final JSONObject newMetaDataObject = parameterObject.getJSONObject("metaData");

			// get the stored json object from shared preferences
			final String storedJSONString = SharedPreferencesHelper.getPreferencesString(activity, STORED_JSON_KEY, "{}");
			final JSONObject storedJSONObject = new JSONObject(storedJSONString);

			// the data is stored nested by itemKey and then by itemId
			JSONObject storedSubObject = new JSONObject();
			JSONObject storedSubSubObject = new JSONObject();
			if (storedJSONObject.has(parameterObject.getString("itemKey"))) {
				storedSubObject = storedJSONObject.getJSONObject(parameterObject.getString("itemKey"));
				if(storedSubObject.has(parameterObject.getString("itemId"))) {
					storedSubSubObject = storedSubObject.getJSONObject(parameterObject.getString("itemId"));
				}
			}

			// We need to 'merge' the old meta data values with the new ones, so exisiting data won't get lost
			final JSONObject mergedSubSubObject = new JSONObject();
			// Stored values are copied first and new values second, so a key present in both takes
			// the new value. Example: stored {"a":1,"b":2} and new {"b":3} give {"a":1,"b":3}.
			// Keys can be added or changed here, never removed.
			for (JSONObject obj : new JSONObject[]{ storedSubSubObject, newMetaDataObject }) {
				final Iterator<String> it = obj.keys();
				while (it.hasNext()) {
					final String key = it.next();
					mergedSubSubObject.put(key, obj.get(key));
				}
			}

			// store the merged objects
			// Nota bene: All the previous sub objects (subSubObject, SubObject) need to be overwritten
			storedSubObject.put(parameterObject.getString("itemId"), mergedSubSubObject);
			storedJSONObject.put(parameterObject.getString("itemKey"), storedSubObject);
			SharedPreferencesHelper.putPreferencesString(activity, STORED_JSON_KEY, storedJSONObject.toString());

			// The callback echoes the request parameters, not the merged result.
			performCallback(requestMessageString, parameterObject.toString());
		}
		catch(final JSONException je) {
			je.printStackTrace();
		}
	}


	@JavascriptInterface
	public void getMetaData(final String requestMessageString) {
		Log.d(TAG, "getMetaData was called");

		try {
			// parse the request parameters
			final JSONObject parameterObject = new JSONObject(requestMessageString);

			// get the stored json object from shared preferences
			final String storedJSONString = SharedPreferencesHelper.getPreferencesString(activity, STORED_JSON_KEY, "{}");
			final JSONObject storedJSONObject = new JSONObject(storedJSONString);

			// the data is stored nested by itemKey and then by itemId
			JSONObject storedSubSubObject = new JSONObject();
			// An unknown itemKey or itemId answers with "{}" rather than an error.
			if (storedJSONObject.has(parameterObject.getString("itemKey"))) {
				final JSONObject storedSubObject = storedJSONObject.getJSONObject(parameterObject.getString("itemKey"));
				if(storedSubObject.has(parameterObject.getString("itemId"))) {
					storedSubSubObject = storedSubObject.getJSONObject(parameterObject.getString("itemId"));
				}
			}

			performCallback(requestMessageString, storedSubSubObject.toString());
		}
		catch(final JSONException je) {
			je.printStackTrace();
		}
	}
}
