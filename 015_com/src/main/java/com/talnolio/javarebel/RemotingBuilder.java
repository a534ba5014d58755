/*
 * Turns a rebel-remote.xml configuration into a registered RemotingModule and returns that
 * module's mapping root. The configuration is found either through a servlet context or given
 * directly as a resource. Both entry points parse the config, build a RemotingModuleInfo, then go
 * through the shared synchronized getOrCreateContext. As a result, a config id maps to one
 * registry entry, which later calls reuse and refresh. Any exception is logged and turns into a
 * null result.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class RemotingBuilder {
  private final static Logger logger = LoggerFactory.getLogger("Remoting");

  /**
   * Returns null when no config URL is found, the URL can't be read as a resource, or parsing
   * fails. The stopwatch is stopped on every path, including the early returns.
   */
  public static RebelMappingRoot createFromServletContext(RebelServletContext servletContext) {
    StopWatch logWatch = logger.createStopWatch("RemotingBuilder#getResourceConfServlet");
    try {
      URL rebelRemoteUrl = findConfigUrl(servletContext);
      if (rebelRemoteUrl == null) return null;
      Resource rebelRemoteResource = ResourceUtil.asResource(rebelRemoteUrl);
      if (rebelRemoteResource == null) return null;
      RemotingConfig rebelRemotingConf = RemotingConfig.parse(rebelRemoteUrl, rebelRemoteResource);
      if (rebelRemotingConf == null) return null;
      logger.info("Creating RemotingContext from {} in {}", rebelRemoteUrl, JarLocator.identityToString(servletContext));
      // The module info here carries the servlet context and a hash derived from it, whereas
      // createFromResource uses a hash of the URL and no context.
      String hash = ResourceHelper.hashServletContext(servletContext);
      RemotingModuleInfo info = new RemotingModuleInfo(rebelRemoteUrl, hash, servletContext);
      RemotingModule module = getOrCreateContext(info, rebelRemotingConf);
      return module.getMappingRoot();
    } catch (Exception e) {
      logger.error(e);
    } finally {
      logWatch.stop();

    }
    return null;
  }


  public static RebelMappingRoot createFromResource(Resource rebelRemoteResource) {
    StopWatch logWatch = logger.createStopWatch("RemotingBuilder#getResourceConfResource");
    try {
      URL rebelRemoteUrl = rebelRemoteResource.toURL();
      if (rebelRemoteUrl == null) {
        return null;
      }
      RemotingConfig rebelRemotingConf = RemotingConfig.parse(rebelRemoteUrl, rebelRemoteResource);
      if (rebelRemotingConf == null) {
        return null;
      }
      logger.info("Creating RemotingContext from {}", rebelRemoteUrl);
      String hash = ResourceHelper.hashUrl(rebelRemoteUrl);
      RemotingModuleInfo info = new RemotingModuleInfo(rebelRemoteUrl, hash, null);
      RemotingModule module = getOrCreateContext(info, rebelRemotingConf);
      return module.getMappingRoot();
    } catch (Exception e) {
      logger.error(e);
    } finally {
      logWatch.stop();

    }
    return null;
  }

  /**
   * Prefers the config's real file path when the container exposes one and a file exists there.
   * Otherwise it falls back to the container's own resource lookup, whose null result makes the
   * caller return null.
   */
  private static URL findConfigUrl(RebelServletContext servletContext) throws MalformedURLException {
    String path = servletContext.getRealPath(RemotingConfig.WEB_PATH);
    if (path != null) {
      URL url = new URL("file:" + path);
      if (JarLocator.urlResourceExists(url)) {
        return url;
      }
    }
    return servletContext.getResource(RemotingConfig.WEB_PATH);
  }

  /**
   * Synchronized so that two callers with the same config id cannot both miss the lookup and
   * register two modules. An existing module is kept and only updated with the new info.
   */
  private static synchronized RemotingModule getOrCreateContext(RemotingModuleInfo ri, RemotingConfig config) throws IOException {
    RemotingModule context = null;
    RemotingRegistry registry = RemotingRegistry.getInstance();
    context = registry.getById(config.getId());
    if (context == null) {
      context = new RemotingModule(ri, config);
      registry.register(context);
    }
    context.update(ri);

    return context;
  }

}
