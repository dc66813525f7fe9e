/*
 * Text is read and written as UTF-8 bytes. getStringFromFile reads the whole stream into memory
 * through convertStreamToString. saveStringToFile and appendLine share write, which creates
 * missing parent folders before opening the stream in overwrite or append mode. Deletion walks
 * folders depth first, so each folder is already empty when its own delete runs.
 */
package com.privotec.publishingsdk.core.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers working on absolute paths; failures are logged and reported as false, 0 or null.
 */
public class PublishingSDKFileUtils {

    private static final String TAG = "PublishingSDKFileUtils";

    public PublishingSDKFileUtils() {
    }

    public boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    public String getStringFromFile(String path) {
        try {
            // convertStreamToString closes the stream; a missing file throws
            // FileNotFoundException, and the method returns null.
            return convertStreamToString(new FileInputStream(path));
        } catch (Exception e) {
            Log.e(TAG, "failed to read " + path + ": " + e);
            return null;
        }
    }

    public boolean saveStringToFile(String path, String content) {
        return write(path, content, false);
    }

    public boolean appendLine(String path, String line) {
        // The newline is added here, so each call adds exactly one line ending in \n.
        return write(path, line + "\n", true);
    }

    private boolean write(String path, String content, boolean append) {
        FileOutputStream out = null;
        try {
            File parent = new File(path).getParentFile();
            // The result of mkdirs is ignored; if the folder still cannot be made, opening the
            // stream throws and write returns false.
            if (parent != null && !parent.exists())
                parent.mkdirs();
            out = new FileOutputStream(path, append);
            out.write(content.getBytes("UTF-8"));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "failed to write " + path + ": " + e);
            return false;
        } finally {
            if (out != null) {
                try {
                    // A failed close is ignored, so the result stays true once the bytes have been
                    // written.
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public long getFileSize(String path) {
        // File.length returns 0 for a missing file, so a size of 0 does not prove the file exists.
        return new File(path).length();
    }

    public boolean makeDir(String path) {
        // mkdirs returns false when the folder already exists, not only when creation fails.
        return new File(path).mkdirs();
    }

    public boolean removeDir(String path) {
        return delete(new File(path));
    }

    public boolean removeFile(String path) {
        return delete(new File(path));
    }

    private boolean delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion;
        // failed child deletes are not checked, but they leave the folder non-empty, so its own
        // delete returns false.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                delete(child);
        }
        return file.delete();
    }

    public boolean rename(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    public String convertStreamToString(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1)
                out.write(buffer, 0, read);
            // Decoding once, after all bytes are collected, keeps a multi-byte UTF-8 character
            // intact when it is split across two 8192-byte reads.
            return out.toString("UTF-8");
        } finally {
            // Closes the caller's stream even when a read fails.
            is.close();
        }
    }
}
