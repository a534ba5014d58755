package org.zeroturnaround.zip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip archive helpers built on java.util.zip: entry lookup and extraction, iteration with a
 * callback, extracting a whole archive and packing entries into a new one. I/O failures are
 * rethrown unchecked.
 */
public final class ZipUtil {

  private ZipUtil() {
  }

  public static boolean containsEntry(File zip, String name) {
    return containsAnyEntry(zip, new String[] { name });
  }

  public static boolean containsAnyEntry(File zip, String[] names) {
    ZipFile zf = null;
    try {
      zf = new ZipFile(zip);
      for (int i = 0; i < names.length; i++) {
        if (zf.getEntry(names[i]) != null) {
          return true;
        }
      }
      return false;
    } catch (IOException e) {
      throw rethrow(zip, e);
    } finally {
      closeQuietly(zf);
    }
  }

  /**
   * Returns the contents of the entry, or null when the archive has no such entry.
   */
  public static byte[] unpackEntry(File zip, String name) {
    ZipFile zf = null;
    try {
      zf = new ZipFile(zip);
      ZipEntry entry = zf.getEntry(name);
      if (entry == null) {
        return null;
      }
      InputStream in = zf.getInputStream(entry);
      try {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
      } finally {
        in.close();
      }
    } catch (IOException e) {
      throw rethrow(zip, e);
    } finally {
      closeQuietly(zf);
    }
  }

  /**
   * Writes the contents of the entry to file. Returns false, writing nothing, when the archive has
   * no such entry.
   */
  public static boolean unpackEntry(File zip, String name, File file) {
    ZipFile zf = null;
    try {
      zf = new ZipFile(zip);
      ZipEntry entry = zf.getEntry(name);
      if (entry == null) {
        return false;
      }
      InputStream in = zf.getInputStream(entry);
      try {
        writeFile(in, file);
      } finally {
        in.close();
      }
      return true;
    } catch (IOException e) {
      throw rethrow(zip, e);
    } finally {
      closeQuietly(zf);
    }
  }

  /**
   * Extracts every entry of zip under outputDir, creating the directories as needed.
   */
  public static void unpack(File zip, final File outputDir) {
    iterate(zip, new ZipEntryCallback() {
      public void process(InputStream in, ZipEntry zipEntry) throws IOException {
        File file = new File(outputDir, zipEntry.getName());
        String base = outputDir.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.equals(base) && !target.startsWith(prefix)) {
          throw new IOException("Entry is outside of the target directory: " + zipEntry.getName());
        }
        if (zipEntry.isDirectory()) {
          file.mkdirs();
        } else {
          writeFile(in, file);
        }
      }
    });
  }

  /**
   * Calls action for each entry of zip, in archive order, with a stream of its contents.
   */
  public static void iterate(File zip, ZipEntryCallback action) {
    ZipFile zf = null;
    try {
      zf = new ZipFile(zip);
      for (Enumeration en = zf.entries(); en.hasMoreElements();) {
        ZipEntry entry = (ZipEntry) en.nextElement();
        InputStream in = zf.getInputStream(entry);
        try {
          action.process(in, entry);
        } finally {
          in.close();
        }
      }
    } catch (IOException e) {
      throw rethrow(zip, e);
    } finally {
      closeQuietly(zf);
    }
  }

  /**
   * Calls action for each entry of the zip stream, in stream order. The stream is not closed.
   */
  public static void iterate(InputStream is, ZipEntryCallback action) {
    try {
      ZipInputStream in = new ZipInputStream(new BufferedInputStream(is));
      for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
        action.process(in, entry);
      }
    } catch (IOException e) {
      throw new RuntimeException("Failed to read zip stream", e);
    }
  }

  /**
   * Calls action for each entry of zip, in archive order, without reading the entries.
   */
  public static void iterate(File zip, ZipInfoCallback action) {
    ZipFile zf = null;
    try {
      zf = new ZipFile(zip);
      for (Enumeration en = zf.entries(); en.hasMoreElements();) {
        action.process((ZipEntry) en.nextElement());
      }
    } catch (IOException e) {
      throw rethrow(zip, e);
    } finally {
      closeQuietly(zf);
    }
  }

  /**
   * Writes a new archive at zip holding the given entries, in the given order.
   */
  public static void pack(ZipEntrySource[] entries, File zip) {
    try {
      ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)));
      try {
        for (int i = 0; i < entries.length; i++) {
          out.putNextEntry(new ZipEntry(entries[i].getPath()));
          InputStream in = entries[i].getInputStream();
          try {
            copy(in, out);
          } finally {
            in.close();
          }
          out.closeEntry();
        }
      } finally {
        out.close();
      }
    } catch (IOException e) {
      throw rethrow(zip, e);
    }
  }

  public static void closeQuietly(ZipFile zf) {
    if (zf != null) {
      try {
        zf.close();
      } catch (IOException e) {
        // ignored
      }
    }
  }

  private static void writeFile(InputStream in, File file) throws IOException {
    File parent = file.getParentFile();
    if (parent != null) {
      parent.mkdirs();
    }
    OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
    try {
      copy(in, out);
    } finally {
      out.close();
    }
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) != -1;) {
      out.write(buf, 0, n);
    }
  }

  private static RuntimeException rethrow(File zip, IOException e) {
    return new RuntimeException("Failed to process " + zip, e);
  }
}
