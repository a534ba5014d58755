/*
 * A Source over an extracted GlassFish 2 EAR whose module directories use '_' where the module
 * names have '.'. unpackTo copies the directory, renaming those module directories back to dotted
 * names through DirectoryNameMapper. packFrom copies the directory into the working directory,
 * then handles each module. An archive file is exploded and any leftover underscored directory is
 * deleted. A module present only as an underscored directory is moved to its dotted name. Finally
 * the jars in WEB-INF/lib are renamed.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Extracted GlassFish 2 EAR.
 * <p>
 * Modules extracted to the filesystem are stored in directories with '_'
 * instead of '.' in the directory name.
 */
public class GlassFish2EarDirectory extends Source {

	private final File directory;

	public GlassFish2EarDirectory(File directory) {
		this.directory = directory;
	}

	private Set getEntries() {
		return ConfigReader.getModuleNames(directory);
	}

	public void unpackTo(File destination) {
		Set entries = getEntries();
		// Without module names there is nothing to rename, so a plain copy is done.
		if (entries.isEmpty()) {
			DirectoryUtils.copy(directory, destination);
			return;
		}

		Set directories = new HashSet();
		for (Iterator iter = entries.iterator(); iter.hasNext();) {
			String entry = (String) iter.next();
			// Example: module "web.war" is looked for as directory "web_war".
			directories.add(entry.replace('.', '_'));
		}

		DirectoryUtils.copy(directory, destination, new DirectoryNameMapper(this, directories));
	}

	public void packFrom(File working) {
		DirectoryUtils.copy(directory, working);

		Set entries = getEntries();
		for (Iterator iter = entries.iterator(); iter.hasNext();) {
			String entry = (String) iter.next();
			File src = new File(working, entry);
			File unpacked = new File(working, entry.replace('.', '_'));

			// An underscored directory left next to an exploded archive is removed, so only the
			// dotted name remains.
			if (src.isFile()) {
				DirectoryUtils.explodeArchive(src);
				if (unpacked.isDirectory() && unpacked.exists()) {
					try {
						FileCleaner.deleteDirectory(unpacked);
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
			} else if (!src.exists() && unpacked.isDirectory()) {
				try {
					FileCleaner.moveDirectory(unpacked, src);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}

		}

		File lib = new File(new File(working, "WEB-INF"), "lib");
		SourceUtils.renameJarsIn(lib);
	}
	
	public String getPath() {
		return directory.getPath();
	}
	
	public String toString() {
		return "GlassFish2EarDir '" + getPath() + "'";
	}
}
