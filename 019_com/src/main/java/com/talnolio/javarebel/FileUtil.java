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
import java.util.Map.Entry;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * A few File-related utility methods.
 */
public class FileUtil {

  private static final Logger logger = LoggerFactory.getLogger("Util");

  /**
   * Checks the existence of the file under context context.
   *
   * @param file    the file.
   * @param context the access control context to use. May be null.
   * @return true if the file exists.
   */
  public static boolean exists(final File file, AccessControlContext context) {
    // Without a context or a security manager, the check runs directly with the caller's
    // permissions. Otherwise it runs privileged, limited to the given context. The other accessors
    // below follow the same rule.
    if (context == null || System.getSecurityManager() == null) {
      return file.exists();
    } else {
      return ((Boolean) AccessController.doPrivileged(new FileExistsAction(file), context)).booleanValue();
    }
  }

  /**
   * Checks whether the file is a directory using doPrivileged.
   *
   * @param file    the file to check.
   * @param context the context under which to check.
   * @return true if the file is a directory.
   */
  public static boolean isDirectory(final File file, AccessControlContext context) {
    if (context == null || System.getSecurityManager() == null) {
      return file.isDirectory();
    } else {
      return ((Boolean) AccessController.doPrivileged(new DirectoryCheckAction(file), context)).booleanValue();
    }
  }

  /**
   * Checks the modification timestamp of the file under context context.
   *
   * @param file    the file.
   * @param context the access control context to use. May be null.
   * @return the Unix time stamp when the file was last modified.
   */
  public static long lastModified(final File file, AccessControlContext context) {
    if (context == null || System.getSecurityManager() == null) {
      return file.lastModified();
    } else {
      return AccessController.doPrivileged(new LastModifiedAction(file), context).longValue();
    }
  }

  /**
   * Same context rule as lastModified. The result of File.setLastModified is not returned.
   */
  public static void setLastModified(final File file, final long lastModified, AccessControlContext context) {
    if (context == null || System.getSecurityManager() == null) {
      file.setLastModified(lastModified);
    } else {
      AccessController.doPrivileged(new SetLastModifiedAction(file, lastModified), context);
    }
  }

  /**
   * Checks the length of the file under context context.
   *
   * @param file    the file.
   * @param context the access control context to use. May be null.
   * @return the length of the file.
   */
  public static long length(final File file, AccessControlContext context) {
    if (context == null || System.getSecurityManager() == null) {
      return file.length();
    } else {
      return ((Long) AccessController.doPrivileged(new FileLengthAction(file), context)).longValue();
    }
  }

  /**
   * Creates an URL for the file under context context.
   *
   * @param file    the file.
   * @param context the access control context to use. May be null.
   * @return the URL for the file.
   */
  public static URL toUrl(final File file, AccessControlContext context) {
    if (context == null || System.getSecurityManager() == null) {
      return RebelFileUtil.toUrl(file);
    } else {
      return (URL) AccessController.doPrivileged(new FileUrlAction(file), context);
    }
  }

  /**
   * Opens a stream to read a file under context context.
   *
   * @param file    the file.
   * @param context the access control context to use. May be null.
   * @return the stream to read from.
   */
  public static InputStream openStream(final File file, AccessControlContext context) {
    if (context == null || System.getSecurityManager() == null) {
      return RebelFileUtil.openInputStream(file);
    } else {
      return (InputStream) AccessController.doPrivileged(new FileStreamAction(file), context);
    }
  }

  /**
   * Reads file contents under context context.
   *
   * @param file    the file.
   * @param context the access control context to use. May be null.
   * @return the file contents.
   */
  public static byte[] readBytes(final File file, AccessControlContext context) {
    if (context == null || System.getSecurityManager() == null) {
      return RebelFileUtil.readFileBytes(file);
    } else {
      return AccessController.doPrivileged(new FileBytesAction(file), context);
    }
  }

