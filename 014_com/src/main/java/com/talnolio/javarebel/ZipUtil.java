package com.talnolio.javarebel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip archive helpers: entry lookup, and copying an archive to a new file with one entry added or
 * replaced. I/O failures are rethrown unchecked.
 */
public final class ZipUtil {

  private ZipUtil() {
  }

  public static boolean hasEntry(File zip, String name) {
    return org.zeroturnaround.zip.ZipUtil.containsEntry(zip, name);
  }

  /**
   * Hands each entry of zip, in archive order, to handler with a stream of its contents. I/O
   * failures are rethrown unchecked.
   */
  public static void walk(File zip, EntryHandler handler) {
    try (ZipFile zf = new ZipFile(zip)) {
      for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements();) {
        ZipEntry entry = en.nextElement();
        try (InputStream in = zf.getInputStream(entry)) {
          handler.handleEntry(in, entry);
        }
      }
    } catch (IOException e) {
      throw new RuntimeException("Failed to read " + zip, e);
    }
  }

  /**
   * Hands each entry of zip, in archive order, to visitor. I/O failures are rethrown unchecked.
   */
  public static void walk(File zip, ZipEntryVisitor visitor) {
    try (ZipFile zf = new ZipFile(zip)) {
      for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements();) {
        visitor.visit(en.nextElement());
      }
    } catch (IOException e) {
      throw new RuntimeException("Failed to read " + zip, e);
    }
  }

  /**
   * Copies zip to destZip with the entry at path holding the bytes of file; other entries are
   * copied as they are. Returns whether the entry existed in zip.
   */
  public static boolean replaceEntry(File zip, String path, File file, File destZip) {
    try {
      return copyWithEntry(zip, path, Files.readAllBytes(file.toPath()), destZip, true);
    } catch (IOException e) {
      throw new RuntimeException("Failed to replace " + path + " in " + zip, e);
    }
  }

  /**
   * Copies zip to destZip and appends a new entry at path holding bytes.
   */
  public static void addEntry(File zip, String path, byte[] bytes, File destZip) {
    try {
      copyWithEntry(zip, path, bytes, destZip, false);
    } catch (IOException e) {
      throw new RuntimeException("Failed to add " + path + " to " + zip, e);
    }
  }

  private static boolean copyWithEntry(File zip, String path, byte[] bytes, File destZip, boolean replace) throws IOException {
    boolean found = false;
    try (ZipFile zf = new ZipFile(zip);
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destZip)))) {
      for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements();) {
        ZipEntry entry = en.nextElement();
        if (entry.getName().equals(path)) {
          found = true;
          if (replace) {
            writeEntry(out, path, bytes);
          }
          continue;
        }
        ZipEntry copy = new ZipEntry(entry.getName());
        copy.setTime(entry.getTime());
        out.putNextEntry(copy);
        if (!entry.isDirectory()) {
          try (InputStream in = zf.getInputStream(entry)) {
            copy(in, out);
          }
        }
        out.closeEntry();
      }
      if (!replace) {
        writeEntry(out, path, bytes);
      }
    }
    return found;
  }

  private static void writeEntry(ZipOutputStream out, String path, byte[] bytes) throws IOException {
    out.putNextEntry(new ZipEntry(path));
    out.write(bytes);
    out.closeEntry();
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) != -1;) {
      out.write(buf, 0, n);
    }
  }
}
