/*
 * File helpers that move a file by renaming it, with a copy-then-delete fallback, copy one file's
 * bytes through a 1 KB buffer, and copy a directory tree recursively. moveFile and copyDirectory
 * copy single files through FileUtil4.copyFile, not through the local copyFile.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * File related utils
 */
public class FileUtil3 {
  private static final Logger logger = LoggerFactory.getLogger("Util");

  /**
   * Moves <code>from</code> file to <code>to</code> file
   *
   * @throws IOException when unexpected errors occur
   */
  public static void moveFile(File from, File to) throws IOException {
    if (logger.isTraceEnabled()) {
      logger.trace("Moving: " + from + " to " + to);
    }
    // renameTo can fail, for example across file systems, so the move falls back to copying and
    // then deleting the source.
    if (!from.renameTo(to)) {
      FileUtil4.copyFile(from, to);
      if (!from.delete()) {
        try {
          // When the source cannot be deleted, the fresh copy is removed so the move leaves no
          // second copy, and then the failure is reported.
          to.delete();
        } catch (Exception ex) {
          // ignore
        }
        throw new IOException("Failed to delete original file '" + from + "' after copy to '" + to + "'");
      } 
    }
  }

  /**
   * Copies <code>from</code> file content to <code>to</code> file
   *
   * @throws Exception when unexpected errors occur
   */
  public static void copyFile(File from, File to) throws Exception {
    FileInputStream in = null;
    FileOutputStream out = null;
    try {
      in = new FileInputStream(from);
      out = new FileOutputStream(to);

      int count = 0;
      byte[] buffer = new byte[1024];
      while ((count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }

    } finally {
      // Each stream is closed in its own try, so a failure closing the input still lets the output
      // close; errors on close are swallowed, while read and write errors propagate.
      try {
        if (in != null) in.close();
      } catch (IOException ex) {
        // ignore
      }
      try {
        if (out != null) out.close();
      } catch (IOException ex) {
        // ignore
      }
    }
  }

  public static void copyDirectory(File dir, File target) {
    // mkdir fails when the target already exists or its parent is missing, so the target must be
    // new.
    if (!target.mkdir()) {
      throw new IllegalStateException("Could not create directory '" + target + "'");
    }

    File[] files = dir.listFiles();
    if (files == null) {
      throw new IllegalStateException("Could not get list of files for '" + dir + "'");
    }

    for (int i = 0; i < files.length; i++) {
      File file = files[i];
      File file2 = new File(target, file.getName());
      if (file.isDirectory()) {
        copyDirectory(file, file2);
      } else {
        FileUtil4.copyFile(file, file2);
      }
    }
  }
}
