/*
 * A directory-walk visitor that builds each file's path relative to root, joined with '/', and
 * puts a MasterFileInfo for the given revision into files when the filter is null or accepts that
 * path. pathBuilder, prefixLength and prefixStack are shared walk state. preVisitDirectory saves
 * the current prefix length and appends the directory name. postVisitDirectory restores the saved
 * length, so visitFile always builds on its own directory's prefix.
 */
package org.zeroturnaround.javarebel.watcher;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.SortedMap;

class ScanFileVisitor extends SimpleFileVisitor<Path> {

	final Path root;
	final PathFilter filter;
	final SortedMap<String, MasterFileInfo> existing;
	final SortedMap<String, MasterFileInfo> files;
	final int revision;
	final SortedMap<String, MasterFileInfo> upgrade;
	final MasterDirWatcher watcher;
	StringBuilder pathBuilder = new StringBuilder(500);
	int prefixLength = 0;
	ArrayDeque<Integer> prefixStack = new ArrayDeque<Integer>();

	ScanFileVisitor(MasterDirWatcher watcher, Path root, PathFilter pf, SortedMap<String, MasterFileInfo> existing, SortedMap<String, MasterFileInfo> files,
			int revision, SortedMap<String, MasterFileInfo> upgrade) {
		this.watcher = watcher;
		this.root = root;
		this.filter = pf;
		this.existing = existing;
		this.files = files;
		this.revision = revision;
		this.upgrade = upgrade;
	}

	@Override
	public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
		prefixStack.addLast(prefixLength);
		// The root adds no segment, so under root /a, directory b and file c.class give
		// "b/c.class".
		if (root != dir) {
			pathBuilder.setLength(prefixLength);
			pathBuilder.append(dir.getFileName());
			pathBuilder.append('/');
			prefixLength = pathBuilder.length();
		}
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
		// Only the length is restored; the builder is truncated on the next setLength call.
		prefixLength = prefixStack.removeLast();
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFileFailed(Path file, IOException exc) {
		// An unreadable path is logged and skipped; the walk continues.
		MasterDirWatcher.log.info("Skipping unreadable path '{}' in scan of '{}': {}", file, watcher.root, exc);
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
		pathBuilder.setLength(prefixLength);
		pathBuilder.append(file.getFileName());
		String relpath = pathBuilder.toString();
		if (filter == null || filter.accept(relpath)) {
			if (existing != null) {
				// Removing the entry from existing means whatever is left there after the walk was
				// not seen in this scan.
				files.put(relpath, MasterFileInfo.create(file, attrs, existing.remove(relpath), revision));
			} else if (upgrade != null) {
				 // upgrade is consulted only when existing is null.
				 MasterFileInfo info = upgrade.get(relpath);
				if (info != null) {
					files.put(relpath, MasterFileInfo.createCopy(info, revision));
				} else {
					files.put(relpath, MasterFileInfo.createNew(file, attrs, revision));
				}
			} else {
				files.put(relpath, MasterFileInfo.createNew(file, attrs, revision));
			}
		}
		return FileVisitResult.CONTINUE;
	}

}
