/*
 * Per-file record of one scan: the file, its modification time, an optional content hash, and the
 * revisions in which it was last seen, created and last updated. create derives a record from the
 * previous one, keeping the hash when the mtime is unchanged and rehashing otherwise. createNew
 * and createCopy start a record at the given revision. Only .class, .xml and .properties files are
 * hashed, and none at all when rebel.dirwatcher.only_mtime is set.
 */
package org.zeroturnaround.javarebel.watcher;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.FileUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

class MasterFileInfo {

	/**
	 * Marks files whose content was not read; for these, any mtime change counts as an update.
	 */
	private static final int NO_HASH_CALCULATED = -1;
	private static final Logger log = LoggerFactory.getLogger("MasterDirWatcher");
	private static final boolean onlyMtime = ConfigurationFactory.getInstance().getBoolean("rebel.dirwatcher.only_mtime");

	final File file;
	final long lastModified;

	final int hash;
	final int revisionLastSeen;

	final int revisionCreated;
	final int revisionUpdated;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("MasterFileInfo{");
		sb.append("file = ").append(file.getPath()).append(", ");
		sb.append("lastModified = ").append(lastModified).append(", ");
		sb.append("hash = ").append(hash).append(", ");
		sb.append("revLastSeen = ").append(revisionLastSeen).append(", ");
		sb.append("revCreated = ").append(revisionCreated).append(", ");
		sb.append("revUpdated = ").append(revisionUpdated);
		sb.append("");
		sb.append("}");
		return sb.toString();
	}

	private MasterFileInfo(File file, long lastModified, int hash, int revisionLastSeen, int revisionCreated,
			int revisionUpdated) {
		this.file = file;
		this.lastModified = lastModified;
		this.hash = hash;
		this.revisionLastSeen = revisionLastSeen;
		this.revisionCreated = revisionCreated;
		this.revisionUpdated = revisionUpdated;
	}

	/**
	 * A null fileInfo gives a fresh record, as createNew does. Example: an info created at 1 and
	 * last seen at 3, found again at 4, keeps revisionCreated 1. Found only at 6, it was absent in
	 * between, so revisionCreated becomes 6.
	 */
	static MasterFileInfo create(Path path, BasicFileAttributes attrs, MasterFileInfo fileInfo,
			int newRevision) {
		File file;
		long lastModified;

		if (fileInfo == null) {
			file = path.toFile();
			lastModified = lastModified(file, attrs);
			return new MasterFileInfo(file, lastModified, hash(getBytes(file)), newRevision, newRevision, newRevision);
		}
		else {
			file = fileInfo.file;
			int hash;
			lastModified = lastModified(file, attrs);
			int revisionUpdated;
			if (lastModified == fileInfo.lastModified) {
				hash = fileInfo.hash;
				revisionUpdated = fileInfo.revisionUpdated;
			}
			else {
				hash = hash(getBytes(file));
				// An mtime change with identical content leaves revisionUpdated alone, so touching
				// a hashed file type does not count as a change.
				revisionUpdated = (hash == NO_HASH_CALCULATED || hash != fileInfo.hash) ? newRevision
						: fileInfo.revisionUpdated;
			}

			int revisionCreated = (newRevision - fileInfo.revisionLastSeen > 1) ? newRevision
					: fileInfo.revisionCreated;

			return new MasterFileInfo(file, lastModified, hash, newRevision, revisionCreated, revisionUpdated);
		}
	}

	static MasterFileInfo createNew(Path path, BasicFileAttributes attrs, int newRevision) {
		File file = path.toFile();
		long lastModified = lastModified(file, attrs);
		return new MasterFileInfo(file, lastModified, hash(getBytes(file)), newRevision, newRevision, newRevision);
	}

	/**
	 * Uses the file's own timestamp when no attributes were passed or they describe a link.
	 */
	private static long lastModified(File file, BasicFileAttributes attrs) {
		if (attrs == null || attrs.isSymbolicLink()) {
			// without usable attributes, or for a link, ask the file itself
			return file.lastModified();
		}
		return attrs.lastModifiedTime().toMillis();
	}

	/**
	 * Sets all three revisions to newRevision, so after an upgrade scan the copied files read as
	 * created in that revision.
	 */
	static MasterFileInfo createCopy(MasterFileInfo oldInfo, int newRevision) {
		return new MasterFileInfo(oldInfo.file, oldInfo.lastModified, oldInfo.hash,
				newRevision, newRevision, newRevision);
	}

	private static int hash(byte[] content) {
		if (content == null) {
			return NO_HASH_CALCULATED;
		}
		StopWatch stopWatch = log.createStopWatch("MasterDirWatcher#hash");
		try {
			return MiscUtil.hash32(content);
		} finally {
			stopWatch.stop();
		}
	}

	/**
	 * Returns null for other file types or when only the mtime is checked, and hash turns that
	 * null into NO_HASH_CALCULATED.
	 */
	private static byte[] getBytes(File file) {
		if (!onlyMtime
			&& (file.getPath().endsWith(".class") || file.getPath().endsWith(".xml") || file.getPath().endsWith(
				".properties"))) {
			StopWatch stopWatch = log.createStopWatch("MasterDirWatcher#getBytes");
			try {
				return FileUtil.getBytes(file);
			} finally {
				stopWatch.stop();
			}
		}
		return null;
	}
}
