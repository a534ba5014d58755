/*
 * Copies a single file byte for byte, or a directory tree recursively. copyFile streams through a
 * 1 KB buffer and closes both streams in finally, ignoring close errors. copyDirectory creates
 * each destination directory, recurses into subdirectories, and copies plain files with
 * RebelFileUtil.copyFile rather than this class's copyFile.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class FileCopier {

	private static final Logger LOG = LoggerFactory.getLogger("Util");

	public static void copyFile(File src, File dest) throws Exception {
		FileInputStream fi = null;
		FileOutputStream fo = null;
		try {
			fi = new FileInputStream(src);
			fo = new FileOutputStream(dest);
			byte[] buf = new byte[1024];
			int read = 0;
			while ((read = fi.read(buf)) != -1) {
				fo.write(buf, 0, read);
			}
		} finally {
			try {
				if (fi != null) {
					fi.close();
				}
			} catch (IOException e) {
			}
			try {
				if (fo != null) {
					fo.close();
				}
			} catch (IOException e) {
			}
		}
	}
	public static void copyDirectory(File src, File dest) {
		// mkdir creates only the last path element and returns false if dest already exists, so
		// the destination must be absent while its parent exists.
		boolean created = dest.mkdir();

		if (!created) {
			throw new IllegalStateException("Could not create directory '" + dest + "'");
		}
		File[] subFiles = src.listFiles();
		if (subFiles == null) {
			throw new IllegalStateException("Could not get list of files for '" + src + "'");
		}
		for (int i = 0; i < subFiles.length; i++) {
			File subFile = subFiles[i];
			File destFile = new File(dest, subFile.getName());
			if (subFile.isDirectory()) {
				copyDirectory(subFile, destFile);
			} else {
				RebelFileUtil.copyFile(subFile, destFile);
			}
		}
	}

}
