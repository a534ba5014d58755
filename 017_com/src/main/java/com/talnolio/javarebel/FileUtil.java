/*
 * Static file helpers for checking, listing, reading, recursively collecting and deleting files.
 * Most single-file methods share one pattern: when a context is given and a SecurityManager is
 * installed, they run a small PrivilegedAction under that context via
 * AccessController.doPrivileged; otherwise they call File or RebelFileUtil directly. The tree
 * walkers turn each entry into a path relative to the base directory with '/' separators, and a
 * PatternFilter decides which entries are kept and which directories are descended into. Deletion
 * through deleteEntries and deleteDirectory is limited to the temp directory, and deleteEntries
 * logs failures instead of throwing.
 */
package com.talnolio.javarebel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.jar.JarFile;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * File/URL util methods.
 */
public class FileUtil {

	private static final Logger log = LoggerFactory.getLogger("Util");

	/**
	 * Extensions checked by hasArchiveExtension after lowercasing; when followLinks is true, names
	 * with these extensions are skipped as subdirectory candidates.
	 */
	private static final Set textExtensions = new HashSet(Arrays.asList(new String[] { "bmp", "class", "conf", "gif", "jar", "jpg", "jpeg", "png", "properties", "sql", "text", "txt", "xml" }));

	/**
	 * Shared stateless filter that accepts names ending in .jar in any letter case.
	 */
	public static final FilenameFilter jarFilter = new JarFilenameFilter();

	/**
	 * Tests whether the specified file exists.
	 */
	public static boolean exists(File file, AccessControlContext ctx) {
		// The privileged branch is taken only when a context is given and a SecurityManager is
		// installed; otherwise the check runs directly with the caller's permissions.
		if (ctx != null && System.getSecurityManager() != null)
			return (Boolean) AccessController.doPrivileged(new FileExistsAction(file), ctx);
		else 
			return file.exists();
	}
	
	/**
	 * Tests whether this file is directory.
	 */
	public static boolean isDirectory(File file, AccessControlContext ctx) {
		// Unboxes the Boolean from the action and follows the same branch rule as exists.
		if (ctx != null && System.getSecurityManager() != null)
			return (Boolean) AccessController.doPrivileged(new FileIsDirectoryAction(file), ctx);
		else
			return file.isDirectory();
	}
	
	/**
	 * Tests whether the specified file can be written to.
	 */
	public static boolean canWrite(File file, AccessControlContext ctx) {
		if (ctx != null && System.getSecurityManager() != null)
			return (Boolean) AccessController.doPrivileged(new FileCanWriteAction(file), ctx);
		else
			return file.canWrite();
	}
	
	/**
	 * Returns all files for this directory.
	 */
	public static File[] listFiles2(File dir, AccessControlContext ctx) {
		// File.listFiles returns null when dir is not a directory or cannot be read, so callers
		// must check for null.
		if (ctx != null && System.getSecurityManager() != null)
			return (File[]) AccessController.doPrivileged(new FileListFilesAction(dir), ctx);
		else
			return dir.listFiles();
	}
	
	/**
	 * Creates the directory named by this abstract pathname.
	 */
	public static boolean mkdir(File dir, AccessControlContext ctx) {
		// Creates only the last path element; if the parent directories do not exist, the result
		// is false.
		if (ctx != null && System.getSecurityManager() != null)
			return (Boolean) AccessController.doPrivileged(new FileMkdirAction(dir), ctx);
		else 
			return dir.mkdir();
	}
	
	/**
	 * Returns the time that the file was last modified.
	 */
	public static long lastModified(File file, AccessControlContext ctx) {
		// File.lastModified yields 0 for a missing or unreadable file, so 0 is not a real
		// timestamp here.
		if (ctx != null && System.getSecurityManager() != null)
			return (Long) AccessController.doPrivileged(new FileLastModifiedAction(file), ctx);
		else
			return file.lastModified();
	}
	
