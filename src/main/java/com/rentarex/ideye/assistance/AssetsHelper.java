/*
 * Reads a whole asset file into a String. getText opens the asset through the context's
 * AssetManager and hands the stream to getString, which decodes it as UTF-8 in chunks of 1024
 * chars into a StringBuilder. Each method closes what it opened in a finally block, so the reader
 * and the stream are released even when open or read throws.
 */
package com.rentarex.ideye.assistance;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetsHelper {
    private Context context;

    public AssetsHelper(Context context) {

        this.context = context;
    }

    private static String getString(InputStream inputStream) throws IOException {
        InputStreamReader inputStreamReader = null;

        try {
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            StringBuilder sb = new StringBuilder();
            final int BUFFER_SIZE = 1024;
            char[] buffer = new char[BUFFER_SIZE];
            while (true) {
                // read returns -1 at end of stream, which ends the loop; any positive count
                // appends just that many chars from the buffer.
                int rsz = inputStreamReader.read(buffer);
                if (rsz < 0) {
                    break;
                }
                sb.append(buffer, 0, rsz);
            }

            return sb.toString();
        } finally {
            if (inputStreamReader != null) {
                inputStreamReader.close();
            }
        }
    }

    public String getText(String fileName) throws IOException {

        InputStream inputStream = null;

        try {
            AssetManager am = context.getResources().getAssets();
            inputStream = am.open(fileName);
            return getString(inputStream);
        } finally {
            if (inputStream != null) {

                inputStream.close();
            }
        }
    }
}
