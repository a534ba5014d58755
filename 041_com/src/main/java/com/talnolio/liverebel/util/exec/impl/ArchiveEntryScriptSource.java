/*
 * Backs a script with one named entry inside a zip archive, read again through ZipUtil on each
 * call rather than cached. The source counts as valid when the entry is present, and its text is
 * decoded with the given charset, or UTF-8 when none was given.
 */
package com.talnolio.liverebel.util.exec.impl;

import com.talnolio.liverebel.util.exec.ScriptSource;

import java.io.File;
import java.io.IOException;

import org.zeroturnaround.zip.ZipUtil;

public class ArchiveEntryScriptSource implements ScriptSource {
	
	private static final String DEFAULT_CHARSET = "UTF-8";
	
	private final File archive;
	private final String entryName;
	private String charset;
	
	public ArchiveEntryScriptSource(File archive, String entryName) {
		this.archive = archive;
		this.entryName = entryName;
	}
	
	public ArchiveEntryScriptSource(File archive, String entryName, String charset) {
		this.archive = archive;
		this.entryName = entryName;
		this.charset = charset;
	}
	
	public String getSource() throws IOException {
		// ZipUtil gives null for a missing entry; this becomes an IOException naming both the
		// entry and the archive.
		byte[] b = ZipUtil.unpackEntry(archive, entryName);
		if (b == null) {
			throw new IOException("Cannot find entry " + entryName + " in the archive " + archive);
		}
		if(charset == null) {
			return new String(b, DEFAULT_CHARSET);
		} else {
			return new String(b, charset);
		}
	}
	
	public String toString() {
		// Calling isValidSource here opens the archive, so logging this object does file I/O.
		return "ArchiveEntryScriptSource [archive=" + archive.getAbsolutePath() + ", entryName=" + entryName + ", valid=" + isValidSource() +"]";
	}

	public boolean fillFile(File file) throws IOException {		
		return ZipUtil.unpackEntry(archive, entryName, file);
	}
	
	public boolean isValidSource() {		
		return ZipUtil.containsEntry(archive, entryName);
	}
}