  /**
   * Iterates over entries.
   */
  public static void forEachEntry(File dir, FileEntryVisitor visitor) {
    // The separator is appended so that offset strips the directory and its separator. With dir
    // "/root", "/root/a/b.txt" becomes "a/b.txt".
    String dirpath = dir.getPath();
    if (!dirpath.endsWith(File.separator)) {
      dirpath += File.separator;
    }
    int offset = dirpath.length();
    LinkedList<File> dirs = new LinkedList<File>();
    dirs.add(dir);
    // Walks depth first by taking the most recently added directory. Visiting order follows that
    // stack and listFiles, not sorted names.
    while (!dirs.isEmpty()) {
      dir = dirs.removeLast();
      File[] files = dir.listFiles();
      if (files == null) {
        continue;
      }
      for (int i = 0; i < files.length; i++) {
        File file = files[i];
        String path = file.getPath().substring(offset).replace(File.separatorChar, '/');
        if (file.isDirectory()) {
          dirs.add(file);
          // Directory paths end in "/" and file paths do not.
          path += "/";
        }

        try {
          visitor.visit(path, file);
        } catch (IOException ex) {
          // An IOException from the visitor stops the whole walk and is rethrown unchecked.
          throw new RuntimeException(ex);
        }
      }
    }
  }

  /**
   * Lists entries in the <code>dir</code> including subdirectories.
   */
  public static Set<String> listEntries(File dir) {
    return listEntries(dir, IncludeAllFilter.INCLUDE_ALL);
  }

  /**
   * Lists entries in the <code>dir</code> matching the filter including subdirectories.
   */
  public static Set<String> listEntries(File dir, PatternFilter filter) {
    // Keeps discovery order.
    Set<String> result = new LinkedHashSet<String>();
    String dirpath = dir.getPath();
    if (!dirpath.endsWith(File.separator)) {
      dirpath += File.separator;
    }
    int offset = dirpath.length();
    LinkedList<File> dirs = new LinkedList<File>();
    dirs.add(dir);
    while (!dirs.isEmpty()) {
      dir = dirs.removeLast();
      File[] files = dir.listFiles();
      if (files == null) {
        continue;
      }
      for (int i = 0; i < files.length; i++) {
        File file = files[i];
        String path = file.getPath().substring(offset).replace(File.separatorChar, '/');
        // The filter also decides whether to descend: a rejected directory is neither listed nor
        // walked. The second argument is true for files.
        if (filter.isIncluded(path, !file.isDirectory())) {
          if (file.isDirectory()) {
            dirs.add(file);
            path += "/";
          }
          result.add(path);
        }
      }
    }
    return result;
  }

  /**
   * Lists the entries in a child directory <code>subdir</code> of <code>parent</code>.
   *
   * @param parent directory
   * @param subdir child directory
   * @return the listing of all dirs and files in child directory, <code>subdir</code>, as
   *         paths relative to the <code>parent</code>. Paths of subdirectories end in slash ("/")
   *         and paths of files don't.
   */
  public static Set<String> listChildEntries(File parent, String subdir, PatternFilter filter) {
    String dirpath = parent.getPath();
    if (!dirpath.endsWith(File.separator)) {
      dirpath += File.separator;
    }
    // Offset comes from parent, so paths keep the subdir prefix. Parent "/p" and subdir "a" give
    // "a/x.txt".
    int offset = dirpath.length();
    Set<String> result = new LinkedHashSet<String>();
    File dir = new File(parent, subdir);
    // Lists only direct children. A missing subdir, or one that is a plain file, gives an empty
    // set.
    if (dir.isDirectory()) {
      File[] files = dir.listFiles();
      if (files == null) {
        return result;
      }
      for (int i = 0; i < files.length; i++) {
        File file = files[i];
        String path = file.getPath().substring(offset).replace(File.separatorChar, '/');
        if (subdir.equals(path)) {
          throw new IllegalStateException("Parent and child files are equal");
        }

        if (filter.isIncluded(path, !file.isDirectory())) {
          if (file.isDirectory()) {
            path += "/";
          }
          result.add(path);
        }
      }
    }
    return result;
  }

  /**
   * Finds all directories under a given directory that are accepted by the filter.
   */
  public static File[] filesMatching(File base, PatternFilter filter) {
    // Archive-like directory names are not skipped here.
    return collectFiles(base, filter, false);
  }

