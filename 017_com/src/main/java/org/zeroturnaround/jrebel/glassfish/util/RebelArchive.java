/*
 * Maps archive entry names under a fixed prefix onto files in a set of RebelSource directories.
 * addEntries adds every source path with the prefix prepended. findEntry strips the prefix and
 * returns the first source's file that exists and is accepted, or null.
 */
package org.zeroturnaround.jrebel.glassfish.util;

import java.io.File;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;

class RebelArchive {
	private final RebelSource[] sources;
	private final String prefix;

	public RebelArchive(String prefix, RebelSource[] sources) {
		ArchiveUtil.log.info("RebelArchive[sources={}, prefix={}]", sources, prefix);
		this.prefix = prefix;
		this.sources = sources;
	}

	@SuppressWarnings("unchecked")
	public void addEntries(Set<String> entries) {
		for (RebelSource source : sources) {
			for (String entryName : source.getAllPaths()) {
				entries.add(prefix + entryName);
			}
		}
	}

	public File findEntry(String name) {
		if (name.startsWith(prefix)) {
			String entryName = name.substring(prefix.length());
			for (RebelSource source : sources) {
				File entry = new File(source.getDir(), entryName);
				if (entry.exists() && source.acceptPath(entryName)) {
					return entry;
				}
			}
		}
		return null;
	}
}