	/**
	 * Sets the last-modified time of the file or directory named by this abstract pathname.
	 */
	public static void setLastModified(File file, long lastModified, AccessControlContext ctx) {
		// Neither branch returns a result, so callers cannot learn whether the time was changed.
		if (ctx != null && System.getSecurityManager() != null)
			AccessController.doPrivileged(new FileSetLastModifiedAction(file, lastModified), ctx);
		else 
			file.setLastModified(lastModified);
	}
	
	/**
	 * Returns the length of the file.
	 */
	public static long length(File file, AccessControlContext ctx) {
		// File.length is 0 for a missing file, so a zero result does not prove the file exists.
		if (ctx != null && System.getSecurityManager() != null)
			return  (Long) AccessController.doPrivileged(new FileLengthAction(file), ctx);
		else
			return file.length();
	}
	
	/**
	 * Converts this abstract pathname into a file URL.
	 */
	public static URL toUrl(File file, AccessControlContext ctx) {
		if (ctx != null && System.getSecurityManager() != null)
			return (URL) AccessController.doPrivileged(new FileToUrlAction(file), ctx);
		else
			return RebelFileUtil.toUrl(file);
	}
	
	/**
	 * Returns stream allowing reading the specified file.
	 */
	public static InputStream openInputStream(File file, AccessControlContext ctx) {
		if (ctx != null && System.getSecurityManager() != null)
			return (InputStream) AccessController.doPrivileged(new FileOpenStreamAction(file), ctx);
		else 
			return RebelFileUtil.openInputStream(file);
	}
	
	/**
	 * Reads all bytes from the specified file.
	 */
	public static byte[] readBytes(File file, AccessControlContext ctx) {
		if (ctx != null && System.getSecurityManager() != null)
			return (byte[]) AccessController.doPrivileged(new FileReadBytesAction(file), ctx);
		else
			return RebelFileUtil.readFileBytes(file);
	}

	/**
	 * Gets the canonical pathname string of this abstract pathname.
	 */
	public static String canonicalPath(File file, AccessControlContext ctx) throws IOException {
		String path;
		// Failures from a PrivilegedExceptionAction arrive wrapped in PrivilegedActionException.
		// The IOException cause is unwrapped so callers see the same exception as on the direct
		// path, and any other cause is rethrown inside a RuntimeException.
		if (ctx != null && System.getSecurityManager() != null) {
			try {
				path = (String) AccessController.doPrivileged(new FileCanonicalPathAction(file), ctx);
			}
			catch (PrivilegedActionException e) {
				if (e.getCause() instanceof IOException)
					throw ((IOException) e.getCause());
				else
					throw new RuntimeException(e);
			}
		} else 
			path = file.getCanonicalPath();
		return path;
	}
	
	/**
	 * Walks the tree depth-first, using an explicit stack popped with removeLast, and returns each
	 * included entry's path relative to base in discovery order, with a trailing '/' on
	 * directories. For example, with base /a the offset is 3, since the prefix is "/a/", and
	 * /a/b/c.txt becomes "b/c.txt".
	 */
	public static Set listRelativePaths(File base, PatternFilter filter) {
		Set results = new LinkedHashSet();
		String prefix = base.getPath();
		// Makes the offset also skip the separator after base, so relative paths never start with
		// one. A base that already ends in a separator, such as a root, is not given a second one.
		if (!prefix.endsWith(File.separator)) {
			prefix = prefix + File.separator;
		}
		int pathOffset = prefix.length();
		LinkedList dirs = new LinkedList();
		dirs.add(base);
		while (!dirs.isEmpty()) {
			File d = (File) dirs.removeLast();
			File[] children = d.listFiles();
			// Directories that cannot be listed give null and are skipped silently.
			if (children == null)
				continue;
			for (int i = 0; i < children.length; i++) {
				File f = children[i];
				String path = f.getPath().substring(pathOffset).replace(File.separatorChar, '/');
				// The second argument tells the filter whether the entry is a file; only included
				// directories are pushed for descent.
				if (filter.isIncluded(path, !f.isDirectory())) {
					if (f.isDirectory()) {
						dirs.add(f);
						// The slash is appended only after the filter call, so the filter sees
						// directory paths without it.
						path += '/';
					}
					results.add(path);
				}
			}
		}
		return results;
	}

