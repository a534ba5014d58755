/*
 * Builds and caches one RemotingContext per remoting config id, pairing the app's parsed config
 * with a ReloadSource that points at the application root on disk, in a VFS tree or at a URL.
 * Contexts come either from a servlet context or from the URL of a rebel-remote.xml resource. Both
 * paths may start the embedded remoting and store the result in a shared map keyed by id.
 * createAppSource turns the resource URL into an app root according to its protocol, stepping out
 * of WEB-INF/classes and jar layouts. evict drops a cached context so the next lookup rebuilds it.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.remoting.RemotingManagerFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class RemotingContext {
  /**
   * Read once at class load; defaults to true when the property is unset.
   */
  public final static boolean usesIdeLicense = ConfigProperties.getBoolean("rebel.remoting.uses_ide_license", true);

  private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

  /**
   * Keyed by RemotingConfig id; the static synchronized methods also hold the class lock around
   * each lookup and update.
   */
  private static final Map<String, RemotingContext> contexts = Collections.synchronizedMap(new HashMap<String, RemotingContext>());

  private final ReloadSource appSource;

  private final RemotingConfig appConfig;

  /**
   * Contexts built from a servlet context are always true; URL-built contexts derive the value
   * from the resource path.
   */
  private final boolean webApp;

  public RemotingContext(ReloadSource appSource, RemotingConfig appConfig, boolean webApp) {
    this.appSource = appSource;
    this.appConfig = appConfig;
    this.webApp = webApp;
  }

  public ReloadSource getAppSource() {
    return appSource;
  }

  public RemotingConfig getAppConfig() {
    return appConfig;
  }

  public boolean isWebApp() {
    return webApp;
  }

  /**
   * Returns null when the servlet context has no remoting config. A cached context is reused
   * unless its public key differs from the one just read; then it is rebuilt. Arrays.equals treats
   * two null keys as equal, so an app without a key keeps its cached context.
   */
  public static synchronized RemotingContext forServletContext(final RebelServletContext servletContext) {
    RemotingConfig appConfig = RemotingConfig.fromServletContext(servletContext);
    if (appConfig == null) {
      return null;
    }

    String id = appConfig.getId();
    RemotingContext context = contexts.get(id);
    if (context == null) {
      logger.log("Creating RemotingContext from RebelServletContext");
      EmbeddedRemoting.start();
      ReloadSource appSource = SourceFactory.forServletContext(servletContext);
      context = new RemotingContext(appSource, appConfig, true);
      contexts.put(id, context);
    } else {
      logger.log("Using cached RemotingContext");
      if (Arrays.equals(appConfig.getPublicKey(), context.appConfig.getPublicKey()) == false) {
        logger.log("detected change in encryption settings. Re-creating RemotingContext");

        RemotingManagerImpl manager = (RemotingManagerImpl) RemotingManagerFactory.getInstance();
        // removeById also destroys the removed app; an id with no app only produces a log line.
        manager.removeById(id);

        ReloadSource appSource = SourceFactory.forServletContext(servletContext);
        context = new RemotingContext(appSource, appConfig, true);
        contexts.put(id, context);
        logger.log("re-created RemotingContext for " + id);
      }
    }
    return context;
  }

  /**
   * Only URLs ending in rebel-remote.xml pass, e.g. .../WEB-INF/classes/rebel-remote.xml; a URL
   * ending in rebel-remote.xml.bak throws IllegalStateException.
   */
  public static RemotingContext forResource(Resource rebelRemote) {
    URL rebelRemoteURL = rebelRemote.toURL();
    String url = rebelRemoteURL.toString();
    String expected = "rebel-remote.xml";
    if (!url.endsWith(expected)) {
      throw new IllegalStateException("URL of the " + url + " does not end with '" + expected + "'");
    }

    return forUrl(rebelRemoteURL);
  }

  /**
   * EmbeddedRemoting.start runs before the null checks, so it happens even when no context is
   * returned. Any Exception while parsing the config or building the source is logged and turned
   * into null, so callers must handle null.
   */
  private static synchronized RemotingContext forUrl(URL rebelRemoteURL) {
    try {
      EmbeddedRemoting.start();

      logger.log("Finding/creating RemotingContext from rebelRemoteURL: " + rebelRemoteURL);

      if (rebelRemoteURL == null) {
        return null;
      }

      RemotingConfig appConfig = RemotingConfig.fromUrl(rebelRemoteURL);
      if (appConfig == null) {
        return null;
      }

      String id = appConfig.getId();

      RemotingContext context = contexts.get(id);
      if (context != null) {
        logger.log("Using cached RemotingContext");
      } else {
        logger.log("Creating new RemotingContext");
        // A path containing WEB-INF/classes or _wl_cls_gen.jar marks the context as a web app.
        boolean isWar = rebelRemoteURL.toString().indexOf("WEB-INF/classes") != -1;
        if (rebelRemoteURL.toString().indexOf("_wl_cls_gen.jar") != -1) {
          // weblogic special
          isWar = true;
        }
        ReloadSource appSource = createAppSource(rebelRemoteURL);
        context = new RemotingContext(appSource, appConfig, isWar);
        contexts.put(id, context);
      }
      return context;
    } catch (Exception e) {
      logger.echo("Error! Unable to create RemotingContext");
      logger.error(e);
      return null;
    }
  }

  /**
   * Resolves bundle URLs first, then picks the root by protocol. Jar URLs give the containing jar
   * file. File and vfsfile give the directory, stepping out of WEB-INF/classes. vfs delegates to a
   * VFS source. vfszip trims the URL back to the app. bundle reads the bundle location by
   * reflection. An unknown protocol, or a bundle case that finds nothing, throws RuntimeException.
   */
  private static ReloadSource createAppSource(URL rebelRemoteURL) throws Exception {
    URL appRootURL = null;
    File appRoot = null;

    // resolve bundle:file... URL to file:... URL
    rebelRemoteURL = resolveBundleUrl(rebelRemoteURL);

    String protocol = rebelRemoteURL.getProtocol();
    if (ResourceUtils.isJarURL(rebelRemoteURL)) {
      appRoot = getJarFile(rebelRemoteURL);

    } else if (protocol.equals("file") || protocol.equals("vfsfile")) {
      appRoot = getFileFromUrl(rebelRemoteURL);

    } else if (protocol.equals("vfs")) {
      return createVfsAppSource(rebelRemoteURL);
    } else if (protocol.equals("vfszip")) {
      appRootURL = stripClassesSuffix(rebelRemoteURL);
    } else if (protocol.equals("bundle")) {
      // Felix bundle URL
      try {
        // Reflective chain: the connection's m_targetModule field, its getBundle(), then the
        // bundle's getLocation() string turned into a File. Any failure leaves appRoot null, so
        // the exception below is thrown.
        URLConnection connection = rebelRemoteURL.openConnection();
        if (connection != null) {
          if ("org.apache.felix.framework.URLHandlersBundleURLConnection".equals(connection.getClass().getName())) {
            Field m_targetModule = findField(connection.getClass(), "m_targetModule");
            Object targetModuleValue = m_targetModule.get(connection);
            Method getBundle = findDeclaredMethod(targetModuleValue.getClass(), "getBundle");
            Object bundleValue = getBundle.invoke(targetModuleValue);
            Method getLocation = findPublicMethod(bundleValue.getClass(), "getLocation");
            String location = (String) getLocation.invoke(bundleValue);
            appRoot = ResourceUtil.getFileFromURL(location);
          }
        }
      } catch (Throwable e) {
        // ignore
      }
    }

    if (appRoot == null && appRootURL == null) {
      throw new RuntimeException("Unable to parse protocol of the url");
    }

    // WebLogic's _wl_cls_gen.jar: the app root is three levels up
    if (appRoot != null && appRoot.getName().equals("_wl_cls_gen.jar")) {
      logger.log(appRoot + " is a weblogic special thing, transforming it");
      // For example, a jar at a/b/c/_wl_cls_gen.jar yields a.
      appRoot = appRoot.getParentFile().getParentFile().getParentFile();
    }

    if (appRoot != null) {
      logger.log("appRoot: " + appRoot);
      return SourceFactory.forFile(appRoot);
    } else {
      logger.log("appRootURL: " + appRootURL);
      return SourceFactory.forUrl(appRootURL);
    }
  }

  /**
   * The three reflective helpers differ only in lookup: declared members of that exact class
   * versus public members, inherited ones included. Each makes the member accessible before
   * returning it.
   */
  private static Field findField(Class<?> clazz, String name) throws SecurityException, NoSuchFieldException {
    Field field = clazz.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  private static Method findDeclaredMethod(Class<?> clazz, String name) throws SecurityException, NoSuchMethodException {
    Method method = clazz.getDeclaredMethod(name);
    method.setAccessible(true);
    return method;
  }

  private static Method findPublicMethod(Class<?> clazz, String name) throws SecurityException, NoSuchMethodException {
    Method method = clazz.getMethod(name);
    method.setAccessible(true);
    return method;
  }

  /**
   * Returns the connection's getLocalURL() result for the two recognized bundle connection
   * classes. Any other protocol or connection, and any failure, returns the URL unchanged. The
   * startsWith check admits every protocol beginning with bundle.
   */
  private static URL resolveBundleUrl(URL url) {
    if (url.getProtocol().startsWith("bundle")) {
      try {
        URLConnection connection = url.openConnection();
        if (connection != null) {
          if ("org.apache.felix.framework.URLHandlersBundleURLConnection".equals(connection.getClass().getName()) || "org.eclipse.osgi.framework.internal.core.BundleURLConnection".equals(connection.getClass().getName())) {
            // Felix or Equinox
            // call connection.getLocalURL if present
            Method getLocalURL = connection.getClass().getDeclaredMethod("getLocalURL");
            getLocalURL.setAccessible(true);
            return (URL) getLocalURL.invoke(connection);
          }
        }
      } catch (Throwable e) {
        // ignore
        return url;
      }
    }

    return url;
  }


  private static File getJarFile(URL rebelRemoteURL) throws URISyntaxException {
    URL jarURL = ResourceUtils.extractJarFileURL(rebelRemoteURL);
    return ResourceUtils.getFile(jarURL);
  }

  private static File getFileFromUrl(URL rebelRemoteURL) throws Exception {
    File file = ResourceUtils.getFile(rebelRemoteURL);
    return stripWebInf(file);
  }

  /**
   * Returns the parent directory, or two levels above it when that directory is classes inside
   * WEB-INF. For example, /srv/app/WEB-INF/classes/rebel-remote.xml gives /srv/app, and
   * /srv/lib/rebel-remote.xml gives /srv/lib.
   */
  private static File stripWebInf(File file) {
    File classesDir = file.getParentFile();
    if (classesDir.getName().equals("classes") && classesDir.getParentFile().getName().equals("WEB-INF")) {
      return classesDir.getParentFile().getParentFile();
    } else {
      return classesDir;
    }
  }

  /**
   * Works on the URL string. It drops the last segment, then two more if the rest ends with
   * WEB-INF/classes. For example, vfszip:/d/app.war/WEB-INF/classes/rebel-remote.xml becomes
   * vfszip:/d/app.war.
   */
  private static URL stripClassesSuffix(URL url) throws Exception {
    String s = parentPath(url.toString());
    if (s.endsWith("WEB-INF/classes")) {
      s = parentPath(parentPath(s));
    }
    return new URL(s);
  }

  /**
   * An id that is not cached only logs an error line and does not throw.
   */
  public static synchronized void evict(String id) {
    if (contexts.remove(id) != null) {
      logger.log("Removed cached RemotingContext for " + id);
    } else {
      logger.log("Error: expected to find a cached RemotingContext for " + id);
    }
  }

  /**
   * Strips one trailing slash, then everything from the last slash on, e.g. a/b/ gives a. Returns
   * null when no slash remains.
   */
  private static String parentPath(String path) {
                // remove trailing slash
                if (path.endsWith("/")) {
                      path = path.substring(0, path.length() - 1);
                }
                // get last slash
                int slashIdx = path.lastIndexOf('/');
                if (slashIdx == -1) {
                  return null;
                } else {
                      return path.substring(0, slashIdx);
                }
  }

  /**
   * Wraps the URL's content as a VFS file and takes its parent folder. When that folder is named
   * classes, it climbs two more levels, so .../app.war/WEB-INF/classes/rebel-remote.xml yields
   * app.war.
   */
  private static ReloadSource createVfsAppSource(URL url) throws Exception {
    logger.log("Creating appSource from VFS url");
    Object vfc = url.getContent();
    VfsFile appFile = new VfsFile(vfc);
    VfsFile folder = appFile.getParent();
    if (folder.getName2().equals("classes")) {
      folder = folder.getParent().getParent();
    }
    return new VfsAppSource(folder);
  }

}
