/*
 * Builds AppSource instances from a URL, a file or a servlet context, and holds the helpers those
 * sources share. appSourceFor sorts a resource URL by protocol into either a root file, which
 * forFile turns into a directory or zip source, or a root URL for a URL source. forServletContext
 * checks the context's runtime class and reads private container fields by reflection to find a
 * real path on disk, falling back to a source that reads through the servlet context. The sources
 * call back into extractTo, extractWlClsGen and hashEntries to copy and hash, and log through the
 * shared logger.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

class AppSourceUtil {

  /**
   * Shared with the AppSource implementations in this package, which log their creation and hash
   * failures through it.
   */
  static final Logger logger = LoggerFactory.getInstance().productPrefix("AppSourceUtil");

  /**
   * Runtime class names of URL connections whose private fields getFelixFile and getProsystFile
   * read; a connection of any other class is not resolved.
   */
  private static final String FELIX_CONNECTION_CLASS_NAME = "org.apache.felix.framework.URLHandlersBundleURLConnection";
  private static final String PROSYST_CONNECTION_CLASS_NAME = "com.prosyst.mbs.impl.framework.PURLConnection";

  /**
   * No existence check is made here, unlike forFile.
   */
  public static AppSource forUrl(URL url) {
    return new UrlSource(url);
  }

  /**
   * Chooses by what is on disk: a directory gives a DirAppSource, and anything else must open as a
   * zip. Throws IllegalArgumentException when the file is missing or is neither.
   */
  public static AppSource forFile(File file) {
    if (!file.exists())
      throw new IllegalArgumentException("file does not exist: " + file);

    logger.info(describeFile(file));

    if (file.isDirectory()) {
      return new DirAppSource(file);
    } else {
      try {
        // Opening and closing a ZipFile only probes the format; any failure, such as a file that
        // is not a zip, becomes the IllegalArgumentException below with the cause attached.
        new ZipFile(file).close();
        return new ZipAppSource(file);
      } catch (Exception e) {
        throw new IllegalArgumentException("not a valid zip or dir: " + file, e);
      }
    }
  }

  /**
   * Builds the multi-line diagnostic that forFile logs; the trailing listing comes from listFiles,
   * which is null for a plain file.
   */
  private static String describeFile(File file) {
    return "creating AppSource from " + file +
          "\n\tisAbsolute " + file.isAbsolute() +
          "\n\texists " + file.exists() +
          "\n\tisFile " + file.isFile() +
          "\n\tcanRead " + file.canRead() +
          "\n\tisDir " + file.isDirectory() +
          (" " + MiscUtil.toString(file.listFiles()));
  }

  /**
   * Matches the exact runtime class name of the context, so any other class goes straight to the
   * generic source. Each container probe returns null when the expected field layout or path is
   * not found.
   */
  public static AppSource forServletContext(RebelServletContext sc) {
    AppSource as = null;
    if (sc.getClass().getName().equals("weblogic.servlet.internal.WebAppServletContext")) {
      as = forDocRoot(sc);
    }
    else if (sc.getClass().getName().equals("org.apache.catalina.core.ApplicationContextFacade")) {
      as = forCatalina(sc);
      // Both probes start from the same facade class; the second is tried only when forCatalina
      // yields nothing.
      if (as == null) {
        as = forGlassfish(sc);
      }
    }
    else if (sc.getClass().getName().equals("org.eclipse.jetty.webapp.WebAppContext$Context")) {
      as = forJetty(sc);
    }
    // Fallback for unrecognised contexts and failed probes: resources are read through the servlet
    // context itself, and this source's getRootPath is null, which is what the log line below then
    // shows.
    if (as == null) {
      as = new ServletContextAppSource(new ServletContextSource(sc));
    }
    logger.info("'{}' is using appsource type '{}' with path '{}'", sc, as.getClass().getName(), as.getRootPath());
    return as;
  }

  /**
   * Copies every path of the group into targetDir, keeping the relative layout: directory entries
   * are created and file entries are streamed. A resource whose stream is null is logged and
   * skipped instead of failing the copy.
   */
  static void extractTo(RebelSourceGroup group, File targetDir) {
    // A new LinkedHashSet, so the removal below leaves the group's own collection alone and
    // iteration keeps the group's order; the _wl_cls_gen.jar entry is dropped here and
    // extractWlClsGen handles that jar separately.
    Set<String> paths = new LinkedHashSet<String>(group.getAllPaths());
    paths.remove("WEB-INF/lib/_wl_cls_gen.jar");
    for (String path : paths) {
      SourceResource sr = group.getResource(path);
      File target = new File(targetDir, path);
      if (sr.isDirectory()) {
        // An existing directory is accepted; a failed mkdirs on a missing one aborts the whole
        // extraction.
        if (!target.exists() && !target.mkdirs()) {
          throw new RuntimeException("Could not create directory '" + target + "'");
        }
      } else {
        // Parents are created on demand, since a file path may come before, or without, its
        // directory entry.
        File parent = target.getParentFile();
        if (!parent.exists()) {
          if (!parent.mkdirs()) {
            throw new RuntimeException("could not create directory '" + parent + "'");
          }
        }
        InputStream is = sr.getInputStream();
        if (is == null) {
          logger.warn("Could not open stream to {} with real path {}", sr.getName(), group.getRealPath(path));
          continue;
        }
        BufferedInputStream in = new BufferedInputStream(is);
        BufferedOutputStream out = null;
        // Both streams are closed in finally; an IOException is logged and rethrown through
        // ClassPathUtil.logAndRethrow, which must be unchecked because this method declares no
        // exceptions.
        try {
          out = new BufferedOutputStream(new FileOutputStream(target));
          StreamUtil.copy(in, out);
        } catch (IOException e) {
          throw ClassPathUtil.logAndRethrow(e);
        } finally {
          StreamUtil.close(in);
          StreamUtil.close(out);
        }
      }
    }
  }

  /**
   * Unpacks WEB-INF/lib/_wl_cls_gen.jar of destinationDir into WEB-INF/classes and then deletes
   * the jar; does nothing when the jar is absent. The timer is stopped in finally even if
   * extraction throws.
   */
  public static void extractWlClsGen(File destinationDir) {
    StopWatch sw = PerfTimer.start("AppSourceUtil#extractWlClsGen");
    try {
      File sgj = childFile(destinationDir, "WEB-INF", "lib", "_wl_cls_gen.jar");
      if (sgj.isFile()) {
        File clazzDir = childFile(destinationDir, "WEB-INF", "classes");
        FileCopier.extract(sgj, clazzDir);
        sgj.delete();
      }
    } finally {
      sw.stop();
    }
  }

  /**
   * Joins the elements under dir, e.g. (d, "WEB-INF", "classes") gives d/WEB-INF/classes; with no
   * elements it returns dir itself.
   */
  private static File childFile(File dir, String ...childPathElements) {
    if (childPathElements == null)
      return null;
    File file = dir;
    for (int i = 0; i < childPathElements.length; i++) {
      file = new File(file, childPathElements[i]);
    }
    return file;
  }

  /**
   * Writes one "hash path" line per entry, sorted by path so the result does not depend on map
   * iteration order, then hashes the combined text. For example {b=h2, a=h1} becomes "h1 a\nh2
   * b\n" before hashing.
   */
  public static String hashEntries(Map<String, String> hashes) {
    StringBuilder allHashes = new StringBuilder();
    List<String> keys = new ArrayList<String>(hashes.keySet());
    Collections.sort(keys);
    for (String key : keys) {
      allHashes.append(hashes.get(key)).append(" ").append(key).append("\n");
    }
    return HashUtil.hashString(allHashes.toString());
  }

  // Weblogic
  private static AppSource forDocRoot(RebelServletContext sc) {
    // Reads the private docroot field; only a String value yields a source, which still reads
    // through the context but hashes the docroot file directly.
    Object docRoot = getField2(sc, "docroot");
    return docRoot instanceof String
          ? new WebAppDocRootSource(new ServletContextSource(sc), docRoot)
          : null;
  }

  // Catalina
  private static AppSource forCatalina(RebelServletContext sc) {
    // Walks from the facade's context field (an ApplicationContext) to that object's own context
    // field (a StandardContext) and uses its originalDocBase as the path; an unexpected class or a
    // non-String value returns null so the caller can try another probe.
    Object context = getField2(sc, "context");
    if (!context.getClass().getName().equals("org.apache.catalina.core.ApplicationContext")) { return null; }
    Object context_ = getField2(context, "context");
    if (context_ == null || !context_.getClass().getName().equals("org.apache.catalina.core.StandardContext")) { return null; }
    Object realPath = getField2(context_, "originalDocBase");
    return realPath instanceof String
          ? forPath((String) realPath)
          : null;
  }

  // Jetty
  private static AppSource forJetty(RebelServletContext sc) {
    // this$0 is the enclosing-instance field of the inner Context class, which gives the owning
    // WebAppContext whose _war string locates the application.
    Object context = getField2(sc, "this$0");
    if (context == null || !context.getClass().getName().equals("org.eclipse.jetty.webapp.WebAppContext")) { return null; }
    Object _war = getField2(context, "_war");
    if (!(_war instanceof String)) { return null; }
    String war = (String) _war;
    // A file: prefix is cut as text, e.g. "file:/srv/app.war" becomes "/srv/app.war"; other forms
    // are passed on unchanged.
    if (war.startsWith("file:"))
      war = war.substring(5);
    return forPath(war);
  }

  // Glassfish
  private static AppSource forGlassfish(RebelServletContext sc) {
    // Same first two steps as forCatalina, but expects a WebModule and reads docBase declared on
    // its StandardContext ancestor, because a plain getDeclaredField only sees fields of the exact
    // runtime class.
    Object context = getField2(sc, "context");
    if (!context.getClass().getName().equals("org.apache.catalina.core.ApplicationContext")) { return null; }
    Object context_ = getField2(context, "context");
    if (!context_.getClass().getName().equals("com.sun.enterprise.web.WebModule")) { return null; }
    Object realPath = getFieldFromAncestor(context_, "docBase", "org.apache.catalina.core.StandardContext");
    return realPath instanceof String
          ? forPath((String) realPath)
          : null;
  }

  /**
   * Resolves the path against the working directory: a directory gives DirAppSource, a regular
   * file gives ZipAppSource without checking its format, and a missing path gives null.
   */
  private static AppSource forPath(String path) {
    File dir = new File(path).getAbsoluteFile();
    return dir.isDirectory()
          ? new DirAppSource(dir)
          : (dir.isFile() ? new ZipAppSource(dir) : null);
  }

  /**
   * Climbs superclasses until it reaches the one named ancestorClassName, then reads that class's
   * declared field with access checks disabled. A null ancestorClassName reads from the object's
   * own class. A missing field or an access failure is logged and gives null.
   */
  private static Object getFieldFromAncestor(Object ficus, String name, String ancestorClassName) {
    if (ficus == null) return null;
    try {
      Class<?> ficusType = ficus.getClass();
      while (ancestorClassName != null && !ficusType.getName().equals(ancestorClassName)) {
        ficusType = ficusType.getSuperclass();
      }
      Field field = ficusType.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(ficus);
    } catch (IllegalAccessException e) {
      logger.error("getField({}({}), \"{}\") failed with error {}", ficus, ficus.getClass().getName(), name, e);
      return null;
    } catch (NoSuchFieldException e) {
      logger.error("getField({}({}), \"{}\") failed with error {}", ficus, ficus.getClass().getName(), name, e);
      return null;
    }
  }

  /**
   * Same as getFieldFromAncestor with no ancestor: only fields declared directly on the runtime
   * class are found, not inherited ones.
   */
  private static Object getField2(Object ficus, String name) {
    if (ficus == null) return null;
    try {
      Class<?> ficusType = ficus.getClass();
      Field field = ficusType.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(ficus);
    } catch (IllegalAccessException e) {
      logger.error("getField({}({}), \"{}\") failed with error {}", ficus, ficus.getClass().getName(), name, e);
      return null;
    } catch (NoSuchFieldException e) {
      logger.error("getField({}({}), \"{}\") failed with error {}", ficus, ficus.getClass().getName(), name, e);
      return null;
    }
  }

  /**
   * Maps a resource URL to the application root: jar URLs give the jar file, file and vfsfile give
   * a directory above the resource, vfs builds a virtual source at once, vfszip gives a parent
   * URL, and bundle and storage are resolved through connection internals. Unknown protocols, or
   * resolvers that return null, end in RuntimeException.
   */
  public static AppSource appSourceFor(URL url) throws Exception {
    URL appRootURL = null;
    File appRoot = null;
    // Bundle URLs are rewritten first, so the protocol checks below see the resolved form.
    url = BundleUrlResolver.resolveBundleUrl(url);

    String protocol = url.getProtocol();

    // Tested before the protocol names, so a URL this accepts never reaches the other branches.
    if (ResourceUtils.isJarURL(url)) {
      appRoot = getJarFile(url);
    } else if (protocol.equals("file") || protocol.equals("vfsfile")) {
      appRoot = getDirFile(url);
    } else if (protocol.equals("vfs")) {
      return forVfs(url);
    } else if (protocol.equals("vfszip")) {
      appRootURL = getVfsZipUrl(url);
    } else if (protocol.equals("bundle")) {
      appRoot = getFelixFile(url);
    } else if (protocol.equals("storage")) {
      appRoot = getProsystFile(url);
    }
    if (appRoot == null && appRootURL == null)
      throw new RuntimeException("Unable to parse protocol of the url");
    // This jar is mapped three levels up, e.g. app/WEB-INF/lib/_wl_cls_gen.jar gives app.
    if (appRoot != null && appRoot.getName().equals("_wl_cls_gen.jar")) {
      logger.log(appRoot + " is a weblogic special thing, transforming it");
      appRoot = appRoot.getParentFile().getParentFile().getParentFile();
    }
    // Only the vfszip branch sets appRootURL, so this is the sole way to reach a URL source.
    if (appRoot == null) {
      logger.log("appRootURL: " + appRootURL);
      return forUrl(appRootURL);
    }
    logger.log("appRoot: " + appRoot);
    return forFile(appRoot);
  }

  /**
   * Reads the connection's private f field, falling back to the file field of the object held in
   * its zip field. Any error, including an unexpected structure, is swallowed and gives null,
   * which appSourceFor then reports as an unparsable URL.
   */
  private static File getProsystFile(URL url) {
    try {
      URLConnection urlConnection = url.openConnection();
      if (urlConnection != null && PROSYST_CONNECTION_CLASS_NAME.equals(urlConnection.getClass().getName())) {
        File f = (File)findField(urlConnection.getClass(), "f").get(urlConnection);
        if (f != null) {
          return f;
        }
        Object fdef = findField(urlConnection.getClass(), "zip").get(urlConnection);
        return (File)findField(fdef.getClass(), "file").get(fdef);
      }
    } catch (Throwable e) {
      // ok, not able to resolve the file
    }
    return null;
  }

  /**
   * Follows the connection's target module to its bundle and turns the bundle's location string
   * into a file; any failure gives null.
   */
  private static File getFelixFile(URL url) {
    try {
      URLConnection urlConnection = url.openConnection();
      if (urlConnection != null && FELIX_CONNECTION_CLASS_NAME.equals(urlConnection.getClass().getName())) {
        Object module = findField(urlConnection.getClass(), "m_targetModule").get(urlConnection);
        Object bundle = findMethod(module.getClass(), "getBundle").invoke(module);
        return ResourceUtil.getFileFromURL((String) findPublicMethod(bundle.getClass(), "getLocation").invoke(bundle));
      }
    } catch (Throwable e) {
      // ok, not able to resolve the file
    }
    return null;
  }

  /**
   * Only fields declared on cls itself are found; access checks are disabled on the returned
   * field.
   */
  private static Field findField(Class<?> cls, String name) throws SecurityException, NoSuchFieldException {
    Field fld = cls.getDeclaredField(name);
    fld.setAccessible(true);
    return fld;
  }

  /**
   * Only no-argument methods declared on cls itself are found, with access checks disabled.
   */
  private static Method findMethod(Class<?> cls, String name) throws SecurityException, NoSuchMethodException {
    Method mth = cls.getDeclaredMethod(name);
    mth.setAccessible(true);
    return mth;
  }

  /**
   * getMethod also finds inherited public methods; access is still forced, since a public method
   * of a non-public class can otherwise fail when invoked by reflection.
   */
  private static Method findPublicMethod(Class<?> cls, String name) throws SecurityException, NoSuchMethodException {
    Method mth = cls.getMethod(name);
    mth.setAccessible(true);
    return mth;
  }

  /**
   * Takes the outer jar file URL of the jar URL, so a resource inside a jar maps to the jar file
   * itself.
   */
  private static File getJarFile(URL url) throws URISyntaxException {
    return ResourceUtils.getFile(ResourceUtils.extractJarFileURL(url));
  }

  private static File getDirFile(URL url) throws Exception {
    File f = ResourceUtils.getFile(url);
    return getAppRootFromClassesDir(f);
  }

  /**
   * Takes the parent of the given file and, when that is WEB-INF/classes, goes two more levels up.
   * For /app/WEB-INF/classes/Foo.class the parent is classes, so the root is /app; for /lib/a/x it
   * stays /lib/a.
   */
  private static File getAppRootFromClassesDir(File dir) {
    File appRoot = dir.getParentFile();
    if (appRoot.getName().equals("classes") && appRoot.getParentFile().getName().equals("WEB-INF")) {
      appRoot = appRoot.getParentFile().getParentFile();
    }
    return appRoot;
  }

  private static URL getVfsZipUrl(URL url) throws Exception {
    // drop the last segment, and for a class folder also WEB-INF/classes
    String urlPath = stripLastSegment(url.toString());
    // Example: "vfszip:/x/app.war/WEB-INF/classes/Foo.class" first becomes ".../WEB-INF/classes",
    // which matches, so two more strips give "vfszip:/x/app.war".
    if (urlPath.endsWith("WEB-INF/classes"))
      urlPath = stripLastSegment(stripLastSegment(urlPath));
    return new URL(urlPath);
  }

  /**
   * Drops one trailing slash, then everything from the last slash on, e.g. "a/b/c/" gives "a/b";
   * returns null when no slash remains.
   */
  private static String stripLastSegment(String path) {
    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    int idx = path.lastIndexOf('/');
    if (idx == -1) return null;
    return path.substring(0, idx);
  }

  /**
   * Wraps the URL's content as a virtual file and steps to its parent; when that parent is named
   * classes it climbs two more levels, as getAppRootFromClassesDir does for real files.
   */
  private static AppSource forVfs(URL url) throws Exception {
    logger.log("Creating appSource from VFS url");
    VirtualFileWrapper vfw = new VirtualFileWrapper(url.getContent()).getParent();
    String lastSegment = vfw.getName();
    if (lastSegment.equals("classes")) {
      vfw = vfw.getParent().getParent();
    }
    return new VfsAppSource(vfw);
  }
}