	/**
	 * Lists only the direct children of parent, which is a path relative to file. Their paths come
	 * back relative to file in the same '/'-separated form as listRelativePaths. The result is an
	 * empty set when parent is not a directory or cannot be listed.
	 */
	public static Set listChildPaths(File file, String parent, PatternFilter filter) {
		String prefix = file.getPath();
		if (!prefix.endsWith(File.separator)) {
			prefix = prefix + File.separator;
		}
		int pathOffset = prefix.length();
		Set results = new LinkedHashSet();
		File base = new File(file, parent);
		if (base.isDirectory()) {
			if (log.isTraceEnabled()) {
				log.trace(new StringBuffer().append("Getting contents of ").append(base).toString());
			}
			final File[] children = base.listFiles();
			if (children == null) {
				log.info("Could not list directory '" + base + "'.");
				return results;
			}
			for (int i = 0; i < children.length; i++) {
				final File f = children[i];
				String path = f.getPath().substring(pathOffset).replace(File.separatorChar, '/');
				// Guards against the parent itself being returned as one of its own children.
				if (parent.equals(path)) {
					throw new IllegalStateException("Parent and child files are equal");
				}
				if (filter.isIncluded(path, !f.isDirectory())) {
					if (f.isDirectory())
						path += '/';
					results.add(path);
				}
			}
		}
		return results;
	}

	/**
	 * Passes followLinks as false, so the walk skips no names because of their extension.
	 */
	public static File[] listFilesFiltered(final File dir, final PatternFilter filter, AccessControlContext ctx) {
		return listFilesRecursive(dir, filter, false, ctx);
	}
	
	/**
	 * Returns directories only, because the walk goes through listSubdirectories. The followLinks
	 * flag is stored in FilteredListAction's field named recursive.
	 */
	public static File[] listFilesRecursive(final File base, final PatternFilter filter, boolean followLinks, AccessControlContext ctx) {
		if (ctx != null && System.getSecurityManager() != null)
			return (File[]) AccessController.doPrivileged(new FilteredListAction(base, filter, followLinks), ctx);
		else
			return collectFilesRecursive(base, filter, followLinks);
	}

	/**
	 * Depth-first walk over directories only. A directory whose relative path matches the filter
	 * is both returned and descended into. One that does not match but isPossiblyIncluded is only
	 * descended into. Any other directory is pruned together with its whole subtree.
	 */
	private static File[] collectFilesRecursive(final File base, final PatternFilter filter, boolean followLinks) {
		Set results = new LinkedHashSet();
		String prefix = base.getPath();
		if (!prefix.endsWith(File.separator)) {
			prefix = prefix + File.separator;
		}
		int pathOffset = prefix.length();
		LinkedList dirs = new LinkedList();
		dirs.add(base);
		while (!dirs.isEmpty()) {
			File d = (File) dirs.removeLast();
			for (Iterator iter = listSubdirectories(d, followLinks).iterator(); iter.hasNext();) {
				File f = (File) iter.next();
				String path = f.getPath().substring(pathOffset).replace(File.separatorChar, '/');
				if (filter.matches(path)) {
					results.add(f);
					dirs.add(f);
				} else if (filter.isPossiblyIncluded(path)) {
					dirs.add(f);
				}
			}
		}
		return (File[]) results.toArray(new File[results.size()]);
	}

