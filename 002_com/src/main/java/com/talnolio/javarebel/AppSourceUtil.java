/*
 * Builds AppSource objects from a file, a URL, a servlet context or a class-loader resource URL,
 * and also unpacks and copies application content to disk. fromResourceUrl picks a branch by URL
 * protocol and turns the URL into either a local root File, which goes to fromFile, or a root URL,
 * which goes to fromUrl. fromServletContext reads container internals by reflection and falls back
 * to a VirtualAppSource over the context when that yields nothing. Directories become
 * DirectorySource3 and archives become ZipSource. computeHash gives an MD5 hex string that does
 * not depend on the map's iteration order.
 */
package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.jboss.JrVirtualFile;
import org.zeroturnaround.javarebel.jboss.VirtualFileAdapter;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class AppSourceUtil {

  /**
   * Package-visible so other classes in this package, such as ZipAppSource, log through the same
   * logger.
   */
  static final Logger logger = LoggerFactory.getLogger("AppSourceUtil");
  /**
   * Compared with the runtime class name of the URLConnection in getFelixFile and getProsystFile,
   * so no compile-time dependency on those classes is needed.
   */
  private static final String FELIX_CONNECTION_CLASS = "org.apache.felix.framework.URLHandlersBundleURLConnection";
  private static final String PROSYST_CONNECTION_CLASS = "com.prosyst.mbs.impl.framework.PURLConnection";

  /**
   * The URL is wrapped as given, with no check that it exists or is an archive.
   */
  public static AppSource fromUrl(URL url) {
    return new ZipUrlSource(url);
  }

  /**
   * Requires an existing path and throws IllegalArgumentException otherwise. A directory becomes
   * DirectorySource3, a readable zip becomes ZipSource, and anything else throws
   * IllegalArgumentException with the cause attached.
   */
  public static AppSource fromFile(File source) {
    if (!source.exists()) {
      throw new IllegalArgumentException("file does not exist: " + source);
    }

    logger.info(describeFile(source));

    if (source.isDirectory()) {
      return new DirectorySource3(source);
    }

    try {
      // Opening and closing the ZipFile at once only checks that the file parses as a zip; the
      // ZipSource opens it again later.
      new ZipFile(source).close();
      return new ZipSource(source);
    } catch (Exception e) {
      throw new IllegalArgumentException("not a valid zip or dir: " + source, e);
    }
  }

  private static String describeFile(File source) {
    return "creating AppSource from " + source +
      "\n\tisAbsolute " + source.isAbsolute() +
      "\n\texists " + source.exists() +
      "\n\tisFile " + source.isFile() +
      "\n\tcanRead " + source.canRead() +
      "\n\tisDir " + source.isDirectory() + " " + ClassPathUtil.toString(source.listFiles());
  }

  /**
   * The strategy is chosen by the exact runtime class name of ctx. For the
   * ApplicationContextFacade case, fromTomcat is tried first and fromGlassFish only if it returns
   * null. Any remaining null result falls back to a VirtualAppSource that reads through the
   * context.
   */
  public static AppSource fromServletContext(RebelServletContext ctx) {
    AppSource appSource = null;
    if (ctx.getClass().getName().equals("weblogic.servlet.internal.WebAppServletContext")) {
      appSource = fromWebLogic(ctx);
    } else if (ctx.getClass().getName().equals("org.apache.catalina.core.ApplicationContextFacade")) {
      appSource = fromTomcat(ctx);
      if (appSource == null) {
        appSource = fromGlassFish(ctx);
      }
    } else if (ctx.getClass().getName().equals("org.eclipse.jetty.webapp.WebAppContext$Context")) {
      appSource = fromJetty(ctx);
    }
    if (appSource == null) {
      appSource = new VirtualAppSource(new ServletContextSource2(ctx));
    }

    logger.info("'{}' is using appsource type '{}' with path '{}'", ClassPathUtil.identityToString(ctx), appSource.getClass().getName(), appSource.getPath2());
    return appSource;
  }

  /**
   * Copies every path of s beneath targetDir. Directories are created, and files overwrite
   * existing targets. A path whose resource has vanished, or whose stream is null, is skipped with
   * a warning. A directory that cannot be created throws RuntimeException, and copy IOExceptions
   * go through logAndRethrow.
   */
  static void extractResources(VirtualSource s, File targetDir) {
    // Copying into a LinkedHashSet keeps the source order, drops duplicates and lets the next
    // remove leave s.getAllPaths() untouched.
    Set<String> paths = new LinkedHashSet<String>(s.getAllPaths());
    // This jar is not copied here; extractWlClsGen deals with it by unpacking it into
    // WEB-INF/classes.
    paths.remove("WEB-INF/lib/_wl_cls_gen.jar");

    for (String path : paths) {
      VirtualResource resource = s.getResource2(path);
      if (resource == null) {
        logger.warn("Path returned, but later not found {} when extracted to {}", path, targetDir);
        continue;
      }


      // Each path is taken relative to targetDir, so "WEB-INF/web.xml" lands at
      // targetDir/WEB-INF/web.xml.
      File target = new File(targetDir, path);

      if (resource.isDirectory()) {
        if (!target.exists() && !target.mkdirs()) {
          throw new RuntimeException("Could not create directory '" + target + "'");
        }

        continue;
      }

      File parent = target.getParentFile();

      if (!parent.exists() && !parent.mkdirs()) {
        throw new RuntimeException("could not create directory '" + parent + "'");
      }

      InputStream in = resource.openStream();

      if (in == null) {
        logger.warn("Could not open stream to {} with real path {}", resource.getName(), resource.getRealPath());
        continue;
      }

      // Closing the buffered wrapper in try-with-resources also closes the stream from openStream.
      try (InputStream is = new BufferedInputStream(in)) {
        Files.copy(is, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e) {
        throw ClassPathUtil.logAndRethrow(e);
      }
    }
  }

  /**
   * If appRoot/WEB-INF/lib/_wl_cls_gen.jar is a regular file, unpacks it into
   * appRoot/WEB-INF/classes and then deletes the jar. The stopwatch is stopped in finally, so the
   * timing ends even when unzipping throws.
   */
  static void extractWlClsGen(File appRoot) throws IOException {
    StopWatch watch = PerfTimer.start("AppSourceUtil#extractWlClsGen");
    try {
      File source = resolveChild(appRoot, new String[]{"WEB-INF", "lib", "_wl_cls_gen.jar"});
      if (source.isFile()) {
        File target = resolveChild(appRoot, new String[]{"WEB-INF", "classes"});
        unzipFile(source, target);
        source.delete();
      }
    } finally {
      watch.stop();
    }
  }

  /**
   * Appends the segments in order, so (root, {"WEB-INF", "classes"}) gives root/WEB-INF/classes; a
   * null array gives null.
   */
  private static File resolveChild(File dir, String[] path) {
    if (path == null) {
      return null;
    }

    for (int i = 0; i < path.length; i++) {
      dir = new File(dir, path[i]);
    }

    return dir;
  }

  /**
   * Keys are sorted so the same content always yields the same text. Each key adds a line "value
   * path\n", so {"a.txt": "12"} hashes the UTF-8 bytes of "12 a.txt\n".
   */
  public static String computeHash(Map<String, String> paths) {
    StringBuilder sb = new StringBuilder();
    List<String> list = new ArrayList<String>(paths.keySet());
    Collections.sort(list);
    for (String path : list) {
      sb.append(paths.get(path)).append(" ").append(path).append("\n");
    }
    return HexDigestUtil.md5Hex(sb.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Only a String docroot is accepted. ZipAppSource hashes the file at that path while resources
   * are still read through the servlet context.
   */
  private static AppSource fromWebLogic(RebelServletContext context) {
    Object fieldValue = ReflectionUtil.getFieldValue(context, "docroot");

    return fieldValue instanceof String ? new ZipAppSource(new ServletContextSource2(context), fieldValue) : null;
  }

  /**
   * Follows the field chain context, then context, then originalDocBase, checking class names
   * along the way. It returns null on any mismatch or non-String value, which lets the caller try
   * fromGlassFish.
   */
  private static AppSource fromTomcat(RebelServletContext context) {
    Object applicationContext = ReflectionUtil.getFieldValue(context, "context");

    if (applicationContext.getClass().getName().equals("org.apache.catalina.core.ApplicationContext")) {
      Object sContext = ReflectionUtil.getFieldValue(applicationContext, "context");

      if (sContext != null && sContext.getClass().getName().equals("org.apache.catalina.core.StandardContext")) {
        Object fieldValue = ReflectionUtil.getFieldValue(sContext, "originalDocBase");

        if (fieldValue instanceof String) {
          return fromPath((String) fieldValue);
        }
      }
    }

    return null;
  }

  /**
   * this$0 is the compiler-generated field that links the inner Context class to its enclosing
   * WebAppContext. A "file:" prefix on _war is removed, so "file:/apps/x.war" becomes
   * "/apps/x.war".
   */
  private static AppSource fromJetty(RebelServletContext context) {
    Object webAppContext = ReflectionUtil.getFieldValue(context, "this$0");

    if (webAppContext != null && webAppContext.getClass().getName().equals("org.eclipse.jetty.webapp.WebAppContext")) {
      Object fieldValue = ReflectionUtil.getFieldValue(webAppContext, "_war");

      if (fieldValue instanceof String) {
        String value = (String) fieldValue;

        if (value.startsWith("file:")) {
          value = value.substring("file:".length());
        }

        return fromPath(value);
      }
    }

    return null;
  }

  /**
   * Same walk as fromTomcat, but it expects the inner context to be a WebModule and reads its
   * docBase.
   */
  private static AppSource fromGlassFish(RebelServletContext context) {
    Object applicationContext = ReflectionUtil.getFieldValue(context, "context");

    if (applicationContext.getClass().getName().equals("org.apache.catalina.core.ApplicationContext")) {
      Object webModule = ReflectionUtil.getFieldValue(applicationContext, "context");

      if (webModule.getClass().getName().equals("com.sun.enterprise.web.WebModule")) {
        Object docBase = ReflectionUtil.getFieldValue(webModule, "docBase");

        if (docBase instanceof String) {
          return fromPath((String) docBase);
        }
      }
    }

    return null;
  }

  /**
   * Unlike fromFile, a plain file is wrapped as ZipSource without checking that it is a zip; a
   * path that is neither a file nor a directory gives null.
   */
  private static AppSource fromPath(String path) {
    File appRoot = new File(path).getAbsoluteFile();
    if (appRoot.isDirectory()) {
      return new DirectorySource3(appRoot);
    }
    if (appRoot.isFile()) {
      return new ZipSource(appRoot);
    }
    return null;
  }

  /**
   * Normalizes bundle URLs first and then derives the application root by protocol. The vfs branch
   * returns a VfsAppSource directly. Protocols that are not handled, or lookups that give null,
   * end in RuntimeException.
   */
  public static AppSource fromResourceUrl(URL resource) throws Exception {
    File appRoot = null;
    URL appRootURL = null;

    resource = BundleUrlResolver.resolveBundleUrl(resource);

    String protocol = resource.getProtocol();

    if (ResourceUtils.isJarURL(resource)) {
      String path = ResourceUtils.extractJarEntryPath(resource);

      // A top-level jar entry, or an entry under BOOT-INF/classes or WEB-INF/classes (with either
      // "/!/" or "!/" spelling), maps to the outer archive file. Entries of other nested jars map
      // to the nested jar's own URL.
      if (!ResourceUtils.isNestedJarEntry(path) || path.startsWith("BOOT-INF/classes/!/") || path.startsWith("BOOT-INF/classes!/") ||
          path.startsWith("WEB-INF/classes/!/") || path.startsWith("WEB-INF/classes!/")) {
        appRoot = getJarFile(resource);
      } else {
        appRootURL = getNestedJarRootUrl(resource);
      }
    } else if (protocol.equals("file") || protocol.equals("vfsfile")) {
      appRoot = getFileFromUrl(resource);
    } else if (protocol.equals("vfs")) {
      return fromVfs(resource);
    } else if (protocol.equals("vfszip")) {
      appRootURL = getVfsZipUrl(resource);
    } else if (protocol.equals("bundle")) {
      appRoot = getFelixFile(resource);
    } else if (protocol.equals("storage")) {
      appRoot = getProsystFile(resource);
    }

    if (appRoot == null && appRootURL == null) {
      throw new RuntimeException("Unable to parse protocol of the url");
    } else {
      // This jar sits at root/WEB-INF/lib, so three getParentFile calls climb lib, then WEB-INF,
      // then the root.
      if (appRoot != null && appRoot.getName().equals("_wl_cls_gen.jar")) {
        logger.log(appRoot + " is a weblogic special thing, transforming it");
        appRoot = appRoot.getParentFile().getParentFile().getParentFile();
      }

      if (appRoot != null) {
        logger.log("appRoot: " + appRoot);
        return fromFile(appRoot);
      } else {
        logger.log("appRootURL: " + appRootURL);
        return fromUrl(appRootURL);
      }
    }
  }

  /**
   * Reads the connection's field f, falling back to the file field of its file field. A
   * non-matching connection class or any Throwable gives null.
   */
  private static File getProsystFile(URL resource) {
    try {
      URLConnection connection = resource.openConnection();
      if (connection != null && PROSYST_CONNECTION_CLASS.equals(connection.getClass().getName())) {
        File file = (File) ReflectionUtil.getFieldValue(connection, "f");
        if (file != null) {
          return file;
        }

        Object o = ReflectionUtil.getFieldValue(connection, "file");
        return (File) ReflectionUtil.getFieldValue(o, "file");
      }
    } catch (Throwable e) {
      return null;
    }
    return null;
  }

  /**
   * Converts the bundle's location string into a File; a non-matching connection class or any
   * Throwable gives null.
   */
  private static File getFelixFile(URL resource) {
    try {
      URLConnection connection = resource.openConnection();
      if (connection != null && FELIX_CONNECTION_CLASS.equals(connection.getClass().getName())) {
        Object m_targetModule = ReflectionUtil.getFieldValue(connection, "m_targetModule");

        Object m_bundle = ReflectionUtil.invoke(m_targetModule, "getBundle");

        return ResourceUtil.getFileFromURL((String) ReflectionUtil.invoke(m_bundle, "getLocation"));
      }
    } catch (Throwable e) {
      return null;
    }
    return null;
  }


  /**
   * Yields the archive file named by the jar URL, not the entry inside it.
   */
  private static File getJarFile(URL resource) throws URISyntaxException {
    return ResourceUtils.getFile(ResourceUtils.extractJarFileURL(resource));
  }

  private static File getFileFromUrl(URL resource) throws Exception {
    File root = ResourceUtils.getFile(resource);
    return getAppRoot(root);
  }

  /**
   * Climbs out of WEB-INF/classes only for direct children. /app/WEB-INF/classes/x.properties
   * gives /app, but /app/WEB-INF/classes/com/Foo.class gives /app/WEB-INF/classes/com.
   */
  private static File getAppRoot(File source) {
    File parent = source.getParentFile();

    if (parent.getName().equals("classes") && parent.getParentFile().getName().equals("WEB-INF")) {
      return parent.getParentFile().getParentFile();
    } else {
      return parent;
    }
  }

  /**
   * Drops the resource name and, if the remainder ends in WEB-INF/classes, two more segments. For
   * example, vfszip:/d/app.war/WEB-INF/classes/x.xml gives vfszip:/d/app.war.
   */
  private static URL getVfsZipUrl(URL resource) throws Exception {
    String externalForm = resource.toString();
    externalForm = stripLastSegment(externalForm);

    if (externalForm.endsWith("WEB-INF/classes")) {
      externalForm = stripLastSegment(stripLastSegment(externalForm));
    }

    return new URL(externalForm);
  }

  /**
   * For example, jar:file:/a.jar!/lib/b.jar!/c.txt becomes jar:file:/a.jar!/lib/b.jar! after the
   * strip. The trailing "!" is then removed and "!/" re-appended, giving the nested jar root
   * jar:file:/a.jar!/lib/b.jar!/.
   */
  private static URL getNestedJarRootUrl(URL resource) throws Exception {
    String externalForm = resource.toString();

    externalForm = stripLastSegment(externalForm);

    if (externalForm != null && externalForm.endsWith("!")) {
      externalForm = externalForm.substring(0, externalForm.length() - 1);
    }

    return externalForm != null ? new URL(externalForm + "!/") : null;
  }

  /**
   * Ignores one trailing slash, then cuts from the last slash: "a/b/c/" gives "a/b", and a string
   * with no slash gives null.
   */
  private static String stripLastSegment(String path) {
    if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
    int i = path.lastIndexOf('/');
    if (i == -1) return null;

    return path.substring(0, i);
  }

  private static AppSource fromVfs(URL resource) throws Exception {
    logger.log("Creating appSource from VFS url");

    JrVirtualFile adapter = VirtualFileAdapter.getVirtualFileAdapter(resource);
    JrVirtualFile parent = adapter.getParent();

    // A resource directly inside "classes" is assumed to sit in WEB-INF/classes, so climbing two
    // more levels reaches the application root.
    if (parent.getName().equals("classes")) {
      parent = parent.getParent().getParent();
    }

    return new VfsAppSource(parent);
  }


  /**
   * Canonical paths reject entries whose destination escapes target, such as "../x", with an
   * IOException that stops the unpacking. An entry that fails to copy, including one whose file
   * already exists since no replace option is given, is logged and skipped.
   */
  static void unzipFile(File input, File target) throws IOException {
    String destDirPath = target.getCanonicalPath();

    try (ZipFile zipFile = new ZipFile(input)) {
      Enumeration<? extends ZipEntry> entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        File entryDestination = new File(target, entry.getName());

        if (!entryDestination.getCanonicalPath().startsWith(destDirPath + File.separator)) {
          throw new IOException("Entry is outside of the target dir: " + entry.getName());
        }

        if (entry.isDirectory()) {
          if (!entryDestination.isDirectory() && !entryDestination.mkdirs()) {
            throw new IOException("Failed to create directory " + entryDestination);
          }
        } else {
          File parent = entryDestination.getParentFile();

          if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Failed to create directory " + parent);
          }

          logger.trace("unpacking to " + entryDestination.getAbsolutePath());

          try (InputStream in = zipFile.getInputStream(entry)) {
            Files.copy(in, entryDestination.toPath());
          } catch (IOException e) {
            logger.warn("Failed to unpack to " + entryDestination.getAbsolutePath() + ". Got error " + e);
          }
        }
      }
    }
  }

  /**
   * Streams the archive from the URL with the same escape check as unzipFile. Here a copy failure
   * propagates and ends the whole unpack.
   */
  static void unzipStream(URL source, File target) throws IOException {
    String destDirPath = target.getCanonicalPath();

    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(source.openStream()))) {
      ZipEntry zipEntry;

      while ((zipEntry = in.getNextEntry()) != null) {
        File entryDestination = new File(target, zipEntry.getName());

        if (!entryDestination.getCanonicalPath().startsWith(destDirPath + File.separator)) {
          throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
        }

        if (zipEntry.isDirectory()) {
          if (!entryDestination.isDirectory() && !entryDestination.mkdirs()) {
            throw new IOException("Failed to create directory " + entryDestination);
          }
        } else {
          File parent = entryDestination.getParentFile();

          if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Failed to create directory " + parent);
          }

          // ZipInputStream reports end of data at the end of the current entry, so this copies one
          // entry and leaves the stream open for getNextEntry.
          Files.copy(in, entryDestination.toPath());
        }

        in.closeEntry();
      }
    }
  }
}
