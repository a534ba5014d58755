/*
 * Static helpers for a deployment directory. They build a map from each file's root-relative path
 * to a digest of its contents, walking subdirectories recursively. They also remove a directory,
 * renaming it aside when deletion leaves it behind.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Provides all sorts of operations with deployment files.
 */
class DeploymentFiles
{
	private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

	private DeploymentFiles()
	{
		// not be instantiated
	}

	public static Map<String, String> buildHashes(File dir, boolean filterWeb) throws IOException
	{
		final HashMap map = new HashMap();
		// A null filter makes listFiles accept every entry. With filterWeb, WarFileFilter prunes
		// WEB-INF/classes and WEB-INF/lib along with their whole subtrees, since a rejected
		// directory is never entered.
		collectHashes(dir, dir, map, (filterWeb ? new WarFileFilter() : null));
		return map;
	}

	private static void collectHashes(File root, File dir, Map<String, String> hashes, FileFilter filter)
			throws IOException
	{
		if (!dir.isDirectory())
		{
			throw new RuntimeException(dir + " is not a directory");
		}
		final URI rootUri = root.toURI();
		final File[] files = dir.listFiles(filter);
		for (int i = 0; i < files.length; i++)
		{
			final File f = files[i];
			if (f.isFile())
			{
				// Keys are relative to the original root, not the current dir, and %20 is turned
				// back into a space: root /d/ and file /d/a b/X.class give the key "a b/X.class".
				hashes.put(rootUri.relativize(f.toURI()).toString().replaceAll("%20", " "), hashFile(f));
			}
			else if (f.isDirectory())
			{
				collectHashes(root, f, hashes, filter);
			}
		}
	}

	private static String hashFile(File f) throws IOException
	{
		final byte[] data = FileCleaner.readFileBytes(f);
		return HexDigestUtil.md5Hex(data);
	}
	
	public static void deleteDeploymentDir(final File d)
	{
        log.log("Trying to remove deploymentDir: " + d);
        try {
        	FileUtil.deleteDirectory(d, false);
        }
        catch (final Exception e) {
            log.error(e);
        }
        if (d.exists()) {
            log.log("Deleting dir failed. Trying to rename it");
            try {
                // createTempFile only reserves a unique name; that file is deleted so the
                // directory can be renamed onto the path. A failed rename ends in
                // RuntimeException.
                final File f = File.createTempFile("jrebel", "$");
                f.delete();
                if (!d.renameTo(f)) {
                    log.log("Unable to rename deploymentDir");
                    throw new RuntimeException("Unable to remove deploymentDir");
                }
                log.log("Successfully renamed deploymentDir to " + f + " as a last resort");
            }
            catch (final IOException e2) {
                log.error(e2);
                throw new RuntimeException("Unable to remove deploymentDir", e2);
            }
        }
    }
}
