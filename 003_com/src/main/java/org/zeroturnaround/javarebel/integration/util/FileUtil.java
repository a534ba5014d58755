/*
 * File helpers: stream copying with quiet closing, a copy that is skipped when the target's
 * Adler-32 checksum matches the source, recursive deletion that throws on the first file it cannot
 * remove, extension lookup, and a write test for a directory. The copy methods share the private
 * copy loop, which neither closes nor flushes. Each public caller closes both streams in a finally
 * block and ignores errors from close.
 */
package org.zeroturnaround.javarebel.integration.util;

import com.talnolio.javarebel.vw;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.zip.Adler32;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class FileUtil {
	private static final Logger log = LoggerFactory.getLogger("Util");

	public static void copyFile(File source, File dest) throws IOException {
		if (log.isEnabled()) log.log("Copying " + source + " to " + dest);
		FileInputStream fis = new FileInputStream(source);
		FileOutputStream fos = new FileOutputStream(dest);
		try {
			copy(fis, fos);
		} finally {
			closeQuietly(fis);
			closeQuietly(fos);
		}
	}

	public static boolean copyIfChanged(URL source, File dest) throws IOException {
		if (dest.exists()) {
			byte[] bytes;
			Adler32 old = new Adler32();
			// The whole destination and the whole source are read into memory and checksummed.
			// Equal checksums are taken to mean equal content, and the method returns false
			// without writing.
			bytes = IoUtil.getBytesAndClose(new FileInputStream(dest));
			old.update(bytes, 0, bytes.length);

			Adler32 cksum = new Adler32();
			bytes = IoUtil.getBytesAndClose(source.openStream());
			cksum.update(bytes, 0, bytes.length);

			if (old.getValue() == cksum.getValue()) {
				return false;
			}
		}
		// Reached when dest does not exist or the checksums differ; the source URL is opened a
		// second time for the copy.
		copyAndClose(source.openStream(), dest);
		return true;
	}

	/**
	 * Takes ownership of is, which is closed even if the copy fails.
	 */
	public static void copyAndClose(InputStream is, File dest) throws IOException {
		FileOutputStream fos = new FileOutputStream(dest);
		try {
			copy(is, fos);
		} finally {
			closeQuietly(is);
			closeQuietly(fos);
		}
	}

	private static void copy(InputStream fis, OutputStream fos) throws IOException {
		byte[] buffer = new byte[4096];
		int c = 0;
		// read returns -1 only at end of stream, and each chunk of up to 4096 bytes is written
		// with its actual length.
		while((c = fis.read(buffer)) != -1) {
			fos.write(buffer, 0, c);
		}
	}

	/**
	 * Force delete is not provided by standard Java library,
	 * and the default File.delete() method only works on files
	 * it cannot delete a directory and it's nested sub-directories.
	 *
	 * @throws IOException if a file or directory could not be deleted
	 */
	public static void forceDelete(File fileToDelete) throws IOException {
		if (log.isEnabled()) log.log("Deleting " + fileToDelete);
		doForceDelete(fileToDelete);
		if (log.isEnabled()) log.log("Deleted " + fileToDelete);
	}

	/**
	 * Children are removed before their directory, since File.delete fails on a non-empty
	 * directory.
	 */
	private static void doForceDelete(File file) throws IOException {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) { // null if security restricted
				for (int i = 0; i < files.length; i++) {
					doForceDelete(files[i]);
				}
			}
		}
		// Also runs for directories. If their listing came back null, the children remain and this
		// delete throws IOException.
		delete(file);
	}

	private static void delete(final File fileToDelete) throws IOException {
		// The deletion runs inside doPrivileged, so the permission check uses this class's
		// permissions rather than those of its callers.
		boolean success = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return Boolean.valueOf(fileToDelete.delete());
			}
		});
		if (!success) {
			throw new IOException("Could not delete " + fileToDelete);
		}
	}

	public static String getExtension(File f) {
		String path = f.getName();

		// The dot is searched in the file name only: "a.d/x" gives null; no dot gives null.
		int i = path.lastIndexOf('.');
		// "archive.tar.gz" gives "gz", and "file." gives an empty string.
		return (i == -1) ? null : path.substring(i + 1);
	}

	private static void closeQuietly(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException ignore) {
			}
		}
	}

	private static void closeQuietly(OutputStream os) {
		if (os != null) {
			try {
				os.close();
			} catch (IOException ignore) {
			}
		}
	}

	public static boolean canWriteToDir(File dir) {
		if (dir == null) {
			return false;
		}
		// A missing directory is created together with its parents, and a failed creation returns
		// false.
		if (!dir.exists() && !dir.mkdirs()) {
			return false;
		}
		if (!dir.isDirectory() || !dir.canRead() || !dir.canWrite()) {
			return false;
		}
		// The suffix is the current time in milliseconds modulo 1000, so it ranges from 0 to 999.
		// For example, a time ending in 12345 gives "permissions_check_345".
		String testFileName = "permissions_check_" + System.currentTimeMillis() % 1000;
		File testFile = new File(dir, testFileName);
		try {
			// The result of createNewFile is not checked, so a file that already has that name is
			// tested as well.
			testFile.createNewFile();
			return testFile.canRead() && testFile.canWrite();
		} catch (IOException e) {
			return false;
		} catch (SecurityException e) {
			return false;
		} finally {
			vw.a_4(testFile);
		}
	}
}