	/**
	 * Uses the File.list names so that, when followLinks is true, names with a textExtensions
	 * extension are dropped before the isDirectory check. Only directories are returned.
	 */
	private static Collection listSubdirectories(File root, boolean followLinks) {
		Collection results = new ArrayList();
		String[] names = root.list();
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				String name = names[i];
				if (followLinks && hasArchiveExtension(name)) {
					continue;
				}
				File f = new File(root, name);
				if (f.isDirectory())
					results.add(f);
			}
		}
		return results;
	}
	
	/**
	 * Gives true for "lib.jar" or "A.XML". Gives false for a name with no dot, a name whose only
	 * dot is leading such as ".jar", and an extension shorter than three characters such as
	 * "x.gz".
	 */
	private static boolean hasArchiveExtension(String name) {
		int lastDot = name.lastIndexOf('.');
		if (lastDot <= 0)
			return false;
		String extension = name.substring(lastDot + 1);
		if (extension.length() < 3)
			return false;
		return textExtensions.contains(extension.toLowerCase());
	}

	/**
	 * Returns regular files only, never directories, under base that the filter includes, and
	 * walks the tree privileged when a context and a security manager are present.
	 */
	public static File[] collectFilesSecured(final File base, final PatternFilter filter, AccessControlContext ctx) {
		if (ctx != null && System.getSecurityManager() != null)
			return (File[]) AccessController.doPrivileged(new FilteredCollectAction(base, filter), ctx);
		else
			return collectFiles(base, filter);
	}

	/**
	 * Uses the same explicit-stack walk as listRelativePaths but collects File objects. Included
	 * directories are only descended into, and included files are returned.
	 */
	private static File[] collectFiles(final File base, final PatternFilter filter) {
		Set results = new LinkedHashSet();
		String prefix = base.getPath();
		if (!prefix.endsWith(File.separator)) {
			prefix = prefix + File.separator;
		}
		int pathOffset = prefix.length();
		LinkedList dirs = new LinkedList();
		dirs.add(base);
		while (!dirs.isEmpty()) {
			File d = (File) dirs.removeLast();
			File[] children = d.listFiles();
			if (children == null)
				continue;
			for (int i = 0; i < children.length; i++) {
				File f = children[i];
				String path = f.getPath().substring(pathOffset).replace(File.separatorChar, '/');
				if (filter.isIncluded(path, !f.isDirectory())) {
					if (f.isDirectory())
						dirs.add(f);
					else
						results.add(f);
				}
			}
		}
		return (File[]) results.toArray(new File[results.size()]);
	}

	private static boolean deleteTemporary(final File f) {
		return deleteFile(f, true);
	}

	/**
	 * With onlyTemp set, a file outside TempDirectory is refused: a line is logged and false is
	 * returned without touching the file. doPrivileged is called without a context, so the delete
	 * runs with this class's own permissions.
	 */
	private static boolean deleteFile(final File f, boolean onlyTemp) {
		if (onlyTemp && !TempDirectory.isInTempDir(f)) {
			log.log("Cannot delete a non-temporary file '" + f + "'");
			return false;
		}
		return ((Boolean) AccessController.doPrivileged(new FileDeleteAction(f))).booleanValue();
	}

	public static void deleteDirectory(final File dir) {
		deleteDirectoryTree(dir, true);
	}

	/**
	 * Deletes the children first, recursing into subdirectories, and then dir itself, because
	 * File.delete cannot remove a non-empty directory. A missing dir is a no-op, and a
	 * non-directory raises IllegalArgumentException. The first failed or refused deletion throws
	 * RuntimeException and leaves the remaining entries in place.
	 */
	public static void deleteDirectoryTree(final File dir, boolean onlyTemp) {
		if (log.isEnabled())
			log.log("Deleting directory '" + dir + "'.");
		if (!dir.exists())
			return;
		if (!dir.isDirectory())
			throw new IllegalArgumentException("Not a directory '" + dir + "'.");
		File[] children = dir.listFiles();
		for (int i = 0; i < children.length; i++) {
			final File f = children[i];
			if (f.isDirectory())
				deleteDirectoryTree(f, onlyTemp);
			else if (!deleteFile(f, onlyTemp))
				throw new RuntimeException("Deleting '" + f + "' failed.");
		}
		if (!deleteFile(dir, onlyTemp))
			throw new RuntimeException("Deleting '" + dir + "' failed.");
	}

	/**
	 * Deletes, under dir, each path that is not a prefix of any entry in check. For example, with
	 * paths {"a/", "a/b", "c"} and check {"a/b/x"}, "a/" and "a/b" are kept and only "c" is
	 * deleted.
	 */
	public static void deleteUnlisted(final File dir, final Collection paths, final Collection check) {
		Set missing = new HashSet();
		for (Iterator i = paths.iterator(); i.hasNext();) {
			String path = (String) i.next();
			if (!hasPrefixIn(path, check))
				missing.add(path);
		}
		// new File(dir, "") resolves to dir itself, so the empty path is dropped to keep dir from
		// being deleted.
		missing.remove("");
		if (!missing.isEmpty()) {
			deleteEntries(dir, missing);
		}
	}

	/**
	 * True when some entry starts with path; path is the candidate prefix, not the entries.
	 */
	private static boolean hasPrefixIn(final String path, final Collection prefixes) {
		for (Iterator i = prefixes.iterator(); i.hasNext();) {
			String prefix = (String) i.next();
			if (prefix.startsWith(path))
				return true;
		}
		return false;
	}

	/**
	 * Existing files go through deleteTemporary and directories through deleteDirectory, so both
	 * are limited to the temp directory. Each failure is logged, and the loop continues with the
	 * next path.
	 */
	public static void deleteEntries(final File dir, final Collection paths) {
		if (!dir.exists())
			return;
		if (!dir.isDirectory())
			throw new IllegalArgumentException("Not a directory '" + dir + "'.");
		for (Iterator i = paths.iterator(); i.hasNext();) {
			String path = (String) i.next();
			File f = new File(dir, path);
			if (!f.exists())
				continue;
			if (f.isFile()) {
				if (log.isEnabled())
					log.log("Deleting file '" + f + "'.");
				if (!deleteTemporary(f)) {
					log.log("Could not delete file '" + f + "'.");
				}
			} else {
				try {
					deleteDirectory(new File(dir, path));
				} catch (RuntimeException e) {
					log.log("Could not delete directory '" + f + "':");
					log.error(e);
				}
			}
		}
	}

	/**
	 * Tests validity by opening and closing the file as a JarFile; any IOException, such as a
	 * corrupt archive, gives false.
	 */
	public static boolean isValidJar(File f) {
		if (f == null || !f.exists() || !f.isFile())
			return false;
		try {
			new JarFile(f).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reads line by line with the platform default charset and ends every line with '\n',
	 * including the last one. A missing file gives an empty buffer, and a read error returns
	 * whatever was read so far.
	 */
	public static StringBuffer readFileText(File file) {
		StringBuffer result = new StringBuffer();
        BufferedReader in = null;
		try {
        	in = new BufferedReader(new FileReader(file));
        	String line = null;
        	while ((line = in.readLine()) != null) {
           		result.append(line).append('\n');
        	}
        } catch (FileNotFoundException e) {
			// missing file leads to an empty file content
		} catch (IOException e) {
			// get as much as possible
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
				// ignore
			}
		}
		return result;
	}

	/**
	 * Package-private entry points for the privileged actions; they reach the walkers directly, so
	 * an action's run does not re-enter doPrivileged.
	 */
	static File[] listFilesNoContext(File base, PatternFilter filter, boolean followLinks) {
		return collectFilesRecursive(base, filter, followLinks);
	}

	static File[] collectFilesNoContext(File base, PatternFilter filter) {
		return collectFiles(base, filter);
	}

}
