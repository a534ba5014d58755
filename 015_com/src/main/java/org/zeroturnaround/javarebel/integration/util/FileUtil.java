package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Static file helpers. Log messages are built only when the "Util" logger is enabled.
 */
public class FileUtil {
  private static final Logger log = LoggerFactory.getLogger("Util");

  public static void copyFile(File src, File des) throws IOException {
    if (log.isEnabled())
      log.log("Copying " + src + " to " + des);

    copyAndClose(new FileInputStream(src), des);
  }

  /**
   * Copies the whole stream into the file in 16 KiB chunks (0x4000 = 16384 bytes) and replaces any
   * existing content. Both streams are closed even when a read or write fails, and close errors
   * are ignored.
   */
  public static void copyAndClose(InputStream in, File to) throws IOException {
    OutputStream out = new FileOutputStream(to);
    try {
      byte[] buf = new byte[0x4000];
      int len;
      while ((len = in.read(buf)) != -1) {
        out.write(buf, 0, len);
      }
    } finally {
      closeQuietly(in);
      closeQuietly(out);
    }
  }

  public static void forceDelete(File file) throws IOException {
    if (log.isEnabled())
      log.log("Deleting " + file);

    doForceDelete(file);

    if (log.isEnabled())
      log.log("Deleted " + file);
  }

  /**
   * Children are deleted before their directory because File.delete fails on a non-empty
   * directory. listFiles gives null on an I/O error, and then only the directory itself is tried.
   * The first failed delete throws and stops the walk, so part of the tree may already be gone.
   */
  private static void doForceDelete(File file) throws IOException {
    if (file.isDirectory()) {
      File[] files = file.listFiles();
      if (null != files) {
        for (int i = 0; i < files.length; i++) {
          doForceDelete(files[i]);
        }
      }
    }
    delete(file);
  }

  /**
   * A false result from File.delete becomes an IOException that names the file.
   */
  private static void delete(final File f) throws IOException {
    if (!SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<Boolean>() {
      public Boolean run() {
        return f.delete();
      }
    })) {
      throw new IOException("Could not delete " + f);
    }
  }

  /**
   * Looks at the file name only. "a/b.tar.gz" gives "gz", "a/b." gives "", and a name with no dot
   * gives null.
   */
  public static String getExtension(final File file) {
    String s = file.getName();
    int index = s.lastIndexOf('.');
    return index == -1 ? null : s.substring(index + 1);
  }

  private static void closeQuietly(InputStream is) {
    if (null == is)
      return;
    try {
      is.close();
    } catch (IOException e) {
    }
  }

  private static void closeQuietly(OutputStream os) {
    if (null == os)
      return;
    try {
      os.close();
    } catch (IOException e) {
    }
  }

  /**
   * Test whether we can write files inside folder 'f'.
   * @return true if we can write inside 'f'
   */
  public static boolean canWriteToDir(File f) {
    if (f == null) {
      return false;
    }
      
    // Can we use this directory and create new files?
    if (!f.exists() && !f.mkdirs()) {
      return false;
    }

    if (f.isDirectory() && f.canRead() && f.canWrite()) {
      // The time plus a random number keeps the probe name from matching an existing file or a
      // probe from a concurrent check.
      File sub = new File(f, String.format("permissions_check_" + System.currentTimeMillis() + "_" + Math.random()));
      try {
        sub.createNewFile();
        return sub.canRead() && sub.canWrite();
      } catch (IOException e) {
      } catch (SecurityException e) {
      } finally {
        try {
          return sub.delete(); // try to cleanup
        } catch (Exception e) {
        }
      }
    }

    return false;
  }

  /**
   * Reads the whole file into one array sized from its length. When the file is missing or
   * unreadable it logs a warning and returns null. The file is closed either way.
   */
  public static byte[] getBytes(File f) {
    RandomAccessFile s = null;
    try {
      s = new RandomAccessFile(f, "r");
      byte[] buff = new byte[(int) s.length()];
      s.readFully(buff);
      return buff;
    } catch (FileNotFoundException e) {
      log.warn("Failed to read " + f + " with: " + e, e);
    } catch (IOException e) {
      log.warn("Failed to read " + f + " with: " + e, e);
    } finally {
      if (s != null) {
        try {
          s.close();
        } catch (IOException e) {
        }
      }
    }

    // => IOException or FileNotFoundException was cared above
    return null;
  }

  /**
   * Pairs a canonical path with the File it came from. Entries order by plain string order of the
   * canonical path.
   */
  static class FileEntry implements Comparable<FileEntry> {
    File   file;
    String path;

    public FileEntry(File f) throws IOException {
      file = f;
      // avoid symbolic links using canonical path
      path = f.getCanonicalPath();
    }

    /**
     * True when this path equals re's path or lies under it. "/some/folder2" does not count as
     * under "/some/folder" because the next char must be the separator.
     */
    public boolean startsWith(FileEntry re) {
      // careful with /some/folder vs /some/folder2
      return path.startsWith(re.path) &&
             (re.path.length() == path.length() || path.charAt(re.path.length()) == File.separatorChar);
    }

    public int compareTo(FileEntry o) {
      return path.compareTo(o.path);
    }
  }

  /**
   * Finds parent folders/archives for the collection of provided files.
   * 
   * Files are compared by path so symbolic links do not matter.
   * 
   * @return parent directories for given files
   */
  public static Collection<File> getUniqueParentDirs(Collection<File> files) {
    // With fewer than two files the same collection instance is returned, not a copy.
    if (files.size() < 2)
      return files;

    List<FileEntry> roots = new ArrayList<FileEntry>(files.size());
    List<FileEntry> fileEntries = new ArrayList<FileEntry>();
    List<File> result = new ArrayList<File>();

    for (File f : files) {
      try {
        fileEntries.add(new FileEntry(f));
      } catch (IOException e) {
        log.error("Unable to resolve file canonical path for " + f, e);
        // A file whose canonical path fails is kept without filtering and appears ahead of the
        // roots in the result.
        result.add(f);
      }
    }

    // A string sorts before every string it prefixes, so a root is already in roots before any
    // path under it is checked. For example "/x", "/x/y", "/x2" gives "/x" and "/x2". Equal
    // canonical paths collapse to the first one.
    Collections.sort(fileEntries);
    
    // pick only those files who do not start with any of already accepted files (roots)
    // the results are in compareTo order
    entryIteration: for (FileEntry re : fileEntries) {
      for (FileEntry r : roots) {
        if (re.startsWith(r))
          continue entryIteration;  // prefix is already on roots, ignore this entry
      }

      // iterate succesfully rest of roots => add as new root
      roots.add(re);
    }

    for (FileEntry r : roots)
      result.add(r.file);

    return result;
  }

  public static URI toURI(final File file) {
    // With no security manager installed the call is made directly.
    if (System.getSecurityManager() == null)
      return file.toURI();

    return SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<URI>() {
      @Override
      public URI run() {
        return file.toURI();
      }
    });
  }
}
