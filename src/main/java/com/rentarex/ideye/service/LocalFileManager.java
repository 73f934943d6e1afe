/*
 * Reads and writes whole UTF-8 text files, either under an explicit directory path through the
 * static methods or in the app's private files area through an Android Context. Both routes share
 * writeText and getString, which wrap the raw stream, and each caller also closes its own stream
 * in finally. save and load wrap the instance methods, log any exception, and report failure as
 * false or null instead of throwing.
 */
package com.rentarex.ideye.service;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import plugin.utils.Logger;

public class LocalFileManager {

    private final static String LOG_TAG = "[iDeye] LocalFileManager";
    private Context context;

    /**
     * file dir取得関数
     * @param packagename package name
     * @return /data/data/{package_name}/files/
     */
    public static String getPath(String packagename) {
        // Builds the path by formatting alone and checks nothing on disk. For example, com.app
        // gives /data/data/com.app/files/.
        return String.format("/data/data/%s/files/", packagename);
    }

    //save file
    public static void saveFile(String dirpath, String fileName, String data) throws IOException {
        File dir = new File(dirpath);
        // mkdirs creates any missing parent directories as well. If it fails, the write stops with
        // an IOException.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Can't make directories.");
        }

        File file = new File(dirpath, fileName);
        // An existing file is kept here, and FileOutputStream then truncates it, so old content is
        // replaced rather than appended.
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("Can't create new file.");
        }

        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            writeText(out, data);
        } finally {
            // writeText has already closed this stream through its writer. A second close on a
            // FileOutputStream has no effect.
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Closing the PrintWriter flushes the UTF-8 encoder and also closes output. PrintWriter
     * records write errors internally instead of throwing, so a failed write does not raise an
     * exception here.
     */
    private static void writeText(OutputStream output, String text) throws IOException {
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new OutputStreamWriter(output, "UTF-8"));
            writer.append(text);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    //load file
    public static String loadTextFile(String dirpath, String fileName) throws IOException {
        // A missing file makes FileInputStream throw FileNotFoundException, which passes to the
        // caller.
        File file = new File(dirpath, fileName);

        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return getString(in);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Reads in 8192-char chunks until read returns -1, so an empty file gives an empty string.
     * Closing the reader also closes input.
     */
    private static String getString(InputStream input) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(input, "UTF-8"), 8192);
            StringBuilder stb = new StringBuilder();
            char[] buffer = new char[8192];
            int length;
            while ((length = reader.read(buffer)) != -1) {
                stb.append(buffer, 0, length);
            }
            return stb.toString();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }



    /**
     * The context decides whose private storage the instance methods use. It is not null-checked
     * here, so a null context fails only when a method opens a file.
     */
    public LocalFileManager(Context context) {
        this.context = context;
    }

    //save file on current context package/files
    public void saveFile(String fileName, String data) throws IOException {
        OutputStream out = null;
        try {
            // MODE_PRIVATE creates or replaces the file in this app's private storage.
            out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            writeText(out, data);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
    public String loadTextFile(String fileName) throws IOException {
        InputStream in = null;

        // openFileInput throws FileNotFoundException for a missing name and rejects names that
        // contain a path separator.
        try {
            in = context.openFileInput(fileName);
            return getString(in);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Returns true only if the write finished. Any exception, including one from a null context,
     * is logged with the file name and gives false.
     */
    public static boolean save(Context context, String fileName, String data) {
        boolean result = false;
        try {
            LocalFileManager fmgr = new LocalFileManager(context);
            fmgr.saveFile(fileName, data);
            result = true;
        } catch (Exception e) {
            Logger.e(LOG_TAG, "can't save " + fileName + ".");
        }
        return result;
    }

    /**
     * Returns null for a missing or unreadable file, while an empty file gives an empty string, so
     * callers can tell the two apart.
     */
    public static String load(Context context, String fileName) {
        String data = null;
        LocalFileManager fmgr = new LocalFileManager(context);
        try {
            data = fmgr.loadTextFile(fileName);
        } catch (Exception e) {
            Logger.e(LOG_TAG, "can't load " + fileName + ".");
        }
        return data;
    }
}
