/*
 * Static file-system helpers in two groups. The first runs single File operations, tree walks and
 * jar reads inside AccessController.doPrivileged with a caller-supplied AccessControlContext when
 * that context is non-null and a SecurityManager is installed; it hands the work to small
 * PrivilegedAction classes that call back into the package-private collectors here, and otherwise
 * calls the same work directly. The second walks directory trees, turning each entry into a
 * '/'-separated path relative to the base directory, and deletes files, refusing by default
 * anything outside the temporary directory. The tree walks keep pending directories in a
 * LinkedList used as a stack.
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
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Methods to list paths of a specified directory.
 * <p/>
 * This is essentially a wrapper to provide privileged access to file operations.
 */
public class FileUtils2 {

  private static final Logger log = LoggerFactory.getLogger("Util");

  /**
   * Lowercase extensions matched by isArchiveName; when findFiles is called with resubdirs true,
   * subdirectory names carrying one of these are skipped.
   */
  private static final Set<String> resourceExtensions = new HashSet<String>(Arrays.asList("bmp", "class", "conf", "gif", "jar", "jpg", "jpeg", "png", "properties", "sql", "text", "txt", "xml"));
  /**
   * Removed from the delete set in deleteExcept, so an empty relative path is never passed to
   * deleteFiles.
   */
  private static final String emptyString = "";

  /**
   * Shared stateless filter that accepts names ending in .jar in any letter case.
   */
  public static final FilenameFilter jarFilter = new JarNameFilter();

  /**
   * Goes through ExistsAction only when ctx is non-null and a SecurityManager is installed; with
   * no manager ctx is ignored and File.exists runs directly. The wrappers below follow the same
   * rule.
   */
  public static boolean exists(final File file, AccessControlContext ctx) {
    if (ctx != null && System.getSecurityManager() != null) {
      return ((Boolean) AccessController.doPrivileged(new ExistsAction(file), ctx)).booleanValue();
    } else {
      return file.exists();
    }
  }

  public static boolean isDirectory(final File file, AccessControlContext ctx) {
    if (ctx != null && System.getSecurityManager() != null) {
      return ((Boolean) AccessController.doPrivileged(new IsDirectoryAction(file), ctx)).booleanValue();
    } else {
      return file.isDirectory();
    }
  }

  public static boolean canWrite(final File file, AccessControlContext ctx) {
    if (ctx != null && System.getSecurityManager() != null) {
      return ((Boolean) AccessController.doPrivileged(new CanWriteAction(file), ctx)).booleanValue();
    } else {
      return file.canWrite();
    }
  }

  /**
   * Both paths return null, as File.listFiles does, when file is not a directory or cannot be
   * read.
   */
  public static File[] listFiles2(final File file, AccessControlContext ctx) {
    if (ctx != null && System.getSecurityManager() != null) {
      return AccessController.doPrivileged(new ListFilesAction(file), ctx);
    } else {
      return file.listFiles();
    }
  }

  public static boolean mkdir(final File file, AccessControlContext ctx) {
    if (ctx != null && System.getSecurityManager() != null) {
      return ((Boolean) AccessController.doPrivileged(new MkdirAction(file), ctx)).booleanValue();
    } else {
      return file.mkdir();
    }
  }

  /**
   * The privileged path builds LastModifiedAction from the File, so its run takes the file branch
   * and matches the direct call.
   */
  public static long lastModified(final File file, AccessControlContext ctx) {
    if (ctx != null && System.getSecurityManager() != null) {
      return AccessController.doPrivileged(new LastModifiedAction(file), ctx).longValue();
    } else {
      return file.lastModified();
    }
  }

  /**
   * File.setLastModified's boolean result is discarded on both paths, so a failed update is not
   * reported.
   */
  public static void setLastModified(final File file, final long d, AccessControlContext ctx) {
    if (ctx != null && System.getSecurityManager() != null) {
      AccessController.doPrivileged(new SetLastModifiedAction(file, d), ctx);
    } else {
      file.setLastModified(d);
    }
  }

  /**
   * The privileged path casts the action's Object result to Long before unboxing.
   */
  public static long length(final File file, AccessControlContext ctx) {
    if (ctx != null && System.getSecurityManager() != null) {
      return ((Long) AccessController.doPrivileged(new LengthAction(file), ctx)).longValue();
    } else {
      return file.length();
    }
  }


