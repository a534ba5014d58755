package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.zip.ZipUtil;

/**
 * Directory and archive copies of the application sources.
 */
public class DirectoryUtils {

  public static void copy(File src, File dst) {
    copy(src, dst, null);
  }

  /**
   * Copies the tree under src into dst, each relative path ("a/b.txt") given to the mapper first;
   * a path the mapper maps to null is left out with everything below it.
   */
  public static void copy(File src, File dst, NameMapper mapper) {
    copy(src, "", dst, mapper);
  }

  private static void copy(File dir, String prefix, File dst, NameMapper mapper) {
    File[] files = dir.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      String path = prefix + files[i].getName();
      String mapped = mapper == null ? path : mapper.map(path);
      if (mapped == null) continue;
      File target = new File(dst, mapped);
      if (files[i].isDirectory()) {
        RebelFileUtil.ensureDirectory(target);
        copy(files[i], path + "/", dst, mapper);
      } else {
        RebelFileUtil.ensureDirectory(target.getParentFile());
        RebelFileUtil.copyFile(files[i], target);
      }
    }
  }

  /**
   * Replaces the archive file with a directory of the same name holding its entries.
   */
  public static void explodeArchive(File archive) {
    File tmp = new File(archive.getParentFile(), archive.getName() + ".exploding");
    ZipUtil.unpack(archive, tmp);
    if (!archive.delete() || !tmp.renameTo(archive)) {
      throw new RuntimeException("Could not explode '" + archive + "'.");
    }
  }

  /**
   * Extracts the jar's entries into dir.
   */
  public static void repack(File jar, File dir) {
    ZipUtil.unpack(jar, dir);
  }
}
