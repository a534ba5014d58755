/*
 * Computes an MD5 hex digest over a file or directory tree, feeding each relative path and then
 * each file's bytes into one digest. Manifest paths are skipped and an empty directory adds a
 * single zero byte. A fresh instance is made per call because the digest accumulates everything
 * written to it, and any failure is rethrown through ClassPathUtil.logAndRethrow.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Checksum {
	public static String checksum(File file) {
		LoggerFactory.getInstance().log("Generating checksum for '" + file + "'...");

		long start = System.currentTimeMillis();
		String checksum = computeDigest(file);
		long end = System.currentTimeMillis();

		LoggerFactory.getInstance().log("Generated checksum for '" + file + "' (" + (end - start) + " ms): " + checksum);
		return checksum;
	}

	private static String computeDigest(File file) {
		Checksum generator = new Checksum();
		try {
			generator.updateDigest(file, "");
			return generator.getDigest();
		}
		catch (Throwable e) {
			throw ClassPathUtil.logAndRethrow(e);
		}
	}

	/**
	 * Written bytes are thrown away; only the digest the stream updates is kept.
	 */
	private final DigestOutputStream digestStream = new DigestOutputStream(new NullOutputStream(), newMd5Digest());

	private Checksum() {
	}

	/**
	 * The top call uses path ""; children are joined with "/". For a root holding a/b.txt, the
	 * digest receives "a", then "a/b.txt" followed by that file's bytes.
	 */
	private void updateDigest(File file, String path) throws IOException {
		if (PathMatcher.isManifest(path)) {
			LoggerFactory.getInstance().trace("Ignored: " + path);
			return;
		}

		if (LoggerFactory.getInstance().isTraceEnabled()) LoggerFactory.getInstance().trace("Updating digest: " + path);

		digestStream.write(path.getBytes("UTF-8"));
		if (file.isFile()) {
			FileInputStream is = new FileInputStream(file);
			try {
				IoUtil.copy(is, digestStream);
			}
			finally {
				IoUtil.closeStream(is);
			}
		}
		else {
			File[] children = file.listFiles();
			// A null listing adds only the path bytes; the zero byte lets an empty directory hash
			// differently from an empty file with the same path.
			if (children != null) {
				if (children.length == 0) {
					LoggerFactory.getInstance().trace("Updating digest: empty directory found");
					digestStream.write(0);
				}
				else {
					String dirPath = "".equals(path) ? path : path + "/";
					for (int i = 0; i < children.length; i++) {
						File child = children[i];
						updateDigest(child, dirPath + child.getName());
					}
				}
			}
		}
	}

	private String getDigest() {
		byte[] digest = digestStream.getMessageDigest().digest();
		return HexDigestUtil.toHex(digest);
	}

	private static MessageDigest newMd5Digest() {
		try {
			return MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

}
