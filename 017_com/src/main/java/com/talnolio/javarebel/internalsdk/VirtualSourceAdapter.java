/*
 * Copies a virtual source's resources either into a zip archive or into a directory tree, walking
 * the source's path list in its own order. Both directions drop the WebLogic generated classes
 * JAR, and packing also drops the empty root path. I/O failures are logged and rethrown through
 * the utility, while a failure to create a directory throws RuntimeException.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.bundled.org.slf4j.Logger;
import com.talnolio.bundled.org.slf4j.LoggerFactory;
import com.talnolio.javarebel.RebelUtils;
import com.talnolio.javarebel.StreamUtil;
import com.talnolio.javarebel.VirtualResource;
import com.talnolio.javarebel.VirtualSource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Adapts a virtual source to the AppSource interface.
 */
class VirtualSourceAdapter implements AppSource {

  private static final Logger log = LoggerFactory.getLogger(VirtualSourceAdapter.class);

  private final VirtualSource source;

  public VirtualSourceAdapter(VirtualSource source) {
    this.source = source;
  }

  public void packTo(File file) {
    log.info("Compressing '{}' into '{}'.", source, file);
    ZipOutputStream zipStream = null;
    try {
      // The explicit close lets an error while finishing the archive propagate; the closeQuietly
      // in finally only cleans up after an earlier failure.
      zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
      writeEntries(source, zipStream);
      zipStream.close();
    } catch (IOException e) {
      throw RebelUtils.logAndRethrow(e);
    } finally {
      StreamUtil.closeQuietly(zipStream);
    }
  }

  private static void writeEntries(VirtualSource source, ZipOutputStream zipStream) throws IOException {
    // Copying into a LinkedHashSet keeps the source's order and collapses duplicates, and later
    // removals affect only this copy.
    Set paths = new LinkedHashSet(source.getAllPaths());
    // The empty path names the root itself and would otherwise become an entry with an empty name.
    paths.remove("");
    // Skip the WebLogic generated classes JAR.
    paths.remove("WEB-INF/lib/_wl_cls_gen.jar");
    for (Iterator i = paths.iterator(); i.hasNext();) {
      String path = (String) i.next();
      VirtualResource entry = source.getResource2(path);
      ZipEntry ze = new ZipEntry(path);
      if (!entry.isDirectory()) {
        long size = entry.getContentLength();
        // A negative content length is left unset. When a size is set, the zip stream checks the
        // written byte count against it. Directories get neither size nor time.
        if (size >= 0) {
          ze.setSize(size);
        }
        ze.setTime(entry.lastModified());
      }
      // Directory entries carry no data; a file's bytes are copied between putNextEntry and
      // closeEntry.
      zipStream.putNextEntry(ze);
      if (!entry.isDirectory()) {
        InputStream is = new BufferedInputStream(entry.openStream());
        try {
          StreamUtil.copy(is, zipStream);
        } finally {
          is.close();
        }
      }
      zipStream.closeEntry();
    }
  }

  public void unpackTo(File dest) {
    // Unlike packing, the empty path is kept; if it is present and a directory, new File(dest, "")
    // names dest itself, so dest is created when missing.
    Set paths = new LinkedHashSet(source.getAllPaths());
    // Skip the WebLogic generated classes JAR.
    paths.remove("WEB-INF/lib/_wl_cls_gen.jar");
    for (Iterator i = paths.iterator(); i.hasNext();) {
      String path = (String) i.next();
      VirtualResource entry = source.getResource2(path);
      File file = new File(dest, path);
      if (entry.isDirectory()) {
        // An existing directory is accepted as is; mkdirs also creates any missing parents.
        if (!file.exists() && !file.mkdirs()) {
          throw new RuntimeException("Could not create directory '" + file + "'");
        }
      } else {
        // Parents are created for each file so that a file still unpacks when its directory's
        // entry comes later in the path order.
        File dir = file.getParentFile();
        if (!dir.exists() && !dir.mkdirs()) {
          throw new RuntimeException("could not create directory '" + dir + "'");
        }
        // The input is opened before the try, yet the finally closes it on every later outcome,
        // including a failure to create the output file.
        BufferedInputStream input = new BufferedInputStream(entry.openStream());
        BufferedOutputStream output = null;
        try {
          // FileOutputStream truncates any existing file at this path, so earlier contents are
          // overwritten.
          output = new BufferedOutputStream(new FileOutputStream(file));
          StreamUtil.copy(input, output);
        } catch (IOException e) {
          throw RebelUtils.logAndRethrow(e);
        } finally {
          StreamUtil.closeQuietly(input);
          StreamUtil.closeQuietly(output);
        }

      }
    }
  }
}
