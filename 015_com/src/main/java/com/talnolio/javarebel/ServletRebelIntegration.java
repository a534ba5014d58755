/*
 * Bridges servlet-context events and resource queries to ServletRegistry. Context lookups first
 * unwrap the context and return null when no resource source is registered for it. The transparent
 * methods call the real servlet context between TrackingFacade.enter and exit. While tracking is
 * active, the replacement checks report false, so those calls see the container's own resources.
 */
package com.talnolio.javarebel;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.ServletIntegration;
import org.zeroturnaround.javarebel.integration.util.RequestCountingUtil;

public class ServletRebelIntegration implements ServletIntegration
{
  @Override
  public void registerServletContext(RebelServletContext context) {
    ServletRegistry.register(context);
    // Registration adds the context to the servlet registry and to request counting;
    // unregistration removes it from both and then cleans the context.
    RequestCountingUtil.register(context);
  }

  @Override
  public void unregisterServletContext(RebelServletContext context) {
    ServletRegistry.unregister(context);
    RequestCountingUtil.unregister(context);
    ServletContextCleaner.clean(context);
  }

  @Override
  public void registerAdditionalWebResources(RebelServletContext servletContext, RebelServletContext classContext, String path) {
    ServletRegistry.addAdditionalWebResources(servletContext, classContext, path);
  }

  @Override
  public void registerAdditionalWebResourcesWithPrefix(RebelServletContext servletContext, RebelServletContext classContext, String prefix) {
    ServletRegistry.addAdditionalWebResourcesWithPrefix(servletContext, classContext, prefix);
  }

  @Override
  public void registerAdditionalWebResources(RebelServletContext servletContext, URL path) {
    ServletRegistry.addAdditionalWebResource(servletContext, path);
  }

  @Override
  public void unregisterAdditionalWebResources(RebelServletContext servletContext, RebelServletContext classContext) {
    ServletRegistry.removeAdditionalWebResources(servletContext, classContext);
  }

  private ServletResourceSource findSource(RebelServletContext servletContext) {
    // Unwrapping first lets a wrapped context resolve to the source registered for the underlying
    // one.
    return ServletRegistry.lookup(unwrapContext(servletContext));
  }

  @Override
  public URL[] getRebelURLs(RebelServletContext servletContext) {
    // Returns whatever toUrls gives for a null source array when no source is registered.
    return RebelSourceUrls.toUrls(getRebelSources(servletContext), false);
  }
  
  @Override
  public RebelSource[] getRebelSources(RebelServletContext servletContext) {
    ServletResourceSource src = findSource(servletContext);
    return src == null ? null : src.getContextSources();
  }

  @Override
  public boolean hasReplacedResources(RebelServletContext servletContext) {
    // Inside a transparent call, no resource is reported as replaced.
    if (TrackingFacade.isActive()) {
      return false;
    } else {
      return ServletRegistry.isReplaced(servletContext);
    }
  }

  @Override
  public boolean isResourceReplaced(RebelServletContext servletContext, final String path) {
    if (TrackingFacade.isActive()) {
      return false;
    } else if ("/WEB-INF/web.xml".equals(path)) {
      return false;
    } else {
      return ServletRegistry.isReplaced(servletContext);
    }
  }

  @Override
  public URL getResource(RebelServletContext servletContext, String path) throws MalformedURLException {
    ServletResourceSource src = findSource(servletContext);
    return src == null ? null : src.getResource(path);
  }
  
  @Override
  public InputStream getResourceAsStream(RebelServletContext servletContext, String path) {
    ServletResourceSource src = findSource(servletContext);
    return src == null ? null : src.getResourceAsStream(path);
  }
  
  @Override
  public Set<String> getResourcePaths(RebelServletContext servletContext, String path) {
    ServletResourceSource src = findSource(servletContext);
    return src == null ? null : src.getResourcePaths(path);
  }
  
  @Override
  public String getRealPath(RebelServletContext servletContext, String path) {
    ServletResourceSource src = findSource(servletContext);
    if (src == null) {
      // Logs a message and returns null instead of throwing when the context has no source.
      LoggerFactory.getLogger("Core-SDK").log("getRealPath() SOURCE IS NULL!");
      return null;
    } else {
      return src.getRealPath(path);
    }
  }
  
  // Inhibit the Tracking Interception methods active
  @Override
  public String getTransparentRealPath(RebelServletContext servletContext, String path) {
    TrackingFacade.enter();
    // exit runs in finally, so tracking is restored even when the context call throws.
    try {
    	return servletContext.getRealPath(path);
    } finally {
      TrackingFacade.exit();
    }
  }

  @Override
  public URL getTransparentResource(RebelServletContext servletContext, String path) throws MalformedURLException {
    TrackingFacade.enter();
    try {
    	return servletContext.getResource(path);
    } finally {
      TrackingFacade.exit();
    }
  }
  
  @Override
  public InputStream getTransparentResourceAsStream(RebelServletContext servletContext, String path) {
    TrackingFacade.enter();
    try {
      return servletContext.getResourceAsStream(path);
    } finally {
      TrackingFacade.exit();
    }
  }
  
  @Override
  public Set<String> getTransparentResourcePaths(RebelServletContext servletContext, String path) {
    TrackingFacade.enter();
    try {
    	return servletContext.getResourcePaths(path);
    } finally {
      TrackingFacade.exit();
    }
  }
  
  private static RebelServletContext unwrapContext(RebelServletContext context) {
    return ContextUnwrapper.unwrap(context);
  }
  
  
  // set once the ServletContext getResourcePaths assumption has been disabled
  public static volatile boolean assumptionDisabled = false;
  
  /**
   * The public volatile assumptionDisabled flag is only ever set to true here, and nothing in this
   * class sets it back to false.
   */
  @Override
  public void disableResourcePathsAssumption() {
	org.zeroturnaround.javarebel.LoggerFactory.getInstance().log("disable ServletContext getresourcePaths assumption");  
	assumptionDisabled = true;
  }
  
}
