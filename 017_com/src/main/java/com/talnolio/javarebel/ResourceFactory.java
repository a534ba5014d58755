/*
 * Creates application sources and does the copying work for some of them. forFile chooses a
 * directory source for directories and a zip source for anything else, including a missing path.
 * Servlet-context sources are copied entry by entry from a virtual resource source, and
 * extractWlClsGen unpacks a bundled _wl_cls_gen.jar into WEB-INF/classes, which deployment
 * creation runs after copying.
 */
package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelServletContext;

public class ResourceFactory
{
  public static AppSource forUrl(URL src)
  {
    return new UrlSource(src);
  }

  public static AppSource forFile(File src) {
    return src.isDirectory() ? new DirSource(src) : new ZipSource(src);
  }

  public static AppSource forServletContext(RebelServletContext rsc)
  {
    return new ServletContextSource(new ServletResourceSource(rsc));
  }

  private static void unpackAppSource(VirtualResourceSource vfs, File dest) {
    // A LinkedHashSet keeps the source's path order while letting the jar entry be removed.
    Set names = new LinkedHashSet(vfs.getAllPaths());
    names.remove("WEB-INF/lib/_wl_cls_gen.jar");
    for (String name : (Set<String>) names) {
      VirtualResource rs = vfs.getResource2(name);
      File df = new File(dest, name);

      if (rs.exists()) {
        if (df.exists()) continue; if (df.mkdirs()) continue; throw new RuntimeException(new StringBuffer().append("Could not create directory '").append(df).append("'").toString());
      }

      File directory = df.getParentFile();
      // Parent directories are created on demand; failure aborts the whole unpack.
      if ((!directory.exists()) && 
        (!directory.mkdirs()))
      {
        throw new RuntimeException(new StringBuffer().append("could not create directory '").append(directory).append("'").toString());
      }

      InputStream in = new BufferedInputStream(rs.openStream());
      OutputStream out = null;
      try
      {
        out = new BufferedOutputStream(new FileOutputStream(df));
        StreamUtil.transferStream(in, out);
      }
      catch (IOException e) {
        throw RebelJarUtil.logAndRethrow(e);
      }
      finally
      {
        // Both streams are closed even when the transfer fails.
        StreamUtil.closeQuietly(in);
        StreamUtil.closeQuietly(out);
      }
    }
  }

  public static void extractWlClsGen(File destDir) {
    PerfTimer watch = PerfTimer.createStopWatch("AppSourceUtil#extractWlClsGen");
    try {
      File wlClsGen = resolvePath(destDir, new String[] { "WEB-INF", "lib", "_wl_cls_gen.jar" });
      // Acts only when the jar exists: its entries go into WEB-INF/classes and the jar is then
      // deleted, so a second call does nothing.
      if (wlClsGen.isFile()) {
        File dest = resolvePath(destDir, new String[] { "WEB-INF", "classes" });
        ZipUtil.unzip(wlClsGen, dest);
        wlClsGen.delete();
      }
    } finally {
      if (watch != null)
        watch.stop();
    }
  }

  private static File resolvePath(File current, String[] path)
  {
    // A null segment list gives null; otherwise segments are appended in order, e.g. dest with
    // WEB-INF and lib gives dest/WEB-INF/lib.
    if (path == null) {
      return null;
    }
    for (int i = 0; i < path.length; ++i) {
      current = new File(current, path[i]);
    }
    return current;
  }

  static void unpackTo(VirtualResourceSource vfs, File dest)
  {
    unpackAppSource(vfs, dest);
  }
}
