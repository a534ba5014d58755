package com.talnolio.javarebel;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers of the application registry that report failures as runtime exceptions.
 */
public class FileOps {

  /**
   * Clears the place of dir for new content: whatever is there is removed and its parent created.
   * The sources create dir itself when they extract into it.
   */
  public static void prepareDirectory(File dir) {
    deleteDirectory(dir);
    RebelFileUtil.ensureDirectory(dir.getParentFile());
  }

  public static void deleteDirectory(File dir) {
    RebelFileUtil.deleteRecursively(dir);
    if (dir.exists()) {
      throw new RuntimeException("Could not delete '" + dir + "'");
    }
  }

  /**
   * Every file below root, at any depth, that the filter accepts; directories are descended into
   * whether or not they are accepted.
   */
  public static File[] listFiles(File root, FileFilter filter) {
    List res = new ArrayList();
    collect(root, filter, res);
    return (File[]) res.toArray(new File[res.size()]);
  }

  private static void collect(File dir, FileFilter filter, List res) {
    File[] files = dir.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      if (filter.accept(files[i])) res.add(files[i]);
      if (files[i].isDirectory()) collect(files[i], filter, res);
    }
  }

  /**
   * Writes the tree under dir into the zip file, with paths relative to dir.
   */
  public static void zipDirectory(File dir, File zip) throws IOException {
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
    try {
      File[] files = listFiles(dir, MonitorModes.FILE_FILTER);
      for (int i = 0; i < files.length; i++) {
        out.putNextEntry(new ZipEntry(files[i].getPath().substring(dir.getPath().length() + 1).replace(File.separatorChar, '/')));
        InputStream in = RebelFileUtil.openInputStream(files[i]);
        try {
          StreamUtil.copy(in, out);
        } finally {
          in.close();
        }
        out.closeEntry();
      }
    } finally {
      out.close();
    }
  }
}