  /**
   * The direct path uses RebelFileUtil.toUrl, the privileged path FileUrlAction.
   */
  public static URL toUrl(final File file, AccessControlContext ctx) {
    if (ctx != null && System.getSecurityManager() != null) {
      return (URL) AccessController.doPrivileged(new FileUrlAction(file), ctx);
    } else {
      return RebelFileUtil.toUrl(file);
    }
  }

  /**
   * The privileged path opens through OpenStreamAction, which calls FileUtil.openFile; the direct
   * path calls RebelFileUtil.openInputStream. The caller owns the returned stream and must close
   * it.
   */
  public static InputStream openStream(final File file, AccessControlContext ctx) {
    if (ctx != null && System.getSecurityManager() != null) {
      return (InputStream) AccessController.doPrivileged(new OpenStreamAction(file), ctx);
    } else {
      return RebelFileUtil.openInputStream(file);
    }
  }

  /**
   * Both paths end in RebelFileUtil.readFileBytes, because ReadBytesAction is built from the File
   * and takes its file branch.
   */
  public static byte[] readBytes(final File file, AccessControlContext ctx) {
    if (ctx != null && System.getSecurityManager() != null) {
      return AccessController.doPrivileged(new ReadBytesAction(file), ctx);
    } else {
      return RebelFileUtil.readFileBytes(file);
    }
  }

  public static String getCanonicalPath(final File file, AccessControlContext ctx) throws IOException {
    if (ctx != null && System.getSecurityManager() != null) {
      try {
        return (String) AccessController.doPrivileged(new CanonicalPathAction(file), ctx);
      } catch (PrivilegedActionException e) {
        if (e.getCause() instanceof IOException) {
          throw (IOException) e.getCause();
        } else {
          throw new RuntimeException(e);
        }
      }
    } else {
      return file.getCanonicalPath();
    }
  }

