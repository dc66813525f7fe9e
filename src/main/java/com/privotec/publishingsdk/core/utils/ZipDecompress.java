/*
 * Extracts each entry of a zip archive into a target directory, creating that directory and any
 * parent directories entries need. unzip returns false if any exception occurs, leaving files
 * already extracted in place. Entries whose resolved path falls outside the target are logged and
 * skipped.
 */
package com.privotec.publishingsdk.core.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipDecompress {

    private String mLocation;
    private String mZipFile;

    public ZipDecompress(String zipFile, String location) {
        mZipFile = zipFile;
        // The trailing separator lets entry names be appended directly to form paths.
        mLocation = location + "/";

        dirChecker("");
    }

    private void dirChecker(String dir) {
        File f = new File(mLocation + dir);

        if(!f.isDirectory()) {
            f.mkdirs();
        }
    }

    public boolean unzip() {
        boolean success = true;

        // Both streams are closed however the extraction ends.
        try (FileInputStream fin = new FileInputStream(mZipFile); ZipInputStream zin = new ZipInputStream(fin)) {
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                Log.v("ZipDecompress", "Unzipping " + ze.getName());

                // skip entries that would resolve outside the target directory
                File target = new File(mLocation + ze.getName());
                // Canonical paths resolve "..", so an entry named "../x.txt" lands in the target's
                // parent and is skipped; the added separator also rejects a sibling directory
                // whose name begins with the target's name.
                if (!target.getCanonicalPath().startsWith(new File(mLocation).getCanonicalPath() + File.separator)) {
                    Log.e("ZipDecompress", "Skipping entry outside target " + ze.getName());
                    continue;
                }

                String dirs = ze.getName();
                int endPos = dirs.lastIndexOf('/');
                if (endPos > 0) {
                    dirs = dirs.substring(0, endPos);
                    // Example: for the entry "a/b/c.txt" this creates mLocation + "a/b" before the
                    // file is written.
                    dirChecker(dirs);
                }
                if(ze.isDirectory()) {
                    dirChecker(ze.getName());
                } else {

                    try (FileOutputStream fout = new FileOutputStream(mLocation + ze.getName())) {

                        byte[] buffer = new byte[1024];
                        int length;

                        // read returns -1 at the end of the current entry, which ends the copy for
                        // this file only.
                        while ((length = zin.read(buffer))>=0) {
                            fout.write(buffer, 0, length);
                        }

                        zin.closeEntry();
                    }




                }

            }
        } catch(Exception e) {
            success = false;
            Log.e("ZipDecompress", "unzip", e);
        }

        return success;
    }

}
