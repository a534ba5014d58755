/*
 * Copies all paths of a resource source either into a zip archive or into a directory tree. Both
 * directions take the paths from getAllPaths in their listed order, drop
 * WEB-INF/lib/_wl_cls_gen.jar, and look each one up with findResource. Directories become
 * directory entries or folders, and file contents are streamed across. IOExceptions caught while
 * writing are logged and rethrown through RebelJarUtil.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.bundled.org.slf4j.Logger;
import com.talnolio.bundled.org.slf4j.LoggerFactory;
import com.talnolio.javarebel.SourceEntry;
import com.talnolio.javarebel.ResourceSource3;
import com.talnolio.javarebel.RebelJarUtil;
import com.talnolio.javarebel.StreamUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class VirtualSourceAdapter implements AppSource {

  private static final Logger log = LoggerFactory.getLogger(VirtualSourceAdapter.class);

  private final ResourceSource3 source;

  public VirtualSourceAdapter(ResourceSource3 source) {
    this.source = source;
  }

  /**
   * The stream is closed in the try so a close error is reported, and closed quietly again in
   * finally, so a close error never replaces an earlier failure;
   * IOExceptions are logged and rethrown.
   */
  public void packTo(File zipFile) {
    log.info("Compressing '{}' into '{}'.", source, zipFile);
    ZipOutputStream zos = null;
    try {
      zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
      writeEntries(source, zos);
      zos.close();
    } catch (IOException e) {
      throw RebelJarUtil.logAndRethrow(e);
    } finally {
      StreamUtil.closeQuietly(zos);
    }
  }

  private static void writeEntries(ResourceSource3 source, ZipOutputStream zos) throws IOException {
    // The LinkedHashSet drops duplicate paths, keeps the source's order, and is a separate copy,
    // so the removals below do not change the source.
    Set<String> items = new LinkedHashSet<String>(source.getAllPaths());
    // The empty path is removed only when packing; unpackTo keeps it.
    items.remove("");
    items.remove("WEB-INF/lib/_wl_cls_gen.jar");
    for (String path : items) {
      SourceEntry se = source.findResource(path);
      ZipEntry ze = new ZipEntry(path);
      // Directories get no size or time. A negative size means unknown, so it is left unset for
      // ZipOutputStream to record after the data is written.
      if (!se.isDirectory()) {
        long size = se.getSize();
        if (size >= 0) {
          ze.setSize(size);
        }
        ze.setTime(se.lastModified());
      }
      // putNextEntry must come before the data copy and closeEntry after it, so each entry's data
      // is finished before the next one starts.
      zos.putNextEntry(ze);
      if (!se.isDirectory()) {
        InputStream in = new BufferedInputStream(se.openStream());
        try {
          StreamUtil.copy(in, zos);
        } finally {
          // Each entry's input stream is closed even when copying fails, so no stream stays open
          // into the next entry.
          in.close();
        }
      }
      zos.closeEntry();
    }
  }

  public void unpackTo(File target) {
    Set<String> items = new LinkedHashSet<String>(source.getAllPaths());
    items.remove("WEB-INF/lib/_wl_cls_gen.jar");
    for (String item : items) {
      SourceEntry se = source.findResource(item);
      // Each path is resolved under target; for example css/site.css becomes target/css/site.css.
      File file = new File(target, item);
      if (se.isDirectory()) {
        if (!file.exists()) {
          // mkdirs runs only when the folder is missing, so a false result here means creation
          // failed.
          if (!file.mkdirs()) {
            throw new RuntimeException("Could not create directory '" + file + "'");
          }
        }
        continue;
      }
      // Parent folders are created on demand, because the path list need not name a file's folders
      // before the file.
      File dir = file.getParentFile();
      if (!dir.exists()) {
        if (!dir.mkdirs()) {
          throw new RuntimeException("could not create directory '" + dir + "'");
        }
      }
      // The input is opened before the try, so if opening fails there is nothing yet to close;
      // once open, both streams are closed quietly in finally.
      BufferedInputStream in = new BufferedInputStream(se.openStream());
      BufferedOutputStream out = null;
      try {
        // FileOutputStream replaces any file already at this path.
        out = new BufferedOutputStream(new FileOutputStream(file));
        StreamUtil.copy(in, out);
      } catch (IOException e) {
        throw RebelJarUtil.logAndRethrow(e);
      } finally {
        StreamUtil.closeQuietly(in);
        StreamUtil.closeQuietly(out);
      }
    }
  }
}
