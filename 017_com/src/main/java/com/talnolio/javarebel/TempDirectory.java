/*
 * Resolves once, during class initialization, a directory for temporary files and tells whether a
 * file lies inside it. Candidate parents are tried in order: the configured directory from
 * RebelFeatures.getTempDir(), the folder holding the jar from RebelJarUtil, then the writable home
 * directory. In each, a subdirectory named after the specification title plus "-temp" is used or
 * created. If none succeeds, class initialization fails with IllegalStateException.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class TempDirectory {

	private static final Logger LOG = LoggerFactory.getLogger("Core");

	/**
	 * Static initializers run in textual order, so this name is set before the static block below
	 * calls resolveTempDir.
	 */
	private static final String tempDirName = RebelFeatures.getSpecificationTitle2()+"-temp";

	private static final File tempDir;
	static {
		tempDir = resolveTempDir();
	}

	public static File getTempDir() {
		return tempDir;
	}

	private static File findUserTempDir() {
		File tempDir = null;
		String configTempDir = RebelFeatures.getTempDir();
		if (configTempDir != null) {
			try {
				tempDir = new File(configTempDir);
				// The configured directory is created only one level deep, then rejected with a
				// console message if it is not a writable directory, e.g. a path naming an
				// existing regular file.
				if (!tempDir.exists()) {
					tempDir.mkdir();
				}
				if (!tempDir.isDirectory()) {
					LOG.echo(configTempDir + " is not a directory");
					tempDir = null;
				} else if (!tempDir.canWrite()) {
					LOG.echo(configTempDir + " is readonly");
					tempDir = null;
				} else if (LOG.isEnabled()) {
					LOG.log("Using user temp directory : " + configTempDir);
				}
			} catch (Exception ex) {
				final String msg = "Could not find directory for temp files : " + configTempDir;
				LOG.echo(msg);
				LOG.log(msg);
				tempDir = null;
			}
		}
		return tempDir;
	}

	private static File resolveTempDir() {
		File tempDir = findUserTempDir();
		if (tempDir != null) {
			tempDir = ensureDirectory(new File(tempDir, tempDirName));
		}
		if (tempDir == null) {
			// try to use the directory containing rebel.jar
			File rebelJar = RebelJarUtil.getRebelJarPath();
			if (rebelJar != null) {
				rebelJar = rebelJar.getParentFile();
				if (rebelJar != null) {
					tempDir = ensureDirectory(new File(rebelJar, tempDirName));
				}
			}
		}
		if (tempDir == null) {
			File jrHome = RebelFeatures.getWritableDir();
			if (jrHome != null) {
				tempDir = ensureDirectory(new File(jrHome, tempDirName));
			}
		}
		if (tempDir == null) {
			throw new IllegalStateException("Could not find directory for temporary files.");
		}
		try {
			// The canonical path is the prefix that isInTempDir compares against.
			return tempDir.getCanonicalFile();
		} catch (Throwable t) {
			LOG.error("Problem with: " + tempDir, t);
			throw new IllegalStateException("Could not find directory for temporary files.");
		}
	}

	/**
	 * An existing path is returned as is, even a regular file; only a missing one is created, with
	 * all its parents, and null means creation failed.
	 */
	private static File ensureDirectory(File dir) {
		if (dir.exists()) {
			return dir;
		}
		return makeDirs(dir) ? dir : null;
	}

	private static boolean makeDirs(File dir) {
		try {
			return dir.mkdirs();
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isInTempDir(File f) {
		if (f == null) {
			return false;
		}
		String fPath = f.getPath();
		String tempPath = tempDir.getPath();
		// A plain string prefix test on the given path comes first; on a miss the canonical path
		// is tried, which matches relative paths or paths that resolve into the directory.
		if (fPath.startsWith(tempPath)) {
			return true;
		} else {
			try {
				fPath = f.getCanonicalPath();
				return fPath.startsWith(tempPath);
			} catch (Throwable t) {
				LOG.error(t);
				return false;
			}
		}
	}

}
