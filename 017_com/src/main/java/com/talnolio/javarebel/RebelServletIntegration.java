/*
 * Answers servlet-context resource queries from a ServletResourceSource2 looked up in
 * ServletResourceRegistry, after FacadeUnwrapper strips any facade from the context. When no
 * source is registered, each lookup returns null. Registration updates both
 * ServletResourceRegistry and RequestCountingUtil, and unregistration drops the context from both.
 * The Transparent methods call the context's own methods between ScopeMonitor.enter and exit, and
 * while ScopeMonitor is active both replacement checks report false.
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

public class RebelServletIntegration
  implements ServletIntegration
{
  public void registerServletContext(RebelServletContext servletContext)
  {
    ServletResourceRegistry.register(servletContext);
    // The resource registry is updated first, then request counting, and unregistration uses the
    // same order.
    RequestCountingUtil.register(servletContext);
  }
  
  public void unregisterServletContext(RebelServletContext servletContext) {
    ServletResourceRegistry.unregister(servletContext);
    RequestCountingUtil.unregister(servletContext);
  }
  
  public void registerAdditionalWebResources(RebelServletContext parentServletContext, RebelServletContext servletContext, String webRootRelativePath)
  {
    ServletResourceRegistry.addResources(parentServletContext, servletContext, webRootRelativePath);
  }
  
  public void registerAdditionalWebResources(RebelServletContext servletContext, URL externalFolder)
  {
    ServletResourceRegistry.addResources(servletContext, externalFolder);
  }
  
  public void unregisterAdditionalWebResources(RebelServletContext parentServletContext, RebelServletContext servletContext)
  {
    ServletResourceRegistry.removeResources(parentServletContext, servletContext);
  }
  
  private ServletResourceSource2 resolveSource(RebelServletContext servletContext)
  {
    // Lookups use the unwrapped context, while registration and the replacement checks pass the
    // context as given.
    servletContext = unwrapContext(servletContext);
    return ServletResourceRegistry.getSource(servletContext);
  }
  
  public URL[] getRebelURLs(RebelServletContext servletContext) {
    // A null source array from getRebelSources is passed straight to RebelSourceUrls.toUrls.
    return RebelSourceUrls.toUrls(getRebelSources(servletContext), false);
  }
  
  public RebelSource[] getRebelSources(RebelServletContext servletContext) {
    ServletResourceSource2 source = resolveSource(servletContext);
    if (source == null)
      return null;
    return source.getSources();
  }
  
  public boolean hasReplacedResources(RebelServletContext servletContext)
  {
    // Inside a transparent call, the context is reported as having no replaced resources.
    if (ScopeMonitor.isActive()) {
      return false;
    }
    return ServletResourceRegistry.isReplaced(servletContext);
  }

  public boolean isResourceReplaced(RebelServletContext servletContext, String path)
  {
    if (ScopeMonitor.isActive()) {
      return false;
    }
    // web.xml is never reported as replaced. Every other path gets the same context-wide answer
    // from the registry, whatever the path is.
    if ("/WEB-INF/web.xml".equals(path))
    {
      return false;
    }
    return ServletResourceRegistry.isReplaced(servletContext);
  }
  
  public URL getResource(RebelServletContext servletContext, String path)
    throws MalformedURLException
  {
    ServletResourceSource2 source = resolveSource(servletContext);
    if (source == null)
      return null;
    // Path resolution is left entirely to the source; this method only selects it.
    return source.getResource(path);
  }
  
  public InputStream getResourceAsStream(RebelServletContext servletContext, String path)
  {
    ServletResourceSource2 source = resolveSource(servletContext);
    if (source == null)
      return null;
    return source.getResourceAsStream(path);
  }
  
  public Set getResourcePaths(RebelServletContext servletContext, String path)
  {
    ServletResourceSource2 source = resolveSource(servletContext);
    if (source == null)
      return null;
    return source.getResourcePaths(path);
  }
  
  public String getRealPath(RebelServletContext servletContext, String path)
  {
    ServletResourceSource2 source = resolveSource(servletContext);
    if (source == null) {
      // Unlike the other lookups, a missing source here is logged to the Core-SDK logger before
      // returning null.
      LoggerFactory.getLogger("Core-SDK").log("getRealPath() SOURCE IS NULL!");
      return null;
    }
    return source.getRealPath(path);
  }
  


  public String getTransparentRealPath(RebelServletContext servletContext, String path)
  {
    // exit runs in finally, so the scope is closed even if the context's method throws.
    ScopeMonitor.enter();
    try {
      return servletContext.getRealPath(path);
    } finally {
      ScopeMonitor.exit();
    }
  }
  
  public URL getTransparentResource(RebelServletContext servletContext, String path)
    throws MalformedURLException
  {
    ScopeMonitor.enter();
    try {
      return servletContext.getResource(path);
    } finally {
      ScopeMonitor.exit();
    }
  }
  
  public InputStream getTransparentResourceAsStream(RebelServletContext servletContext, String path)
  {
    ScopeMonitor.enter();
    try {
      return servletContext.getResourceAsStream(path);
    } finally {
      ScopeMonitor.exit();
    }
  }
  
  public Set getTransparentResourcePaths(RebelServletContext servletContext, String path)
  {
    ScopeMonitor.enter();
    try {
      return servletContext.getResourcePaths(path);
    } finally {
      ScopeMonitor.exit();
    }
  }
  

  private static RebelServletContext unwrapContext(RebelServletContext servletContext)
  {
    return FacadeUnwrapper.unwrapFacade(servletContext);
  }
}