  /**
   * Finds all directories matching pathFilter
   *
   * @param dir            directory to traverse
   * @param pathFilter     a decider which paths should be returned, relative to <code>dir</code>
   * @param skipArchives when true, directories whose names end in one of ARCHIVE_EXTENSIONS are skipped
   * @return the accepted directories
   */
  public static File[] collectFiles(File dir, PatternFilter pathFilter, boolean skipArchives) {
    Set<File> result = new LinkedHashSet<File>();
    String dirPath = dir.getPath();

    if (!dirPath.endsWith(File.separator)) {
      dirPath += File.separator;
    }

    int offset = dirPath.length();
    LinkedList<File> dirs = new LinkedList<File>();
    dirs.add(dir);
    while (!dirs.isEmpty()) {
      dir = dirs.removeLast();
      // listSubdirectories yields only directories, so plain files are never returned.
      for (File file : listSubdirectories(dir, skipArchives)) {
        String path = file.getPath().substring(offset).replace(File.separatorChar, '/');
        // An accepted directory is both returned and walked. A rejected one is walked only if
        // descendInto allows it, so matching directories below it are still found.
        if (pathFilter.isIncluded(path)) {
          result.add(file);
          dirs.add(file);
        } else if (pathFilter.isPossiblyIncluded(path)) {
          dirs.add(file);
        }
      }
    }
    return result.toArray(new File[result.size()]);
  }