  /**
   * Hands every file and directory below file to writer with its relative path; directories get a
   * trailing '/'. Example: base '/a' becomes '/a/' (length 3), so '/a/b/c.txt' yields 'b/c.txt'
   * and directory '/a/b' yields 'b/'. The base itself is not written, and an IOException from the
   * writer stops the walk as a RuntimeException.
   */
  public static void walkTree(File file, ResourceWriter writer) {
    String basePath = file.getPath();
    // Appending the separator makes minLength cover it, so substring drops it; without this every
    // relative path would start with a separator.
    if (!basePath.endsWith(File.separator)) {
      basePath += File.separator;
    }
    int minLength = basePath.length();
    LinkedList<File> dirs = new LinkedList<File>();
    dirs.add(file);
    while (!dirs.isEmpty()) {
      // removeLast treats the list as a stack, so the most recently found subdirectory is listed
      // next, giving a depth-first order.
      File dir = dirs.removeLast();
      File[] files = dir.listFiles();
      // A directory that cannot be listed yields null and is skipped instead of failing the walk.
      if (files == null) continue;
      for (int i = 0; i < files.length; i++) {
        File f = files[i];
        // Replacing the platform separator gives '/' paths everywhere, for example 'b\c.txt' on
        // Windows becomes 'b/c.txt'.
        String resource = f.getPath().substring(minLength).replace(File.separatorChar, '/');
        if (f.isDirectory()) {
          dirs.add(f);
          resource += "/";
        }
        try {
          writer.writeEntry(resource, f);
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }

  /**
   * Passes IncludeAllFilter.INCLUDE_ALL, listing the whole tree.
   */
  public static Set<String> listPaths(File file) {
    return listPaths(file, IncludeAllFilter.INCLUDE_ALL);
  }

  /**
   * Collects relative paths of entries the filter accepts, in discovery order. The filter sees the
   * path without a trailing slash and whether the entry is not a directory; a rejected directory
   * is neither listed nor descended into, so nothing beneath it appears even if the filter would
   * accept it.
   */
  public static Set<String> listPaths(File file, PatternFilter filter) {
    Set<String> paths = new LinkedHashSet<String>();
    String basePath = file.getPath();
    if (!basePath.endsWith(File.separator)) {
      basePath += File.separator;
    }
    int minLength = basePath.length();
    LinkedList<File> dirs = new LinkedList<File>();
    dirs.add(file);
    while (!dirs.isEmpty()) {
      File dir = dirs.removeLast();
      File[] files = dir.listFiles();
      if (files == null) continue;
      for (int i = 0; i < files.length; i++) {
        File f = files[i];

        String resource = f.getPath().substring(minLength).replace(File.separatorChar, '/');
        if (filter.isIncluded(resource, !f.isDirectory())) {
          if (f.isDirectory()) {
            dirs.add(f);
            resource += "/";
          }

          paths.add(resource);
        }
      }
    }
    return paths;
  }

  /**
   * Lists one level under file/relativePath, yet returns paths relative to file rather than to
   * relativePath: with file '/a' and relativePath 'b', child '/a/b/c' gives 'b/c'. Returns an
   * empty set when the target is not a directory or cannot be listed; only the second case is
   * logged.
   */
  public static Set<String> listChildPaths(File file, String relativePath, PatternFilter filter) {
    String basePath = file.getPath();
    if (!basePath.endsWith(File.separator)) {
      basePath += File.separator;
    }
    int minLength = basePath.length();
    Set<String> paths = new LinkedHashSet<String>();

    File dir = new File(file, relativePath);
    if (dir.isDirectory()) {
      if (log.isTraceEnabled()) {
        log.trace("Getting contents of " + dir);
      }
      File[] files = dir.listFiles();
      if (files == null) {
        log.info("Could not list directory '" + dir + "'.");
        return paths;
      }
      for (int i = 0; i < files.length; i++) {
        File f = files[i];

        String resource = f.getPath().substring(minLength).replace(File.separatorChar, '/');
        if (relativePath.equals(resource)) throw new IllegalStateException("Parent and child files are equal");
        if (filter.isIncluded(resource, !f.isDirectory())) {
          if (f.isDirectory()) {
            resource += "/";
          }
          paths.add(resource);
        }
      }
    }

    return paths;
  }

  /**
   * Passes resubdirs false, so no subdirectory is skipped because of its extension.
   */
  public static File[] findFiles(File basedir, PatternFilter filter, AccessControlContext ctx) {
    return findFiles(basedir, filter, false, ctx);
  }

  /**
   * Returns directories only, because collectFilesRecursive gathers just the subdirectories the
   * filter accepts; resubdirs true also skips subdirectory names ending in a resourceExtensions
   * entry.
   */
  public static File[] findFiles(File basedir, PatternFilter filter, boolean resubdirs, AccessControlContext ctx) {
    if (ctx != null && System.getSecurityManager() != null) {
      return AccessController.doPrivileged(new FindFilesAction(basedir, filter, resubdirs), ctx);
    } else {
      return collectFilesRecursive(basedir, filter, resubdirs);
    }
  }

  /**
   * Walks subdirectories only. An accepted directory is collected and descended into; one not
   * accepted but for which isPossiblyIncluded holds is searched without being collected; any other
   * ends that branch. Example: if isPossiblyIncluded holds for 'x' and isIncluded for 'x/classes',
   * then 'x' is searched and only 'x/classes' is returned. The one-argument isIncluded is used
   * here, unlike the other walks.
   */
  static File[] collectFilesRecursive(File file, PatternFilter filter, boolean resubdirs) {
    Set<File> files = new LinkedHashSet<File>();
    String basePath = file.getPath();
    if (!basePath.endsWith(File.separator)) {
      basePath += File.separator;
    }
    int minLength = basePath.length();
    LinkedList<File> dirs = new LinkedList<File>();
    dirs.add(file);
    while (!dirs.isEmpty()) {
      File nextdir = dirs.removeLast();
      // Collect matching subdirectories, descending into those that may contain matches
      for (File f : listSubdirectories(nextdir, resubdirs)) {
        String resource = f.getPath().substring(minLength).replace(File.separatorChar, '/');
        if (filter.isIncluded(resource)) {
          files.add(f);
          dirs.add(f);
        } else if (filter.isPossiblyIncluded(resource)) {
          dirs.add(f);
        }
      }
    }

    // The LinkedHashSet drops duplicates and keeps discovery order in the returned array.
    return files.toArray(new File[files.size()]);
  }

  /**
   * Lists the immediate subdirectories of basedir by name and returns an empty collection when
   * basedir cannot be listed.
   */
  private static Collection<File> listSubdirectories(File basedir, boolean includeArchive) {
    Collection<File> subdirs  = new ArrayList<File>();
    String[] files = basedir.list();
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        String file = files[i];
        // With includeArchive true, names such as 'lib.jar' or 'conf.xml' are dropped before the
        // isDirectory check, so such directories are never returned.
        if (includeArchive && isArchiveName(file)) continue;
        File subdir = new File(basedir, file);
        if (subdir.isDirectory()) {
          subdirs.add(subdir);
        }
      }
    }

    return subdirs;
  }

  /**
   * True when the text after the last dot has at least three characters and, lowercased, is in
   * resourceExtensions. Examples: 'Logo.PNG' gives 'PNG', then 'png', true; '.xml' has its dot at
   * index 0, false; 'a.js' has a two-letter extension, false; 'a.' gives an empty extension,
   * false.
   */
  private static boolean isArchiveName(String path) {
    int index = path.lastIndexOf('.');
    if (index <= 0) return false;
    String ext = path.substring(index + 1);
    if (ext.length() < 3) return false;
    return resourceExtensions.contains(ext.toLowerCase());
  }

  /**
   * The privileged path runs CollectFilesAction, which calls collectFilesFlat, so both paths
   * compute the same result.
   */
  public static File[] collectFiles(File file, PatternFilter filter, AccessControlContext ctx) {
    if (ctx != null && System.getSecurityManager() != null) {
      return AccessController.doPrivileged(new CollectFilesAction(file, filter), ctx);
    } else {
      return collectFilesFlat(file, filter);
    }
  }

  /**
   * Walks the whole tree but returns non-directory entries only: a directory the filter accepts is
   * descended into and not collected, while a rejected one is skipped along with its contents.
   */
  static File[] collectFilesFlat(File file, PatternFilter filter) {
    Set<File> files = new LinkedHashSet<File>();
    String basePath = file.getPath();
    if (!basePath.endsWith(File.separator)) {
      basePath += File.separator;
    }
    int minLength = basePath.length();
    LinkedList<File> dirs = new LinkedList<File>();
    dirs.add(file);
    while (!dirs.isEmpty()) {
      File dir = dirs.removeLast();
      File[] curFiles = dir.listFiles();
      if (curFiles == null) continue;
      for (int i = 0; i < curFiles.length; i++) {
        File f = curFiles[i];

        String resource = f.getPath().substring(minLength).replace(File.separatorChar, '/');
        if (filter.isIncluded(resource, !f.isDirectory())) {
          if (f.isDirectory()) {
            dirs.add(f);
          } else {
            files.add(f);
          }
        }
      }
    }

    return files.toArray(new File[files.size()]);
  }

  /**
   * Passes IncludeAllFilter.INCLUDE_ALL, so every entry is timed.
   */
  public static Map<String, Long> getModifiedTimes(File file, AccessControlContext ctx) {
    return getModifiedTimes(file, IncludeAllFilter.INCLUDE_ALL, ctx);
  }

  @SuppressWarnings("unchecked")
  public static Map<String, Long> getModifiedTimes(File file, PatternFilter filter, AccessControlContext ctx) {
    if (ctx != null && System.getSecurityManager() != null) {
      return (Map<String, Long>) AccessController.doPrivileged(new ModifiedTimesAction(file, filter), ctx);
    } else {
      return collectModifiedTimes(file, filter);
    }
  }

  /**
   * Maps each accepted entry's relative path to File.lastModified in discovery order, with
   * directories keyed by a trailing '/'. Example: under base '/a', directory '/a/b' becomes key
   * 'b/' and '/a/b/c.txt' key 'b/c.txt'. Rejected directories are not descended into.
   */
  public static Map<String, Long> collectModifiedTimes(File file, PatternFilter filter) {
    Map<String, Long> modifiedTimes = new LinkedHashMap<String, Long>();
    String basePath = file.getPath();
    if (!basePath.endsWith(File.separator)) {
      basePath += File.separator;
    }
    int minLength = basePath.length();
    LinkedList<File> dirs = new LinkedList<File>();
    dirs.add(file);
    while (!dirs.isEmpty()) {
      File dir = dirs.removeLast();
      File[] files = dir.listFiles();
      if (files == null) continue;
      for (int i = 0; i < files.length; i++) {
        File f = files[i];

        String resource = f.getPath().substring(minLength).replace(File.separatorChar, '/');
        // isDirectory is read once and reused for the filter argument, the descent and the key
        // suffix.
        boolean isDir = f.isDirectory();
        if (filter.isIncluded(resource, !isDir)) {
          if (isDir) {
            dirs.add(f);
            resource += "/";
          }

          modifiedTimes.put(resource, f.lastModified());
        }
      }
    }
    return modifiedTimes;
  }

  public static Map<String, Long> getJarModifiedTimes(File file, AccessControlContext ctx) {
    return getJarModifiedTimes(file, IncludeAllFilter.INCLUDE_ALL, ctx);
  }

  @SuppressWarnings("unchecked")
  public static Map<String, Long> getJarModifiedTimes(File file, PatternFilter filter, AccessControlContext ctx) {
    if (ctx != null && System.getSecurityManager() != null) {
      return (Map<String, Long>) AccessController.doPrivileged(new JarModifiedTimesAction(file, filter), ctx);
    } else {
      return readJarModifiedTimes(file, filter);
    }
  }

  /**
   * Maps each jar entry name the filter accepts to its time, in entry order; the filter gets only
   * the name. A jar that cannot be opened is logged at info and rethrown as RuntimeException, and
   * once opened the jar is closed in finally with any close error ignored.
   */
  static Map<String, Long> readJarModifiedTimes(File jarFile, PatternFilter filter) {
    Map<String, Long> modifiedTimes = new LinkedHashMap<String, Long>();
    JarFile jar;
    try {
      jar = new JarFile(jarFile);
    } catch (IOException e) {
      log.info("Problems with parsing jar: {}", jarFile);
      throw new RuntimeException(e);
    }
    try {
      Enumeration<JarEntry> entries = jar.entries();
      while (entries.hasMoreElements()) {
        JarEntry entry = entries.nextElement();
        String resource = entry.getName();
        if (filter.isIncluded(resource)) {
          Long time = null;
          // JarEntry.getTime returns -1 when no time is stored; the entry is then kept with a null
          // value, so callers can tell it apart from a real timestamp.
          if (entry.getTime() != -1) {
            time = Long.valueOf(entry.getTime());
          }
          modifiedTimes.put(resource, time);
        }
      }
    } finally {
      try {
        jar.close();
      } catch (IOException e) {
        // no-op
      }
    }

    return modifiedTimes;
  }

  /**
   * Keeps entries whose key starts with prefix and strips it: with prefix 'WEB-INF/classes/', key
   * 'WEB-INF/classes/A.class' becomes 'A.class'. A key equal to prefix maps to the empty string,
   * an empty prefix copies every entry, and the HashMap result does not keep the input order.
   */
  public static Map<String, Long> filterByPrefix(Map<String, Long> modifiedTimes, String prefix) {
    Map<String, Long> subMap = new HashMap<String, Long>();
    int shift = prefix.length();
    for (Map.Entry<String, Long> entry : modifiedTimes.entrySet()) {
      String key = entry.getKey();
      if (key.startsWith(prefix)) {
        subMap.put(key.substring(shift), entry.getValue());
      }
    }
    return subMap;
  }

  private static boolean deleteTempFile(final File file) {
    return deleteFile(file, true);
  }

  /**
   * With onlyTemp, any file outside TempDirectory is logged and refused with false. The delete
   * runs under doPrivileged without a caller context, so it uses the permissions of this code's
   * own protection domain.
   */
  private static boolean deleteFile(final File file, final boolean onlyTemp) {
    if (onlyTemp && !TempDirectory.isInTempDir(file)) {
      log.log("Cannot delete a non-temporary file '" + file + "'");
      return false;
    }
    return ((Boolean) AccessController.doPrivileged(new DeleteAction(file))).booleanValue();
  }

  /**
   * Passes onlyTemp true, so only content inside the temporary directory can be removed.
   */
  public static void deleteDirectory(File dir) {
    deleteDirectory(dir, true);
  }

  /**
   * Deletes children first, recursing into subdirectories, then dir itself. A missing dir returns
   * quietly; a non-directory throws IllegalArgumentException; the first entry that fails to
   * delete, including one refused by the temp check, throws RuntimeException and leaves the
   * remaining entries in place.
   */
  public static void deleteDirectory(File dir, final boolean onlyTemp) {
    if (log.isEnabled()) {
      log.log("Deleting directory '" + dir + "'.");
    }
    if (!dir.exists()) {
      return;
    }
    if (!dir.isDirectory()) {
      throw new IllegalArgumentException("Not a directory '" + dir + "'.");
    }

    File[] files = dir.listFiles();
    for (int i = 0; i < files.length; i++) {
      File file = files[i];
      if (file.isDirectory()) {
        deleteDirectory(file, onlyTemp);
      } else {
        if (!deleteFile(file, onlyTemp)) {
          throw new RuntimeException("Deleting '" + file + "' failed.");
        }
      }
    }
    if (!deleteFile(dir, onlyTemp)) {
      throw new RuntimeException("Deleting '" + dir + "' failed.");
    }

  }

  /**
   * Deletes each path unless some entry of except starts with it. Example: with except
   * ['lib/a.jar'], 'lib/' and 'lib/a.jar' are kept while 'lib/b.jar' and 'tmp/' are deleted.
   * deleteFiles runs only when something remains.
   */
  public static void deleteExcept(File dir, Collection<String> paths, Collection<String> except) {
    Set<String> toDelete = new HashSet<String>();
    for (String path : paths) {
      if (!startsWithAny(path, except)) {
        toDelete.add(path);
      }
    }
    toDelete.remove(emptyString);
    if (!toDelete.isEmpty()) {
      deleteFiles(dir, toDelete);
    }
  }

  /**
   * True when some element of some begins with path, meaning path is a prefix of it; false for an
   * empty collection.
   */
  private static boolean startsWithAny(String path, Collection<String> some) {
    for (String p : some) {
      if (p.startsWith(path)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Resolves each name against dir and deletes what exists, skipping missing names. Files go
   * through the temp-only check, directories through deleteDirectory with onlyTemp true; failures
   * are logged and the loop continues, whereas deleteDirectory throws on failure.
   */
  public static void deleteFiles(File dir, Collection<String> names) {
    if (!dir.exists()) {
      return;
    }
    if (!dir.isDirectory()) {
      throw new IllegalArgumentException("Not a directory '" + dir + "'.");
    }

    for (String name : names) {
      File file = new File(dir, name);
      if (file.exists()) {
        if (file.isFile()) {
          if (log.isEnabled()) {
            log.log("Deleting file '" + file + "'.");
          }
          if (!deleteTempFile(file)) {
            log.log("Could not delete file '" + file + "'.");
          }
        } else {
          try {
            deleteDirectory(file);
          } catch (RuntimeException e) {
            log.log("Could not delete directory '" + file + "':");
            log.error(e);
          }
        }
      }
    }
  }

  /**
   * Writes each stored time back to its file in map iteration order; setLastModified's result is
   * ignored.
   */
  public static void restoreLastModified(Map<File, Long> dates) {
    for (Iterator<Map.Entry<File, Long>> iter = dates.entrySet().iterator(); iter.hasNext();) {
      Map.Entry<File, Long> entry = iter.next();
      File file = entry.getKey();
      if (log.isEnabled()) {
        log.log("Setting last modified date for '" + file + "'.");
      }
      file.setLastModified(entry.getValue().longValue());
    }
  }

  /**
   * False for null, missing or non-regular files; otherwise true only if the file opens as a
   * JarFile, which is closed at once.
   */
  public static boolean isValidJar(File file) {
    if (file == null || !file.exists() || !file.isFile()) {
      return false;
    }
    try {
      new JarFile(file).close();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Reads with the platform default charset via FileReader and ends every line, the last included,
   * with '\n', so 'a\r\nb' becomes 'a\nb\n'. A missing or unreadable file gives an empty or
   * partial buffer instead of an exception.
   */
  public static StringBuffer readText(File file) {
    StringBuffer buffer = new StringBuffer();
    BufferedReader br = null;
    String line;
    try {
      br = new BufferedReader(new FileReader(file));
      while ((line = br.readLine()) != null) {
        buffer.append(line).append('\n');
      }
    } catch (FileNotFoundException e) {
    } catch (IOException e) {
    } finally {
      try {
        if (br != null) {
          br.close();
        }
      } catch (IOException e) {
      }
    }
    return buffer;
  }

}
