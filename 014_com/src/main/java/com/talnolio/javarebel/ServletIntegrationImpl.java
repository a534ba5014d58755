/*
 * Answers servlet resource lookups from the rebel source registered for a servlet context, and
 * updates that registry and request counting as contexts are registered and removed. Each lookup
 * first unwraps a facade context, then queries ServletContextRegistry, and returns null when no
 * source is registered. The transparent methods call the context's own lookup inside NestingGuard.
 * While that guard is active, hasReplacedResources and isResourceReplaced report false, so any
 * replacement check made during that call gets false.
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

public class ServletIntegrationImpl implements ServletIntegration {

  public void registerServletContext(RebelServletContext ctx) {
    // Both registries are updated together, and unregisterServletContext removes the context from
    // the same pair.
    ServletContextRegistry.register(ctx);
    RequestCountingUtil.register(ctx);
  }

  public void unregisterServletContext(RebelServletContext ctx) {
    ServletContextRegistry.unregister(ctx);
    RequestCountingUtil.unregister(ctx);
  }

  public void registerAdditionalWebResources(RebelServletContext ctx, RebelServletContext dependency, String prefix) {
    ServletContextRegistry.addDependency(ctx, dependency, prefix);
  }

  public void registerAdditionalWebResources(RebelServletContext ctx, URL url) {
    ServletContextRegistry.registerFromUrl(ctx, url);
  }

  public void unregisterAdditionalWebResources(RebelServletContext ctx, RebelServletContext dependency) {
    ServletContextRegistry.removeDependency(ctx, dependency);
  }

  private ServletContextSource3 getSource(RebelServletContext ctx) {
    // A facade is unwrapped first, so it resolves to the registry entry of the context it wraps.
    return ServletContextRegistry.getSource(resolveContext(ctx));
  }

  public URL[] getRebelURLs(RebelServletContext ctx) {
    // Converts every source, patterned ones included, and returns null when no source is
    // registered or no URL results.
    return RebelSourceUrls.toUrls(getRebelSources(ctx), false);
  }

  public RebelSource[] getRebelSources(RebelServletContext ctx) {
    ServletContextSource3 source = getSource(ctx);
    if (source == null) return null;
    return source.getSources();
  }

  public boolean hasReplacedResources(RebelServletContext ctx) {
    if (NestingGuard.isActive()) {
      return false;
    }
    return ServletContextRegistry.isRegistered(ctx);
  }

  public boolean isResourceReplaced(RebelServletContext ctx, String resourceName) {
    if (NestingGuard.isActive()) {
      return false;
    }

    // web.xml is never reported as replaced, even for a registered context.
    if ("/WEB-INF/web.xml".equals(resourceName)) {
      return false;
    }
    return ServletContextRegistry.isRegistered(ctx);
  }

  public URL getResource(RebelServletContext ctx, String name) throws MalformedURLException {
    ServletContextSource3 source = getSource(ctx);
    if (source == null) return null;
    return source.getResource(name);
  }

  public InputStream getResourceAsStream(RebelServletContext ctx, String name) {
    ServletContextSource3 source = getSource(ctx);
    if (source == null) return null;
    return source.getResourceAsStream(name);
  }

  public Set<String> getResourcePaths(RebelServletContext ctx, String path) {
    ServletContextSource3 source = getSource(ctx);
    if (source == null) return null;
    return source.getResourcePaths(path);
  }

  public String getRealPath(RebelServletContext ctx, String name) {
    ServletContextSource3 source = getSource(ctx);
    if (source == null) {
      // Unlike the other lookups, a missing source is logged here before null is returned.
      LoggerFactory.getLogger("Core-SDK").log("getRealPath() SOURCE IS NULL!");
      return null;
    }

    return source.getRealPath(name);
  }

  public String getTransparentRealPath(RebelServletContext ctx, String path) {
    // Every enter is paired with an exit in a finally block, so the guard is cleared even when the
    // context's lookup throws, and it stays active only for this call.
    NestingGuard.enter();
    try {
      return ctx.getRealPath(path);
    } finally {
      NestingGuard.exit();
    }
  }

  public URL getTransparentResource(RebelServletContext ctx, String path)
      throws MalformedURLException {
    NestingGuard.enter();
    try {
      return ctx.getResource(path);
    } finally {
      NestingGuard.exit();
    }
  }

  public InputStream getTransparentResourceAsStream(RebelServletContext ctx, String path) {
    NestingGuard.enter();
    try {
      return ctx.getResourceAsStream(path);
    } finally {
      NestingGuard.exit();
    }
  }

  public Set<String> getTransparentResourcePaths(RebelServletContext ctx, String path) {
    NestingGuard.enter();
    try {
      return ctx.getResourcePaths(path);
    } finally {
      NestingGuard.exit();
    }
  }

  private static RebelServletContext resolveContext(RebelServletContext ctx) {
    return FacadeUnwrapper.unwrapFacade(ctx);
  }
}
