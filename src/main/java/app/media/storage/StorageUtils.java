/*
 * Builds a File for a named sub-folder of the app's cache folder and calls mkdirs when it does not
 * exist yet, so a nested name creates every missing level.
 */
package app.media.storage;

import android.content.Context;

import java.io.File;

public class StorageUtils {

    /** A sub-folder of the app's cache folder, created when missing. */
    public static File getDirectory(Context context, String name) {
        File directory = new File(context.getCacheDir(), name);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }
}
