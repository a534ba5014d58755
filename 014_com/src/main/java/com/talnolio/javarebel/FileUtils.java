/*
 * File-system helpers for moving a file, streaming one file into another, and recursively copying
 * a directory tree. FileCopier does the per-file copies for both the move and the directory copy.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class FileUtils {

  private static final Logger logger = LoggerFactory.getLogger("Util");

  public static void moveFile(File file, File toFile) throws IOException {
    if (logger.isTraceEnabled()) {
      logger.trace("Moving: "+file+" to "+toFile);
    }
    // renameTo may fail, for example across file systems, and then the copy-then-delete fallback
    // runs.
    if (!file.renameTo(toFile)) {
      FileCopier.copy(file, toFile);
      // If the original cannot be deleted, the copy is removed and an IOException is thrown, so
      // the file is not left in both places.
      if (!file.delete()) {
        try {
          toFile.delete(); // try to remove the copy
        } catch (Exception e) {
          // ignore
        }
        throw new IOException("Failed to delete original file '" + file + "' after copy to '" + toFile+"'");
      }
    }
  }
  
  
  
  public static void copyFile(File f1, File f2) throws Exception {
    FileInputStream in = null;
    FileOutputStream out = null;
    try {
        in = new FileInputStream(f1);
        out = new FileOutputStream(f2);
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) != -1){
            out.write(buf, 0, len);
        }
    } finally {
        // Each stream is closed on its own and close errors are swallowed, so a failure to open f2
        // still closes the input.
        if (in != null) {
          try {
            in.close();
          } catch (IOException e) {
          }
        }
        if (out != null) {
          try {
            out.close();
          } catch (IOException e) {
          }
        }
    }
  }

  public static void copyDirectory(File dir, File dest) {
      // mkdir fails when dest already exists or its parent is missing, so the destination must be
      // a new directory.
      if (!dest.mkdir())
          throw new IllegalStateException("Could not create directory '" + dest + "'");
      
      File[] list = dir.listFiles();
      if (list == null)
          throw new IllegalStateException("Could not get list of files for '" + dir + "'");
      
      for (int i = 0; i < list.length; i++) {
          File f = list[i];
          File copy = new File(dest, f.getName());
          if (f.isDirectory()) {
              copyDirectory(f, copy);
          } else {
              FileCopier.copy(f, copy);
          }
      }
  }

}
