/*
 * Adapts a yJ source to AppSource so its contents can be written into a zip file or copied into a
 * directory. Both packTo and unpackTo walk the source's paths in listed order, skip
 * WEB-INF/lib/_wl_cls_gen.jar, and fetch each resource with source.a_3(path). A resource whose own
 * a_3() is true is handled as a directory that carries no data. IOExceptions go to
 * Bt.logAndRethrow.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.bundled.org.slf4j.Logger;
import com.talnolio.bundled.org.slf4j.LoggerFactory;
import com.talnolio.javarebel.Bt;
import com.talnolio.javarebel.cH;
import com.talnolio.javarebel.yI;
import com.talnolio.javarebel.yJ;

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

class VirtualSourceAdapter implements AppSource {

  private static final Logger log = LoggerFactory.getLogger(VirtualSourceAdapter.class);

  private final yJ source;

  public VirtualSourceAdapter(yJ source) {
    this.source = source;
  }

  public void packTo(File file) {
    log.info("Compressing '{}' into '{}'.", source, file);
    ZipOutputStream zos = null;
    try {
      zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
      writeEntries(source, zos);
      // Closing inside the try lets an IOException raised while finishing the archive reach
      // logAndRethrow.
      zos.close();
    } catch (IOException e) {
      throw Bt.logAndRethrow(e);
    } finally {
      cH.a(zos);
    }
  }

  private static void writeEntries(yJ source, ZipOutputStream zos) throws IOException {
    // The LinkedHashSet copy keeps the source's order and lets paths be removed without touching
    // the source's own collection.
    Set all = new LinkedHashSet(source.getAllPaths());
    all.remove("");
    all.remove("WEB-INF/lib/_wl_cls_gen.jar");
    for (Iterator it = all.iterator(); it.hasNext();) {
      String path = (String) it.next();
      yI resource = source.a_3(path);
      ZipEntry entry = new ZipEntry(path);
      if (!resource.a_3()) {
        long size = resource.a_2();
        // ZipEntry.setSize throws on negative values, so a negative size is left unset.
        if (size >= 0) {
          entry.setSize(size);
        }
        entry.setTime(resource.lastModified());
      }
      zos.putNextEntry(entry);

      if (!resource.a_3()) {
        InputStream in = new BufferedInputStream(resource.a());
        try {
          cH.a(in, zos);
        } finally {
          // Closing in finally keeps a failed copy from leaving the input open, while the
          // IOException still propagates.
          in.close();
        }
      }
      zos.closeEntry();
    }
  }

  public void unpackTo(File location) {
    Set<String> paths = new LinkedHashSet<String>(source.getAllPaths());
    paths.remove("WEB-INF/lib/_wl_cls_gen.jar");
    for (String name : paths) {
      yI resource = source.a_3(name);
      File file = new File(location, name);
      if (resource.a_3()) {
        // An existing directory is accepted; only a failed mkdirs of a missing one aborts the
        // unpack.
        if (!file.exists() && !file.mkdirs()) {
          throw new RuntimeException("Could not create directory '" + file + "'");
        }
      } else {
        // Parents are created here because a file's directory may come later in the path order or
        // may not be listed at all.
        File parent = file.getParentFile();
        if (!parent.exists() && !parent.mkdirs()) {
          throw new RuntimeException("could not create directory '" + parent + "'");
        }
        // in is opened before the try, so if the output file cannot be opened, finally still
        // passes it to cH.a, together with out, which may then be null.
        BufferedInputStream in = new BufferedInputStream(resource.a());
        BufferedOutputStream out = null;
        try {
          out = new BufferedOutputStream(new FileOutputStream(file));
          cH.a(in, out);
        } catch (IOException e) {
          throw Bt.logAndRethrow(e);
        } finally {
          cH.a(in);
          cH.a(out);
        }
      }
    }
  }
}
