package com.talnolio.liverebel.util.diff.simple;

import com.talnolio.liverebel.util.LiveRebelXml;

import java.io.IOException;
import java.util.Map;

/**
 * Holds the added, modified and deleted resources keyed by path. The maps passed in are kept and
 * changed in place, not copied.
 */
public class VersionListingDiff {
	private Map addedEntries;
	private Map deletedEntries;
	private Map modifiedEntries;

	public VersionListingDiff(Map addedEntries, Map modifiedEntries,
			Map deletedEntries) {
		this.addedEntries = addedEntries;
		this.modifiedEntries = modifiedEntries;
		this.deletedEntries = deletedEntries;
	}

	/**
	 * A path missing from a map is simply not removed there.
	 */
	public void excludeResource(String path) {
		addedEntries.remove(path);
		modifiedEntries.remove(path);
		deletedEntries.remove(path);
	}

	public Map getAddedEntries() {
		return addedEntries;
	}

	public Map getDeletedEntries() {
		return deletedEntries;
	}

	public Map getModifiedEntries() {
		return modifiedEntries;
	}

	/**
	 * Doesn't modify the embedded live application file. Instead the path is
	 * excluded from all listings and the liverebel.xml content is added under
	 * the added entries.
	 */
	public void replaceLiveRebelXml(String liverebelXmlPath, LiveRebelXml liverebelXml) throws IOException {
		// Excluding first leaves the path only under added entries, whatever it was before.
		excludeResource(liverebelXmlPath);
		VersionListingResource res = new VersionListingResource();
		res.setPath(liverebelXmlPath);
		// Carries the XML as UTF-8 bytes. crc stays null and the resource is not a directory.
		res.setContent(liverebelXml.getAsXml().getBytes("UTF-8"));
		addedEntries.put(res.getPath(), res);
	}
}
