/*
 * Downloads one file in the background to a local path, sending a Basic Authorization header, then
 * notifies a listener on the main thread. Any failure is only printed. The listener is called
 * either way with the URL, the size passed in and the path, so it must check the file itself.
 */
package de.obrinix.iwdl.task;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class BinaryFileDownloadTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = BinaryFileDownloadTask.class.getSimpleName();

    private String fileURL;
    /**
     * Never read during the download; it is only handed back to the listener.
     */
    private long fileSize;
    private String filePath;
    private IBinaryDownloadCompletionListener downloadCompletionListener;

    public BinaryFileDownloadTask(String fileURL, long fileSize, String filePath, IBinaryDownloadCompletionListener downloadCompletionListener) {

        this.fileURL = fileURL;
        this.fileSize = fileSize;
        this.filePath = filePath;
        this.downloadCompletionListener = downloadCompletionListener;
    }

    @Override
    protected Void doInBackground(Void... params) {

        Log.d(TAG, "downloading " + fileURL);

        try {

            URL url = new URL(fileURL);

            URLConnection connection = url.openConnection();

            String authorizationString = "Basic " + Base64.encodeToString(("USERNAME:PASSWORD").getBytes(), Base64.NO_WRAP);
            connection.setRequestProperty("Authorization", authorizationString);

            connection.connect();

            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(filePath);

            // Each read copies at most 1024 bytes; a 2500-byte body could arrive as 1024, 1024 and
            // 452 bytes before read returns -1.
            byte buffer[] = new byte[1024];

            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {

                output.write(buffer, 0, bytesRead);
            }

            output.flush();
            output.close();
            input.close();

        } catch (Exception e) {

            e.printStackTrace();
        }

        Log.d(TAG, "done downloading " + fileURL);

        return null;
    }

    @Override
    protected void onPostExecute(Void nothing) {

        super.onPostExecute(nothing);

        // Runs on the main thread after doInBackground, even when the download threw.
        this.downloadCompletionListener.onBinaryFileDownloadFinished(this.fileURL, this.fileSize, this.filePath);
    }
}
