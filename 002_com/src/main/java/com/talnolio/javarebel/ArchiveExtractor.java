/*
 * Unpacks a zip archive into a directory incrementally, comparing each entry against a map of
 * previously extracted paths and times and writing only entries that are new, changed or have no
 * known time. It returns a fresh insertion-ordered map of path to entry time for every entry that
 * lands inside the destination, and callers pass that map back in on the next run.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ArchiveExtractor {

	private static final Logger2 log = Logger2.getLogger("Core");

	public static Map<String, Long> extract(final File archive, Map<String, Long> entries, File dstDir) throws IOException {
		log.info("Extracting '{}' to directroy '{}'...", archive, dstDir);

		Map<String, Long> result = new LinkedHashMap<String, Long>();
		try (ZipFile zip = new ZipFile(archive)) {
			Enumeration<? extends ZipEntry> entryEnum = zip.entries();
			while (entryEnum.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry) entryEnum.nextElement();
				String path = zipEntry.getName();
				// Entry names that resolve outside dstDir, such as "../x", are skipped and left
				// out of the returned map.
				if (!isWithinDir(dstDir, path)) {
					log.info("Skipping entry '{}' located outside of directory '{}'", path, dstDir);
					continue;
				}
				// ZipEntry.getTime returns -1 when the time is unknown; such entries are stored as
				// null, which makes them extract on every run.
				Long time = null;
				if (zipEntry.getTime() != -1) {
					time = zipEntry.getTime();
				}
				result.put(path, time);

				// Entries whose known timestamp is unchanged are not extracted again
				if (time == null || !time.equals(entries.get(path))) {
					try (InputStream in = zip.getInputStream(zipEntry)) {
						HexDigestUtil.extractStream(in, path, zipEntry.isDirectory(), dstDir);
					} catch (IOException e) {
						// A failed write gets a null time, so a later run writes it again.
						log.errorToConsole("Could not write file '{}'", new File(dstDir, path), e);
						result.put(path, null);
					}
				}
			}
		}
		log.info("Extracting done for '{}'", archive);
		return result;
	}

	private static boolean isWithinDir(File dir, String path) throws IOException {
		String base = dir.getCanonicalPath();
		String target = new File(dir, path).getCanonicalPath();
		// The separator is appended so that a sibling such as "/tmp/war2" is not accepted as lying
		// inside "/tmp/war".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
}
