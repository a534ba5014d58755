/*
 * Static file utilities: one-call wrappers around File operations, listing and searching under a
 * directory with a ResourceFilter, recursive copying and deleting, and jar checks. Each wrapper
 * calls the File method directly when no security manager is installed and otherwise runs the same
 * call through SecurityController.doWithoutSecurityManager. The recursive walks iterate with a
 * LinkedList used as a stack and turn each entry into a path relative to the starting directory
 * with '/' separators. Results are collected in a LinkedHashSet, which keeps discovery order and
 * drops duplicates. Deletion can be restricted to files inside TempDirectory.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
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
import org.zeroturnaround.javarebel.integration.util.FileUtil;
import org.zeroturnaround.javarebel.integration.util.SecurityController;
import org.zeroturnaround.javarebel.integration.util.SecurityController.PrivilegedAction;
import org.zeroturnaround.javarebel.integration.util.SecurityController.PrivilegedActionException;
import org.zeroturnaround.javarebel.integration.util.SecurityController.PrivilegedExceptionAction;

public class FileHelper {

  private static final Logger log = LoggerFactory.getLogger("Util");

  public static boolean fileExists(final File file) {
    // With no security manager there is nothing to bypass, so the call runs directly; the
    // privileged branch returns the same value.
    if (System.getSecurityManager() == null) {
      return file.exists();
    } else {
      return SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<Boolean>() {
        public Boolean run() {
          return file.exists();
        }
      });
    }
  }

  public static boolean isDirectory(final File file) {
    if (System.getSecurityManager() == null) {
      return file.isDirectory();
    } else {
      return SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<Boolean>() {
        public Boolean run() {
          return file.isDirectory();
        }
      });
    }
  }

  public static boolean canWrite(final File file) {
    if (System.getSecurityManager() == null) {
      return file.canWrite();
    } else {
      return SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<Boolean>() {
        public Boolean run() {
          return file.canWrite();
        }
      });
    }
  }

  public static File[] listFiles2(final File file) {
    if (System.getSecurityManager() == null) {
      // Like File.listFiles, this returns null when the path is not a directory or cannot be read.
      return file.listFiles();
    } else {
      return SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<File[]>() {
        public File[] run() {
          return file.listFiles();
        }
      });
    }
  }

  public static boolean makeDirectory(final File file) {
    if (System.getSecurityManager() == null) {
      // mkdir creates only the last path element and returns false if it already exists or its
      // parent is missing.
      return file.mkdir();
    } else {
      return SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<Boolean>() {
        public Boolean run() {
          return file.mkdir();
        }
      });
    }
  }

  public static long lastModified(final File file) {
    if (System.getSecurityManager() == null) {
      // File.lastModified returns 0 for a missing file, so callers cannot tell a missing file from
      // a zero timestamp.
      return file.lastModified();
    } else {
      return SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<Long>() {
        public Long run() {
          return file.lastModified();
        }
      });
    }
  }

  public static void setLastModified(final File file, final long time) {
    if (System.getSecurityManager() == null) {
      // The boolean from setLastModified is not passed on, so callers cannot tell whether the time
      // was set.
      file.setLastModified(time);
    } else {
      SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<Object>() {
        public Object run() {
          file.setLastModified(time);
          return null;
        }
      });
    }
  }

  public static long fileLength(final File file) {
    if (System.getSecurityManager() == null) {
      // File.length returns 0 for a missing file.
      return file.length();
    } else {
      return SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<Long>() {
        public Long run() {
          return file.length();
        }
      });
    }
  }

  public static URL toUrl(final File file) {
    if (System.getSecurityManager() == null) {
      return HexDigestUtil.getURL(file);
    } else {
      return SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<URL>() {
        public URL run() {
          return HexDigestUtil.getURL(file);
        }
      });
    }
  }

  public static InputStream openInputStream(final File file) {
    if (System.getSecurityManager() == null) {
      return HexDigestUtil.getInputStream(file);
    } else {
      return SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<InputStream>() {
        public InputStream run() {
          return HexDigestUtil.getInputStream(file);
        }
      });
    }
  }

  public static byte[] readBytes(final File file) {
    if (System.getSecurityManager() == null) {
      return FileUtil.getBytes(file);
    } else {
      return SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<byte[]>() {
        public byte[] run() {
          return FileUtil.getBytes(file);
        }
      });
    }
  }

  public static String getCanonicalPath(final File file) throws IOException {
    if (System.getSecurityManager() == null) {
      return file.getCanonicalPath();
    } else {
      try {
        return SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedExceptionAction<String>() {
          public String run() throws IOException {
            return file.getCanonicalPath();
          }
        });
      } catch (SecurityController.PrivilegedActionException e) {
        // The privileged variant wraps thrown exceptions, so an IOException cause is rethrown as
        // itself, matching the direct path's checked exception; any other cause becomes a
        // RuntimeException.
        if (e.getCause() instanceof IOException) {
          throw (IOException) e.getCause();
        }
        throw new RuntimeException(e);
      }
    }
  }

  /**
  * Recursively lists all the paths and sub paths of files and directories that the given <code>directory</code>
  * contains. Paths may be rejected by given <code>filter</code>.
  *
  * @param directory
  *          the directory to list paths from
  * @param filter
  *          the filter to use to decide which paths to include and if to proceed recursively
  * @return
  *         a set of the paths of all found files and directories, sub paths
  *         separated by "/" and to directories suffixed with "/"
  */
  public static Set<String> listPaths(File directory, ResourceFilter filter) {

    final Set<String> paths = new LinkedHashSet<String>();

    final String directoryPath = directory.getPath();
    // The prefix always ends with the separator, so substring leaves no leading separator; e.g.
    // directory /work/classes gives prefix /work/classes/ of length 14, and
    // /work/classes/com/A.class becomes com/A.class.
    final String prefix = directoryPath.endsWith(File.separator) ? directoryPath : directoryPath + File.separator;
    int prefixLength = prefix.length();

    LinkedList<File> processList = new LinkedList<File>();
    processList.add(directory);

    while (!processList.isEmpty()) {
      // removeLast makes the list a stack, so the walk goes depth-first into the most recently
      // added directory.
      File currentDir = processList.removeLast();

      File[] files = currentDir.listFiles();
      // listFiles returns null for an unreadable directory, which is skipped and contributes
      // nothing.
      if (files == null) continue;

      for (File file : files) {
        String path = file.getPath();
        // On Windows, backslashes become '/', so the filter and the results use one separator
        // style.
        String relativePath = path.substring(prefixLength).replace(File.separatorChar, '/');
        boolean isFile = !file.isDirectory();

        // The filter sees the path without a trailing '/' and is told whether it is a file; a
        // rejected directory is neither listed nor descended.
        boolean filtered = filter.accepts(relativePath, isFile);

        if (filtered) {
          if (file.isDirectory()) {
            processList.add(file);
            // The '/' suffix is added only after filtering, so the filter is asked about com but
            // com/ is stored.
            relativePath += "/";
          }
          paths.add(relativePath);
        }
      }

    }

    return paths;
  }

  /**
   * Lists one level only, the direct children of directory/parentPath, with paths relative to
   * directory rather than to the parent; e.g. parentPath com yields entries like com/A.class or
   * com/sub/.
   */
  public static Set<String> listDirectoryPaths(File directory, final String parentPath, ResourceFilter filter) {
    final String directoryPath = directory.getPath();
    final String prefix = directoryPath.endsWith(File.separator) ? directoryPath : directoryPath + File.separator;
    final int prefixLength = prefix.length();
    final Set<String> paths = new LinkedHashSet<String>();

    File parent = new File(directory, parentPath);
    // A missing parent, or one that is a plain file, yields an empty set without logging.
    if (parent.isDirectory()) {
      if (log.isTraceEnabled()) log.trace("Getting contents of " + parent);
      final File[] files = parent.listFiles();
      // Null here means the directory exists but could not be read; this is logged and an empty
      // set is returned.
      if (files == null) {
        log.info("Could not list directory '" + parent + "'.");
        return paths;
      }
      for (File file : files) {
        String relativePath = file.getPath().substring(prefixLength).replace(File.separatorChar, '/');
        // A child whose relative path equals parentPath is rejected with IllegalStateException
        // instead of being returned.
        if (parentPath.equals(relativePath)) throw new IllegalStateException("Parent and child files are equal");
        boolean isFile = !file.isDirectory();
        boolean filtered = filter.accepts(relativePath, isFile);

        if (filtered) {
          if (file.isDirectory()) relativePath += "/";
          paths.add(relativePath);
        }
      }

    }

    return paths;
  }

  /**
  * @see #findMatchingFiles(File, ResourceFilter, boolean, boolean)
  */
  public static File[] listMatchingFiles(File directory, final ResourceFilter filter) {
    // Both flags are false: directories are descended but left out of the result, and every entry
    // is checked with isDirectory.
    return findMatchingFiles(directory, filter, false, false);
  }

  /**
  * Recursively gathers the directories accepted by the given <code>filter</code>.
  *
  * @param directory
  *          the base directory to search under
  * @param filter
  *          to determine if we enter a sub directory
  * @return
  *         the list of accepted directories
  */
  public static File[] findFiles(File directory, final ResourceFilter filter) {
    if (System.getSecurityManager() == null) {
      return collectFiles(directory, filter);
    } else {
      return SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<File[]>() {
        public File[] run() {
          return collectFiles(directory, filter);
        }
      });
    }
  }

  /**
   * Gathers directories only, because the walk goes through listSubdirectories and never looks at
   * plain files.
   */
  private static File[] collectFiles(File directory, final ResourceFilter filter) {
    final Set<File> list = new LinkedHashSet<File>();

    final String directoryPath = directory.getPath();
    final String prefix = directoryPath.endsWith(File.separator) ? directoryPath : directoryPath + File.separator;
    int prefixLength = prefix.length();

    LinkedList<File> processList = new LinkedList<File>();
    processList.add(directory); // dir to process

    while (!processList.isEmpty()) {
      File currentDir = processList.removeLast();

      for (File file : listSubdirectories(currentDir)) {
        String path = file.getPath();
        String relativePath = path.substring(prefixLength).replace(File.separatorChar, '/');

        // An accepted directory is both collected and descended, so accepted directories nested
        // inside it are found too.
        boolean isAccepted = filter.accepts(relativePath);
        if (isAccepted) {
          list.add(file);
          processList.add(file);
        } else {
          // A rejected directory is still descended when acceptsPrefix returns true, so the filter
          // can reach matches below a non-matching parent; otherwise its whole subtree is skipped.
          boolean isPrefix = filter.acceptsPrefix(relativePath);
          if (isPrefix) {
            processList.add(file); // continue processing
          }
        }

      }
    }

    // Array order follows the set's insertion order, that is, discovery order.
    return list.toArray(new File[list.size()]);
  }

  private static Collection<File> listSubdirectories(File currentDir) {
    Collection<File> result = new ArrayList<File>();
    // list returns names only; each is resolved against currentDir and kept only if it is a
    // directory. An unreadable directory returns null, which gives an empty collection.
    String[] files = currentDir.list();
    if (files != null) {
      for (String file : files) {
        File child = new File(currentDir, file);
        if (child.isDirectory()) {
          result.add(child);
        }
      }
    }

    return result;
  }

  /**
  * Collects files from the given <code>directory</code> according to given <code>filter</code>.
  *
  * @param directory
  *          the base directory to search under
  * @param filter
  *          to determine if we enter a sub directory
  * @param includeDirectories
  *          if set, directories will be included in result
  * @param ignoreKnownExtensions
  *          if set, entries with known extensions like '.class' are treated as files without checking for a directory
  * @return
  *         the found files
  */
  public static File[] findMatchingFiles(File directory, final ResourceFilter filter, final boolean includeDirectories,
                                         final boolean ignoreKnownExtensions) {
    if (System.getSecurityManager() == null) {
      return collectMatchingFiles(directory, filter, includeDirectories, ignoreKnownExtensions);
    } else {
      return SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<File[]>() {
        public File[] run() {
          return collectMatchingFiles(directory, filter, includeDirectories, ignoreKnownExtensions);
        }
      });
    }
  }

  private static File[] collectMatchingFiles(File directory, ResourceFilter filter,
                                             boolean includeDirectories, boolean ignoreKnownExtensions) {
    final Set<File> list = new LinkedHashSet<File>();

    String prefix = directory.getPath();
    int prefixLength = prefix.length();
    // This gives the same prefix length as the other walks, adding one for a separator the path
    // does not end with.
    if (!prefix.endsWith(File.separator)) {
      prefixLength += 1;
    }

    LinkedList<File> processList = new LinkedList<File>();
    processList.add(directory);

    while (!processList.isEmpty()) {
      File currentDir = processList.removeLast();

      File[] files = currentDir.listFiles();
      if (files == null) continue;

      for (File file : files) {
        String path = file.getPath();
        String relativePath = path.substring(prefixLength).replace(File.separatorChar, '/');

        boolean isFile = true;
        // With ignoreKnownExtensions, a name with a known extension is taken as a file without an
        // isDirectory call, so a directory named like lib.jar is neither descended nor treated as
        // a directory.
        if (!ignoreKnownExtensions || !hasKnownExtension(file.getPath())) {
          isFile = !file.isDirectory();
        }

        boolean filtered = filter.accepts(relativePath, isFile);

        if (filtered) {
          // Accepted directories are always descended; they are added to the result only when
          // includeDirectories is set.
          if (!isFile) {
            processList.add(file);
            if (includeDirectories) {
              list.add(file);
            }
          } else {
            list.add(file);
          }
        }
      }
    }

    return list.toArray(new File[list.size()]);
  }

  /**
   * Lowercase extensions without the dot, matched case-insensitively by hasKnownExtension.
   */
  private static final Set<String> extensions = new HashSet<String>(Arrays.asList(new String[] { "bmp", "class", "conf", "gif", "jar", "jpg",
      "jpeg", "png", "properties", "sql", "text", "txt", "xml" }));

  /**
   * Takes the text after the last dot of the whole path; e.g. a/Foo.CLASS gives CLASS, lowercased
   * to class, so the result is true, while x.js fails the length check and README has no dot.
   */
  private static boolean hasKnownExtension(String path) {
    int i = path.lastIndexOf('.');
    // i <= 0 also rejects a path whose only dot is its first character, such as .class.
    if (i <= 0) return false;

    String extension = path.substring(i + 1);
    if (extension.length() < 3) return false;

    return extensions.contains(extension.toLowerCase());
  }

  /**
   * With requireTemp, files outside the temp directory that TempIntegration hands out (TempDirectory)
   * are refused and false is returned. The delete
   * itself always runs as a privileged action, even without a security manager.
   */
  private static boolean deleteFile(File f, boolean requireTemp) {
    if (requireTemp) {
      if (!TempDirectory.isInTempDir(f)) {
        log.log("Cannot delete a non-temporary file '" + f + "'");
        return false;
      }
    }
    return SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<Boolean>() {
      public Boolean run() {
        // File.delete fails on a non-empty directory, so callers must delete children first.
        return f.delete();
      }
    });
  }

  /**
  * Recursively deletes the <code>directory</code> with its content.
  *
  * @throws {@link RuntimeException} if deletion failed.
  * @throws {@link IllegalArgumentException} if <code>directory</code>.isDirectory() returns false.
  */
  public static void deleteDirectory(File directory, boolean requireTemp) {
    log.info("Deleting directory '{}'.", directory);
    // A missing directory is a no-op, not an error.
    if (!directory.exists()) return;
    if (!directory.isDirectory()) throw new IllegalArgumentException("Not a directory '" + directory + "'.");
    File[] dirFiles = directory.listFiles();
    // If the directory cannot be listed, the method returns without deleting anything and without
    // throwing.
    if (dirFiles == null) return;
    for (int i = 0; i < dirFiles.length; i++) {
      File f = dirFiles[i];
      if (f.isDirectory()) {
        // Subdirectories are emptied and removed recursively before this directory, because delete
        // fails on a non-empty directory.
        deleteDirectory(f, requireTemp);
      } else {
        // The first failure, including a refused non-temp file, aborts with RuntimeException and
        // leaves the remaining entries in place.
        if (!deleteFile(f, requireTemp)) throw new RuntimeException("Deleting '" + f + "' failed.");
      }
    }
    if (!deleteFile(directory, requireTemp)) throw new RuntimeException("Deleting '" + directory + "' failed.");
  }

  /**
  * Deletes all the discovered paths that are not a prefix of any of the valid URLs.
  * Keep the paths that <em>are</em> in the URLs.
  *
  * @param workingDir
  *          enclosing directory for the paths
  * @param discoveredPaths
  *          paths to delete if not present in <code>validURLs</code>
  * @param validURLs
  *          paths to keep
  */
  public static void deleteExcept(File workingDir, Collection<String> discoveredPaths, Collection<String> validURLs) {
    Set<String> pathsToDelete = new HashSet<String>();
    for (String path : discoveredPaths) {
      // A path is kept when some valid entry starts with it, meaning it is that entry or one of
      // its parents; e.g. with valid lib/a.jar, both lib/ and lib/a.jar stay, and tmp/x is
      // deleted.
      if (!startsWithAny(path, validURLs)) {
        pathsToDelete.add(path);
      }
    }

    // '' means root of working directory, so we skip it
    pathsToDelete.remove(EMPTY_PATH);

    // The empty path is a prefix of every string, so it reaches the delete set only when validURLs
    // is empty; removing it above keeps the root out in that case.
    if (!pathsToDelete.isEmpty()) {
      deleteEntries(workingDir, pathsToDelete);
    }
  }

  /** Path of the root. */
  private static final String EMPTY_PATH = "";

  /**
   * Tests whether path is a prefix of any url, not the reverse; an empty urls collection gives
   * false.
   */
  public static boolean startsWithAny(String path, Collection<String> urls) {
    for (String urlPath : urls) {
      if (urlPath.startsWith(path)) {
        return true;
      }
    }
    return false;
  }

  /**
  * Deletes the files listed in the <code>filenames</code> from the
  * <code>directory</code>.
  *
  * @param directory
  *          the directory to delete the entries from
  * @param filenames
  *          The file names which to delete from <code>directory</code>
  * @throws IllegalArgumentException
  *           If the <code>directory</code> is not a directory
  */
  private static void deleteEntries(final File directory, Collection<String> filenames) {
    if (!directory.exists()) return;
    if (!directory.isDirectory()) throw new IllegalArgumentException("Not a directory '" + directory + "'.");
    Iterator<String> i = filenames.iterator();
    while (i.hasNext()) {
      String name = i.next();
      File f = new File(directory, name);
      // Names that do not exist are skipped silently.
      if (f.exists()) {
        if (f.isFile()) {
          if (log.isEnabled()) log.log("Deleting file '" + f + "'.");
          // Deletion here always requires the temp directory; a refused or failed file is logged
          // and the loop continues.
          if (!deleteFile(f, true)) log.log("Could not delete file '" + f + "'.");
        } else {
          try {
            deleteDirectory(f, true);
          } catch (RuntimeException e) {
            log.log("Could not delete directory '" + f + "':");
            log.error(e);
          }
        }
      }
    }
  }

  public static boolean isValidJar(final File file) {
    if (file == null) return false;

    if (!file.exists() || !file.isFile()) return false;

    try {
      // Opening the file as a JarFile reads its zip structure, so any IOException, such as one
      // from a corrupt archive, marks it invalid; the file is closed immediately.
      new JarFile(file).close();
    } catch (IOException e) {
      return false;
    }

    return true;
  }

  /**
   * Case-insensitive suffix test on the name only, so LIB.JAR is accepted; the directory argument
   * is ignored.
   */
  public static final FilenameFilter JAR_FILTER = new FilenameFilter() {
    public boolean accept(File directory, String filename) {
      return filename.toLowerCase().endsWith(".jar");
    }
  };

  /**
  * Makes recursive file-by-file copy of <code>sourceDirectory</code> to
  * the directory <code>destinationDirectory</code>.
  * See {@link FileUtil#copyFile(File, File)}
  */
  public static void copyDirectory(File sourceDirectory, File destinationDirectory) throws IOException {
    // mkdir fails if the destination already exists or its parent is missing, so the copy always
    // goes into a newly created directory.
    if (!destinationDirectory.mkdir()) {
      throw new IllegalStateException("Could not create directory '" + destinationDirectory + "'");
    }

    File[] files = sourceDirectory.listFiles();
    // An unreadable source fails with IllegalStateException after the destination directory has
    // already been created.
    if (files == null) {
      throw new IllegalStateException("Could not get list of files for '" + sourceDirectory + "'");
    }

    for (int i = 0; i < files.length; i++) {
      File file = files[i];
      File copied = new File(destinationDirectory, file.getName());
      // Each subdirectory recurses, creating its copy under the same name inside the destination;
      // files go through FileUtil.copyFile.
      if (file.isDirectory()) {
        copyDirectory(file, copied);
      } else {
        FileUtil.copyFile(file, copied);
      }
    }
  }

}
