/*
 * Signals that a content file is still missing or corrupted after an update run.
 */
package de.obrinix.iwdl.exception;

public class ContentDownloadException extends Exception{

    public ContentDownloadException(String fileURLPath) {

        super("Content file " + fileURLPath + " missing or corrupted after running update process.");
    }
}
