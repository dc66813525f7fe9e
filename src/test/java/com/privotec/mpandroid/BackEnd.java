/*
 * Prepares and starts the back-end server for tests, once per JVM: start rebuilds target/backend
 * from src/test/backend, zips its *.zip folders and keeps the started server in a static field
 * that later calls return.
 */
package com.privotec.mpandroid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

import com.privotec.backend.BackEndServer;

/**
 * Starts the back-end stand-in once per JVM on a fresh copy of src/test/backend, in which each
 * folder named *.zip is served as that zip.
 */
public final class BackEnd {
	private static BackEndServer sServer;

	private BackEnd() {
	}

	public static synchronized BackEndServer start() {
		if (sServer == null) {
			try {
				File root = new File("target/backend");
				FileUtils.deleteDirectory(root);
				FileUtils.copyDirectory(new File("src/test/backend"), root);
				zipFolders(root);
				sServer = new BackEndServer(root);
				sServer.start(new File("target/backend.p12"));
			} catch (Exception e) {
				throw new IllegalStateException("back-end stand-in did not start", e);
			}
		}
		return sServer;
	}

	public static void zipFolders(File dir) throws IOException {
		for (File child : dir.listFiles()) {
			if (!child.isDirectory()) {
				continue;
			}
			// Recursing first zips nested *.zip folders before their parent, so they end up inside
			// the outer archive as zip files.
			zipFolders(child);
			if (child.getName().endsWith(".zip")) {
				// The archive gets a .tmp name because the folder still holds the final name until
				// it is deleted and the file is renamed.
				File zip = new File(dir, child.getName() + ".tmp");
				Path base = child.toPath();
				try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
					for (File file : FileUtils.listFiles(child, null, true)) {
						out.putNextEntry(new ZipEntry(base.relativize(file.toPath()).toString()));
						Files.copy(file.toPath(), out);
						out.closeEntry();
					}
				}
				FileUtils.deleteDirectory(child);
				zip.renameTo(child);
			}
		}
	}
}
