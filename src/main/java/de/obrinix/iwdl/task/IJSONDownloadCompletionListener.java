/*
 * Callback that hands over a downloaded JSON file's URL and its text.
 */
package de.obrinix.iwdl.task;

public interface IJSONDownloadCompletionListener {

    public void onJSONFileDownloadFinished(String fileURL, String jsonFileContent);

}
