/*
 * Implements the servlet hooks by handing context and dependency registration to
 * ServletContextRegistry, and resource lookups to the ServletResourceSource attached to the
 * unwrapped context; with no source attached, the lookups return null. The transparent methods
 * call the context's own lookup between NestingGuard.enter and exit. While the guard is active,
 * hasReplacedResources and isResourceReplaced report false, so the context's own lookup is treated
 * as not replaced.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.ServletIntegration;
import org.zeroturnaround.javarebel.integration.util.RequestCountingUtil;

public class SDKServletIntegrationImpl implements ServletIntegration {

  /**
   * Read once at class initialization and true by default, so later configuration changes are not
   * seen.
   */
  private static final boolean webxmlMappingEnabled = ConfigurationFactory.getInstance().getBoolean("rebel.webxml_mapping", true);

  @Override
  public void registerServletContext(RebelServletContext servletContext) {
    ServletContextRegistry.addServletContext(servletContext);
    RequestCountingUtil.register(servletContext);
  }

  @Override
  public void unregisterServletContext(RebelServletContext servletContext) {
    ServletContextRegistry.unregisterContext(servletContext);
    RequestCountingUtil.unregister(servletContext);
    SDKRequestIntegrationImpl.unregisterServletContext(servletContext);
  }

  @Override
  public void registerAdditionalWebResources(RebelServletContext parent, RebelServletContext child,
      String uriPrefix) {
    ServletContextRegistry.addDependency(parent, child, uriPrefix);
  }

  @Override
  public void registerAdditionalWebResourcesWithPrefix(RebelServletContext parent, RebelServletContext child, String uriPrefix) {
    ServletContextRegistry.addDependencyPath(parent, child, uriPrefix);
  }

  @Override
  public void registerAdditionalWebResources(RebelServletContext parent, File folder) {
    ServletContextRegistry.addResourceDirectory(parent, folder);
  }

  @Override
  public void registerAdditionalWebResources(RebelServletContext parent, URL source, boolean confidential) {
    ServletContextRegistry.addAdditionalResources(parent, source, confidential);
  }

  @Override
  public void unregisterAdditionalWebResources(RebelServletContext parent, RebelServletContext child) {
    ServletContextRegistry.removeDependency(parent, child);
  }

  private ServletResourceSource findSourceSet(RebelServletContext srv) {
    // Unwrapping first lets a facade find the source attached to the context it wraps.
    return ServletContextRegistry.getAttachedSource(unwrapContext(srv));
  }

  @Override
  public URL[] getRebelURLs(RebelServletContext servletContext) {
    return RebelSourceUrls.toUrls(getRebelSources(servletContext), false);
  }

  @Override
  public RebelSource[] getRebelSources(RebelServletContext servletContext) {
    ServletResourceSource rs = findSourceSet(servletContext);

    // Null, not an empty array, when no source is attached.
    return rs == null ? null : rs.getSources();
  }

  @Override
  public boolean hasReplacedResources(RebelServletContext servletContext) {
    // During a transparent lookup the guard makes the context look as if nothing is replaced.
    if (NestingGuard.isActive()) return false;

    return ServletContextRegistry.isRegistered(servletContext);
  }

  @Override
  public boolean isResourceReplaced(RebelServletContext context, String fullPath) {
    if (NestingGuard.isActive()) return false;

    // With rebel.webxml_mapping set to false, web.xml alone is reported as not replaced; other
    // paths still follow the registration check.
    if ("/WEB-INF/web.xml".equals(fullPath) && !webxmlMappingEnabled)
      return false;

    // Any path counts as replaced once the context is registered; the path itself is not examined.
    return ServletContextRegistry.isRegistered(context);
  }

  @Override
  public URL getResource(RebelServletContext servletContext, String fullPath) throws MalformedURLException {
    ServletResourceSource session = findSourceSet(servletContext);

    return session == null ? null : session.getURL(fullPath);
  }

  @Override
  public InputStream getResourceAsStream(RebelServletContext servletContext, String fullPath) {
    ServletResourceSource session = findSourceSet(servletContext);

    return session == null ? null : session.getResourceAsStream(fullPath);
  }

  @Override
  public Set<String> getResourcePaths(RebelServletContext context, String fullPath) {
    ServletResourceSource session = findSourceSet(context);

    return session == null ? null : session.getResourcePaths(fullPath);
  }

  @Override
  public String getRealPath(RebelServletContext servletContext, String path) {
    ServletResourceSource session = findSourceSet(servletContext);

    if (session == null) {
      // Unlike the other lookups, a missing source is also logged here.
      LoggerFactory.getLogger("Core-SDK").log("getRealPath() SOURCE IS NULL!");
      return null;
    }

    return session.getRealPath(path);
  }

  @Override
  public String getTransparentRealPath(RebelServletContext servletContext, String path) {
    // The finally block exits the guard even when the context's method throws, so later checks do
    // not keep reporting resources as unreplaced.
    NestingGuard.enter();
    try {
      return servletContext.getRealPath(path);
    } finally {
      NestingGuard.exit();
    }
  }

  @Override
  public URL getTransparentResource(RebelServletContext servletContext, String fullPath) throws MalformedURLException {
    NestingGuard.enter();
    try {
      return servletContext.getResource(fullPath);
    } finally {
      NestingGuard.exit();
    }
  }

  @Override
  public InputStream getTransparentResourceAsStream(RebelServletContext servletContext, String fullPath) {
    NestingGuard.enter();
    try {
      return servletContext.getResourceAsStream(fullPath);
    } finally {
      NestingGuard.exit();
    }
  }

  @Override
  public Set<String> getTransparentResourcePaths(RebelServletContext servletContext, String fullPath) {
    NestingGuard.enter();
    try {
      return servletContext.getResourcePaths(fullPath);
    } finally {
      NestingGuard.exit();
    }
  }

  private static RebelServletContext unwrapContext(RebelServletContext servletContext) {
    return FacadeUnwrapper.unwrapFacade(servletContext);
  }

  /**
   * Public and volatile so other classes read it and see the change from any thread; nothing here
   * sets it back to false.
   */
  public static volatile boolean disableResourcePathsAssumption = false;

  @Override
  public void disableResourcePathsAssumption() {
    LoggerFactory.getInstance().log("disable ServletContext getresourcePaths assumption");
    disableResourcePathsAssumption = true;
  }

}