  /**
   * Retrieves full paths to subdirectories of a dir.
   */
  private static Collection<File> listSubdirectories(File dir, boolean skipArchives) {
    Collection<File> result = new ArrayList<File>();
    // A directory that cannot be listed is treated as empty.
    String[] files = dir.list();
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        String file = files[i];
        if (skipArchives && isArchiveName(file)) {
          continue;
        }
        File f = new File(dir, file);
        if (f.isDirectory()) {
          result.add(f);
        }
      }
    }
    return result;
  }

  /**
   * Checks whether the <code>name</code> ends with one of the known file extensions.
   */
  private static boolean isArchiveName(String name) {
    int dot = name.lastIndexOf('.');
    // No dot, or only a leading dot, means no extension, so ".jar" is not an archive name.
    if (dot <= 0) {
      return false;
    }
    String ext = name.substring(dot + 1);
    // Extensions under 3 characters never match; every entry in the set has at least 3. The
    // comparison ignores case, so "APP.JAR" matches.
    if (ext.length() < 3) {
      return false;
    }
    ext = ext.toLowerCase();
    return ARCHIVE_EXTENSIONS.contains(ext);
  }

  /**
   * Used only to skip directories by name in collectFiles.
   */
  private static final Set<String> ARCHIVE_EXTENSIONS = new HashSet(
    Arrays.asList("bmp class conf gif jar jpg jpeg png properties sql text txt xml".split(" ")));

  /**
   * The relative path of the root directory itself.
   */
  private static final String EMPTY = "";


  /**
   * Finds all files matching pathFilter inside a directory dir
   *
   * @param dir        directory to traverse (must be a directory itself)
   * @param filter     a decider which paths should be returned, relative to
   *                   <code>dir</code>
   * @return an array of Files matching filter
   */
  public static File[] listFilesMatching(File dir, PatternFilter filter) {
    Set<File> result = new LinkedHashSet<File>();
    String dirpath = dir.getPath();
    if (!dirpath.endsWith(File.separator)) {
      dirpath += File.separator;
    }
    int offset = dirpath.length();
    LinkedList<File> dirs = new LinkedList<File>();
    dirs.add(dir);
    while (!dirs.isEmpty()) {
      dir = dirs.removeLast();
      File[] files = dir.listFiles();
      if (files == null) {
        continue;
      }
      for (int i = 0; i < files.length; i++) {
        File file = files[i];
        String path = file.getPath().substring(offset).replace(File.separatorChar, '/');
        // Only files are returned. A matching directory is walked but not returned; a rejected one
        // is skipped with everything under it.
        if (filter.isIncluded(path, !file.isDirectory())) {
          if (file.isDirectory()) {
            dirs.add(file);
          } else {
            result.add(file);
          }
        }
      }
    }
    return result.toArray(new File[result.size()]);
  }

  /**
   * Creates a map from directory <code>dir</code> listing it together with
   * last modified timestamps.
   *
   * @param dir the directory to crawl.
   * @return map from paths relative to <code>dir</code> to last modified timestamps.
   */
  public static Map<String, Long> lastModifiedMap(File dir) {
    return lastModifiedMap(dir, IncludeAllFilter.INCLUDE_ALL);
  }

  /**
   * Same walk and filter rule as listEntries, with directory keys ending in "/". Values come from
   * File.lastModified, which is 0 when the time is unknown.
   */
  public static Map<String, Long> lastModifiedMap(File dir, PatternFilter filter) {
    Map<String, Long> result = new LinkedHashMap<String, Long>();
    String dirpath = dir.getPath();
    if (!dirpath.endsWith(File.separator)) {
      dirpath += File.separator;
    }
    int offset = dirpath.length();
    LinkedList<File> dirs = new LinkedList<File>();
    dirs.add(dir);
    while (!dirs.isEmpty()) {
      dir = dirs.removeLast();
      File[] files = dir.listFiles();
      if (files == null) {
        continue;
      }
      for (int i = 0; i < files.length; i++) {
        File file = files[i];
        String path = file.getPath().substring(offset).replace(File.separatorChar, '/');
        boolean directory = file.isDirectory();
        if (filter.isIncluded(path, !directory)) {
          if (directory) {
            dirs.add(file);
            path += "/";
          }
          result.put(path, file.lastModified());
        }
      }
    }
    return result;
  }

  /**
   * Creates a map from jar <code>File</code> listing it together with
   * last modified timestamps of its entries.
   *
   * @param jar the jar to crawl.
   * @return map from entry names to last modified timestamps.
   */
  public static Map<String, Long> jarLastModifiedMap(File jar) {
    return jarLastModifiedMap(jar, IncludeAllFilter.INCLUDE_ALL);
  }

  public static Map<String, Long> jarLastModifiedMap(File jar, PatternFilter filter) {
    Map<String, Long> lastModified = new LinkedHashMap<String, Long>();

    JarFile jarEntry;
    try {
      jarEntry = new JarFile(jar);
    } catch (IOException e) {
      // A jar that cannot be opened is logged and rethrown unchecked.
      logger.info("Problems with parsing jar: {}", jar);
      throw new RuntimeException(e);
    }
    try {
      for (Enumeration<JarEntry> en = jarEntry.entries(); en.hasMoreElements(); ) {
        JarEntry entry = en.nextElement();
        String path = entry.getName();
        // Uses accepts, not matches: jar directory entries are told apart only by a name ending in
        // "/".
        if (filter.isIncluded(path)) {
          Long lm = null;
          // -1 means the entry has no time. It is stored as a null value, so callers must handle
          // null.
          if (entry.getTime() != -1L) {
            lm = entry.getTime();
          }
          lastModified.put(path, lm);
        }
      }
    } finally {
      // A failed close is ignored because the map is already complete.
      try {
        jarEntry.close();
      } catch (IOException e) {
        // ignore
      }
    }
    return lastModified;
  }

  /**
   * @return a map with all the prefixed entries with the prefix stripped.
   */
  public static Map<String, Long> subMap(Map<String, Long> lastModified, String prefix) {
    Map<String, Long> submap = new HashMap<String, Long>();
    int offset = prefix.length();
    for (Iterator<Entry<String, Long>> itr = lastModified.entrySet().iterator(); itr.hasNext(); ) {
      Entry<String, Long> entry = itr.next();
      String path = entry.getKey();
      if (path.startsWith(prefix)) {
        submap.put(path.substring(offset), entry.getValue());
      }
    }
    return submap;
  }

  private static boolean deleteTempFile(File file) {
    return deleteFile(file, true);
  }

  /**
   * With onlyTempFiles set, anything outside the temp directory that TempIntegration hands out
   * (TempDirectory) is refused with false. Deletion
   * runs privileged with this class's permissions and no caller context.
   */
  private static boolean deleteFile(File file, boolean onlyTempFiles) {
    if (onlyTempFiles && !TempDirectory.isInTempDir(file)) {
      logger.log("Cannot delete a non-temporary file '" + file + "'");
      return false;
    }
    return ((Boolean) AccessController.doPrivileged(new FileDeleteAction(file))).booleanValue();
  }

  /**
   * Deletes the directory <code>dir</code> recursively. Only files in the temporary
   * directory may be deleted.
   */
  public static void deleteDirectory(File dir) {
    deleteDirectory(dir, true);
  }

  /**
   * Children are deleted first because a directory must be empty before it can be deleted. The
   * first failure throws and leaves the remaining entries in place.
   */
  public static void deleteDirectory(File dir, boolean onlyTempFiles) {
    if (logger.isEnabled()) {
      logger.log("Deleting directory '"+dir+"'.");
    }
    // Do nothing on non-existing file.
    if (!dir.exists()) {
      return;
    }
    // An existing non-directory is rejected.
    if (!dir.isDirectory()) {
      throw new IllegalArgumentException("Not a directory '"+dir+"'.");
    }
    File[] files = dir.listFiles();
    for (int i = 0; i < files.length; i++) {
      File file = files[i];
      if (file.isDirectory()) {
        deleteDirectory(file, onlyTempFiles);
      } else {
        if (!deleteFile(file, onlyTempFiles)) {
          throw new RuntimeException("Deleting '"+file+"' failed.");
        }
      }
    }
    if (!deleteFile(dir, onlyTempFiles)) {
      throw new RuntimeException("Deleting '"+dir+"' failed.");
    }
  }

  /**
   * Deletes the paths under <code>root</code> that are not a prefix of any required path.
   * @param root                Root of the files.
   * @param currentPaths        Actual paths of the files in the <code>root</code>
   * @param requiredPaths       Expected paths.
   */
  public static void deleteUnlisted(File root, Collection<String> currentPaths, Collection<String> requiredPaths) {
    // A current path survives if it is a string prefix of some required path, so parents of
    // required files stay: "lib/" is kept for "lib/a.jar". With no required paths, every current
    // path is surplus.
    Set<String> surplusPaths = new HashSet<String>();
    for (String path : currentPaths) {
      if (!isPrefixOfAny(path, requiredPaths)) {
        surplusPaths.add(path);
      }
    }
    // Never delete the root itself
    surplusPaths.remove(EMPTY);
    if (!surplusPaths.isEmpty()) {
        deleteFiles(root, surplusPaths);
    }
  }

  /**
   * @return <code>true</code> if a <code>key</code> is a prefix of a string in a collection of <code>strings</code>.
   */
  private static boolean isPrefixOfAny(String key, Collection<String> strings) {
    for (String string : strings) {
      if (string.startsWith(key)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Paths are relative to root. Both files and directories are deleted only if they lie in the
   * temp directory. Failures are logged rather than thrown, so one undeletable entry does not stop
   * the rest.
   */
  public static void deleteFiles(File root, Collection<String> files) {
    // Do nothing on non-existing dir.
    if (!root.exists()) {
      return;
    }
    if (!root.isDirectory()) {
      throw new IllegalArgumentException("Not a directory '"+root+"'.");
    }
    for (Iterator<String> it = files.iterator(); it.hasNext(); ) {
      String path = it.next();
      File file = new File(root, path);
      if (file.exists()) {
        if (file.isFile()) {
          if (logger.isEnabled()) {
            logger.log("Deleting file '"+file+"'.");
          }
          if (!deleteTempFile(file)) {
            logger.log("Could not delete file '" + file + "'.");
          }
        } else {
          try {
            deleteDirectory(file);
          } catch (RuntimeException e) {
            logger.log("Could not delete directory '" + file + "':");
            logger.error(e);
          }
        }
      }
    }
  }

  /**
   * Sets last modified for keys.
   */
  public static void restoreLastModified(Map<File, Long> lastModifiedMap) {
    // Runs unprivileged, unlike setLastModified. Every value must be non-null, and the result of
    // each set is not checked.
    for (Iterator<Entry<File, Long>> itr = lastModifiedMap.entrySet().iterator(); itr.hasNext(); ) {
      Entry<File, Long> entry = itr.next();
      File file = entry.getKey();
      Long lastModified = entry.getValue();
      if (logger.isEnabled()) {
        logger.log("Setting last modified date for '"+file+"'.");
      }
      file.setLastModified(lastModified.longValue());
    }
  }

  /**
   * Checks whether the <code>jar</code> is a valid JAR file.
   */
  public static boolean isValidJar(File jar) {
    // Valid means JarFile can open it; no entries are read.
    if (jar == null || !jar.exists() || !jar.isFile()) {
      return false;
    }
    try {
      JarFile jf = new JarFile(jar);
      jf.close();
    } catch (IOException ioe) {
      return false;
    }
    return true;
  }

  /**
   * Matches names ending in ".jar", ignoring case.
   */
  public static final FilenameFilter JAR_FILTER = new JarFileFilter();

  /**
   * Every line ends in '\n' whatever the file used, and the platform default charset is assumed. A
   * missing or unreadable file gives an empty or partial buffer instead of an error.
   */
  public static StringBuffer readText(File file) {
    StringBuffer content = new StringBuffer();
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(file));
      String line = null;
      while ((line = reader.readLine()) != null) {
        content.append(line).append('\n');
      }
    } catch (FileNotFoundException e) {
    } catch (IOException e) {
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException e) {
      }
    }
    return content;
  }
}
