/*
 * Builds paths under an iwdl folder on external storage, and creates or deletes files there.
 * createFileIfNonExistent treats a path that ends in the separator as a directory. For any other
 * path it creates the missing parents first and then the empty file. deleteDirectoryRecursively
 * removes children depth-first before the entry itself.
 */
package de.obrinix.iwdl.helper;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class FileHelper {

    private static final String TAG = FileHelper.class.getSimpleName();

    public static String getDeprecatedContentDirectory(Context context) {

        return getApplicationFilesDirectory() + "/content";
    }

    public static String getContentDirectory() {

        // FIXME Do not hardcode asset directory!
        return "file:///android_asset/content";
    }

    public static String getAudioDirectory(Context context) {

        return getApplicationFilesDirectory() + "/audio";
    }

    private static String getApplicationFilesDirectory() {

        // Every on-device path, such as .../iwdl/audio, is built on this external storage root.
        return Environment.getExternalStorageDirectory() + "/iwdl";
    }

    public static boolean createFileIfNonExistent(String pathToFile) {

        // Stays true when the path already exists or when mkdirs quietly returns false; only an
        // IOException turns it false.
        boolean result = true;

        try {

            File file = new File(pathToFile);

            if (!file.exists()) {

                // A path that does not exist yet is no directory, so its trailing separator marks one.
                if (pathToFile.endsWith(File.separator)) {

                    file.mkdirs();

                } else {

                    // Parents are created first because createNewFile throws an IOException when
                    // the directory above it is missing.
                    File parentDirectory = new File(file.getParent());

                    if (!parentDirectory.exists()) {

                        parentDirectory.mkdirs();
                    }

                    file.createNewFile();
                }
            }

        } catch (IOException ioe) {

            Log.e(TAG, "Could not create file " + pathToFile);
            ioe.printStackTrace();
            result = false;
        }

        return result;
    }

    public static void deleteDirectoryRecursively(File fileOrDirectory) {

        // listFiles() is null for a file, and for a directory that cannot be read.
        File[] children = fileOrDirectory.listFiles();

        if (children != null) {

            for (File child : children) {

                FileHelper.deleteDirectoryRecursively(child);
            }
        }

        // Runs after the recursion so that a directory is already emptied, because delete()
        // removes only empty directories.
        fileOrDirectory.delete();
    }
}
