/*
 * Builds and caches one RemotingContext per remoting id, pairing the parsed remote configuration
 * with an AppSource that locates the application root and a flag saying whether it is a web app.
 * Contexts come either from a servlet context, always treated as a web app, or from the URL of a
 * rebel-remote.xml resource, whose protocol decides how the root is found. The root resolution
 * covers jar, plain file, JBoss VFS variants and OSGi bundle URLs, the last reached through
 * reflection on container connection classes. The static cache is shared by all of these methods
 * and emptied per id through evict.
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
  public static final boolean usesIdeLicense = ConfigValues.getBooleanProperty("rebel.remoting.uses_ide_license", true);

  private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

  /**
   * Maps remoting id to RemotingContext; the factory methods also synchronize on the class so
   * lookup and insertion happen as one step.
   */
  private static final Map contextCache = Collections.synchronizedMap(new HashMap());

  private final AppSource appSource;
  private final RemoteConfig settings;
  private final boolean webApp;

  public RemotingContext(AppSource appSource, RemoteConfig settings, boolean webApp) {
    this.appSource = appSource;
    this.settings = settings;
    this.webApp = webApp;
  }

  public AppSource getAppSource() {
    return appSource;
  }

  public RemoteConfig getSettings() {
    return settings;
  }

  public boolean isWebApp() {
    return webApp;
  }

  /**
   * Returns null when the servlet context yields no remote configuration; otherwise a cached
   * context is reused unless its public key differs from the newly read one.
   */
  public static synchronized RemotingContext forServletContext(RebelServletContext servletContext) {
    RemoteConfig conf = RemoteConfig.fromServletContext(servletContext);
    if (conf == null) {
      return null;
    }
    String id = conf.getRemotingId();
    RemotingContext context = (RemotingContext) contextCache.get(id);
    if (context == null) {
      log.log("Creating RemotingContext from RebelServletContext");
      RemotingBootstrap.init();
      AppSource appSource = ResourceFactory.forServletContext(servletContext);
      context = new RemotingContext(appSource, conf, true);
      contextCache.put(id, context);
    } else {
      log.log("Using cached RemotingContext");
      // A changed key makes the old app stale, so it is removed from the manager and destroyed
      // before a fresh context replaces the cache entry under the same id.
      if (!Arrays.equals(conf.getPublicKey(), context.settings.getPublicKey())) {
        log.log("detected change in encryption settings. Re-creating RemotingContext");
        ((RemotingManagerImpl) RemotingManagerFactory.getInstance()).removeById(id);
        AppSource appSource = ResourceFactory.forServletContext(servletContext);
        context = new RemotingContext(appSource, conf, true);
        contextCache.put(id, context);
        log.log("re-created RemotingContext for " + id);
      }
    }
    return context;
  }

  /**
   * Only URLs ending in rebel-remote.xml are accepted, because root resolution below assumes the
   * URL names that descriptor inside the application.
   */
  public static RemotingContext forResource(Resource resource) {
    URL url = resource.toURL();
    String urlString = url.toString();
    if (!urlString.endsWith("rebel-remote.xml")) {
      throw new IllegalStateException("URL of the " + urlString + " does not end with '" + "rebel-remote.xml" + "'");
    }
    return forUrl(url);
  }

  /**
   * Any exception while reading the configuration or resolving the root is logged and turned into
   * a null result rather than propagated.
   */
  private static synchronized RemotingContext forUrl(URL rebelRemoteUrl) {
    try {
      RemotingBootstrap.init();
      log.log("Finding/creating RemotingContext from rebelRemoteURL: " + rebelRemoteUrl);
      if (rebelRemoteUrl == null) {
        return null;
      }
      RemoteConfig conf = RemoteConfig.fromUrl(rebelRemoteUrl);
      if (conf == null) {
        return null;
      }
      String id = conf.getRemotingId();
      RemotingContext context = (RemotingContext) contextCache.get(id);
      // A cached context is returned by id alone, without comparing the URL it was built from.
      if (context != null) {
        log.log("Using cached RemotingContext");
        return context;
      }
      log.log("Creating new RemotingContext");
      // A URL containing WEB-INF/classes, or the WebLogic generated jar name, marks the
      // application as a web app.
      boolean isWebApp = (rebelRemoteUrl.toString().indexOf("WEB-INF/classes") != -1) ? true : false;
      if (rebelRemoteUrl.toString().indexOf("_wl_cls_gen.jar")!=-1) // this is special Weblogic jar
        isWebApp = true;
      AppSource appSource = createAppSource(rebelRemoteUrl);
      context = new RemotingContext(appSource, conf, isWebApp);
      contextCache.put(id, context);
      return context;
    } catch (Exception e) {
      log.echo("Error! Unable to create RemotingContext");
      log.error(e);
      return null;
    }
  }

  /**
   * Picks the root by protocol after unwrapping bundle URLs; every branch must set appRoot or
   * appRootURL, except vfs which returns its own AppSource.
   */
  private static AppSource createAppSource(URL rebelRemoteUrl) throws Exception {
    rebelRemoteUrl = unwrapBundleUrl(rebelRemoteUrl);

    File appRoot = null;
    URL appRootURL = null;
    String protocol = rebelRemoteUrl.getProtocol();
    // For a jar URL the root is the jar file itself, not a directory.
    if (ResourceUtils.isJarURL(rebelRemoteUrl)) {
      appRoot = jarFileOf(rebelRemoteUrl);
    }
    else if (protocol.equals("file") || protocol.equals("vfsfile")) {
      // For "file:/app/WEB-INF/classes/rebel-remote.xml" the parent is WEB-INF/classes, so the
      // root becomes /app; other locations use the descriptor's own directory.
      appRoot = fileOf(rebelRemoteUrl);
    }
    else if (protocol.equals("vfs")) {
      return createVfsAppSource(rebelRemoteUrl);
    }
    else if (protocol.equals("vfszip")) {
      appRootURL = vfszipRootUrl(rebelRemoteUrl);
    }
    else if (protocol.equals("bundle")){
      try {
        URLConnection con = rebelRemoteUrl.openConnection();
        // Only the Felix connection class is handled: its target module's bundle location string
        // is turned into a file; any reflective failure is swallowed and leaves appRoot null.
        if (con != null && "org.apache.felix.framework.URLHandlersBundleURLConnection".equals(con.getClass().getName())) {
          Field m_header = getAccessibleField(con.getClass(), "m_targetModule");
          Object m_targetModule = m_header.get(con);
          Method l_Bundle = getAccessibleMethod(m_targetModule.getClass(),"getBundle");
          Object m_bundle = l_Bundle.invoke(m_targetModule);
          Method l_location = getAccessiblePublicMethod(m_bundle.getClass(),"getLocation");
          String location = (String) l_location.invoke(m_bundle);
          appRoot = ResourceUtil.getFileFromURL(location);
        }
      } catch (Throwable e) {
      }
    }
    // Reached for unknown protocols and for bundle URLs that could not be resolved.
    if (appRoot == null && appRootURL == null) {
      throw new RuntimeException("Unable to parse protocol of the url");
    }

    if (appRoot != null && appRoot.getName().equals("_wl_cls_gen.jar")) {
      // weblogic special case here
      log.log(appRoot + " is a weblogic special thing, transforming it");
      // Climbs three directory levels from the WebLogic generated jar to reach the application
      // directory.
      appRoot = appRoot.getParentFile().getParentFile().getParentFile();
    }

    if (appRoot != null) {
      log.log("appRoot: " + appRoot);
      return ResourceFactory.forFile(appRoot);
    } else {
      log.log("appRootURL: " + appRootURL);
      return ResourceFactory.forUrl(appRootURL);
    }
  }

  /**
   * getMethod finds public methods, including inherited ones, unlike getDeclaredMethod which looks
   * only at the exact class.
   */
  private static Method getAccessiblePublicMethod (Class clazz, String mName) throws SecurityException, NoSuchMethodException {
    Method result = clazz.getMethod( mName);
    result.setAccessible(true);
    return result;
  }

  /**
   * getDeclaredMethod looks only at methods declared on this exact class, whatever their
   * visibility; setAccessible lets non-public ones be invoked.
   */
  private static Method getAccessibleMethod (Class clazz, String mName) throws SecurityException, NoSuchMethodException {
    Method result = clazz.getDeclaredMethod( mName);
    result.setAccessible(true);
    return result;
  }

  private static Field getAccessibleField (Class clazz, String fName) throws SecurityException, NoSuchFieldException {
    Field result = clazz.getDeclaredField( fName);
    result.setAccessible(true);
    return result;
  }

  /**
   * Any protocol starting with "bundle" is tried; for the Felix or Equinox connection classes the
   * connection's own getLocalURL supplies the underlying URL, and on any failure the input URL is
   * returned unchanged.
   */
  private static URL unwrapBundleUrl(URL rebelRemoteUrl) {
    if(rebelRemoteUrl.getProtocol().startsWith("bundle")){
      try {
        URLConnection con = rebelRemoteUrl.openConnection();
        if (con != null && ("org.apache.felix.framework.URLHandlersBundleURLConnection".equals(con.getClass().getName())
            || "org.eclipse.osgi.framework.internal.core.BundleURLConnection".equals(con.getClass().getName()))) {
          Method localURLMethod = con.getClass().getDeclaredMethod("getLocalURL");
          localURLMethod.setAccessible(true);
          URL innerURL = (URL) localURLMethod.invoke(con);
          return innerURL;
        }
      } catch (Throwable e) {
      }
    }
    return rebelRemoteUrl;
  }

  private static File jarFileOf(URL url) throws URISyntaxException {
    URL jarFileURL = ResourceUtils.extractJarFileURL(url);
    return ResourceUtils.getFile(jarFileURL);
  }

  private static File fileOf(URL url) throws Exception {
    return webAppRootOf(ResourceUtils.getFile(url));
  }

  /**
   * Expects the descriptor file itself and walks from its directory up past a WEB-INF/classes pair
   * when present.
   */
  private static File webAppRootOf(File file) {
    File dir = file.getParentFile();
    if (dir.getName().equals("classes") && dir.getParentFile().getName().equals("WEB-INF")) {
      dir = dir.getParentFile().getParentFile();
    }
    return dir;
  }

  /**
   * "vfszip:/x/app.war/WEB-INF/classes/rebel-remote.xml" becomes ".../WEB-INF/classes", which ends
   * with that suffix, so two more steps give "vfszip:/x/app.war".
   */
  private static URL vfszipRootUrl(URL url) throws Exception {
    String parentUrl = parentPath(url.toString());
    if (parentUrl.endsWith("WEB-INF/classes")) {
      parentUrl = parentPath(parentPath(parentUrl));
    }
    return new URL(parentUrl);
  }

  /**
   * Logs an error line when nothing was cached for the id but does not throw.
   */
  public static synchronized void evict(String id) {
    RemotingContext context = (RemotingContext) contextCache.remove(id);
    if (context != null) {
      log.log("Removed cached RemotingContext for " + id);
    } else {
      log.log("Error: expected to find a cached RemotingContext for " + id);
    }
  }

  /**
   * A trailing slash is dropped first so "a/b/" and "a/b" both give "a"; a string with no slash
   * gives null.
   */
  private static String parentPath(String path) {
    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    int pos = path.lastIndexOf('/');
    if (pos == -1) {
      return null;
    }
    return path.substring(0, pos);
  }

  /**
   * The VFS content object is wrapped and stepped up from the descriptor's directory, skipping two
   * more levels when that directory is named "classes", without checking for WEB-INF.
   */
  private static AppSource createVfsAppSource(URL url) throws Exception {
    log.log("Creating appSource from VFS url");
    Object o = url.getContent();
    VfsFile vf = new VfsFile(o);
    vf = vf.getParent();
    if (vf.getName2().equals("classes")) {
      vf = vf.getParent().getParent();
    }
    return new VfsAppSource(vf);
  }


}
