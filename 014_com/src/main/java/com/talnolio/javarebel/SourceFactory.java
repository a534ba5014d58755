/*
 * Picks the ReloadSource variant matching a URL, file or servlet context, and holds the copy
 * helpers these rely on. Servlet contexts are written out entry by entry, and a _wl_cls_gen.jar in
 * WEB-INF/lib can be unpacked into WEB-INF/classes and removed.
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
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelServletContext;

public class SourceFactory {
  
  public static ReloadSource forUrl(URL url) {
    return new UrlSource(url);
  }
  
  public static ReloadSource forFile(File file) {
    // Anything that is not an existing directory, a missing path included, is treated as an
    // archive.
    if (file.isDirectory()) {
      return new DirectorySource4(file);
    } else {
      return new ZipSource2(file);
    }
  }
  
  public static ReloadSource forServletContext(RebelServletContext context) {
    return new ServletContextSource(new ServletContextSource2(context));
  }
  
  static void copyServletContextTo(VirtualSource context, File targetDir) {
    // The LinkedHashSet keeps the context's path order while dropping duplicates, and lets the
    // generated jar be excluded from copying.
    Set all = new LinkedHashSet(context.getAllPaths());
    all.remove("WEB-INF/lib/_wl_cls_gen.jar"); // ensure the file is not copied even if available in the servlet context
    
    for (Iterator iter = all.iterator(); iter.hasNext();) {
      String path = (String) iter.next();
      VirtualResource resource = context.getResource2(path);

      File targetFile = new File(targetDir, path);
      // Directory entries only create the folder; an existing one is accepted, and a failed mkdirs
      // aborts the whole copy.
      if (resource.isDirectory()) {
        if (!targetFile.exists() && !targetFile.mkdirs()) {
          throw new RuntimeException("Could not create directory '" + targetFile + "'");
        }
      } else {
        File targetDirectory = targetFile.getParentFile();
        if (!targetDirectory.exists() && !targetDirectory.mkdirs()) {
          throw new RuntimeException("could not create directory '" + targetDirectory + "'");
        }
        
        InputStream in = new BufferedInputStream(resource.openStream());
        OutputStream out = null;
        // The input is opened before the try, so the finally still closes it if the output file
        // cannot be created; IOExceptions come back unchecked from logAndRethrow.
        try {
          out = new BufferedOutputStream(new FileOutputStream(targetFile));
          StreamUtil.copy(in, out);
        } catch (IOException e) {
          throw RebelJarUtil.logAndRethrow(e);
        } finally {
          StreamUtil.close(in);
          StreamUtil.close(out);
        }
      }
    }
  }
  
  public static void extractWlClsGen(File webappDir) {
    PerfTimer activity = PerfTimer.createStopWatch("AppSourceUtil#extractWlClsGen");
    try {
      File _wl_cls_genFile = resolvePath(webappDir, new String[]{"WEB-INF", "lib", "_wl_cls_gen.jar"});
      if (_wl_cls_genFile.isFile()) {
        // Unpacks into WEB-INF/classes, then deletes the jar; the delete result is not checked.
        org.zeroturnaround.zip.ZipUtil.unpack(_wl_cls_genFile, resolvePath(webappDir, new String[]{"WEB-INF", "classes"}));
        _wl_cls_genFile.delete(); // no need for this file anymore
      }
    } finally {
      if (activity != null) activity.stop();
    }
  }

  /**
   * Appends each segment to base in order, e.g. base /app with {"WEB-INF","classes"} gives
   * /app/WEB-INF/classes; an empty array returns base, a null array null.
   */
  private static File resolvePath(File base, String[] path) {
    if (path == null) {
      return null;
    }
    File f = base;
    for (int i = 0; i < path.length; i++) {
      f = new File(f, path[i]);
    }
    return f;
  }
}
