package ch.dorlavo.android.commons.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File locations of the app and a file copy.
 */
public class Utils {

    /**
     * The app's folder on external storage, or its internal files folder when none is mounted.
     */
    public static File getStorageDirectory(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }

    public static File getStorageDir(Context context) {
        return getStorageDirectory(context);
    }

    /**
     * The same folder as getStorageDirectory, where ServerUploadTask looks for the files.
     */
    public static File getFailedUploadDirectory(Context context) {
        return getStorageDirectory(context);
    }

    public static File getCacheDirectory(Context context) {
        return context.getCacheDir();
    }

    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        }
    }
}
