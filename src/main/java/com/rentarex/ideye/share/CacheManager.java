/*
 * Saves JPEG bytes into the app's external files directory under a timestamped name, and can wipe
 * that directory. The public save gets the directory from the application object, creates it if it
 * is absent, and then hands the bytes to the private stream writer. clear deletes the directory's
 * direct entries and then the directory itself.
 */
package com.rentarex.ideye.share;

import com.rentarex.ideye.assistance.IdMediaApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import plugin.utils.Logger;

public class CacheManager {

    private static final String LOG_TAG = "[iDeye] CacheManager";

    /**
     * The stream is closed in finally, so a failed write still releases the file; the IOException
     * still reaches the caller.
     */
    private static void save(File file, byte[] data) throws IOException {
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            stream.write(data);
            stream.flush();
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Only direct children are deleted, so a non-empty subdirectory fails to delete, and the
     * directory itself then fails too; failures are logged as warnings, not thrown.
     */
    private static void deleteDirectory(File path) {
        if (path.exists()) {
            for (File f : path.listFiles()) {
                if (f.delete()) {
                    Logger.i(LOG_TAG, "delete " + f.getPath());
                } else {
                    Logger.w(LOG_TAG, "can't delete " + f.getPath());
                }
            }
            if (path.delete()) {
                Logger.i(LOG_TAG, "delete " + path.getPath());
            } else {
                Logger.w(LOG_TAG, "can't delete " + path.getPath());
            }
        }
    }

    private static File getDir() {
        IdMediaApplication app = IdMediaApplication.getApplication();
        return app.getExternalFilesDir(null);
    }

    public static File save(byte[] data) throws IOException {
        File dir = getDir();
        if (!dir.exists()) {
            if (!dir.mkdir()) {
                throw new IOException("can't create " + dir.getPath());
            }
        }
        Date date = new Date();
        // Names have one-second resolution, so two saves within the same second resolve to the
        // same file, and FileOutputStream overwrites it.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        File saveFile = new File(dir, sdf.format(date) + ".jpg");
        save(saveFile, data);
        return saveFile;
    }

    public static void clear() {
        deleteDirectory(getDir());
    }
}
