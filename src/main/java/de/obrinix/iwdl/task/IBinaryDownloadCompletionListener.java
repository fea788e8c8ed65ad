/*
 * Receives the result of a binary download: the source URL, the expected size and the local path.
 */
package de.obrinix.iwdl.task;

public interface IBinaryDownloadCompletionListener {

    void onBinaryFileDownloadFinished(String fileURL, long fileSize, String fileLocalPath);
}
