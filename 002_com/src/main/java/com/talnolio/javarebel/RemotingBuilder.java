/*
 * Turns a rebel-remote.xml, found through a servlet context or given as a resource, into the
 * RebelXmlResources of a shared RemotingApp. Both entry points read the file, parse it through
 * RemotingConfig and wrap the location and app source in a RemoteXmlEntry. They then go through
 * getOrCreateContext, which finds or registers the app by its configured id and adds the entry as
 * one more source. A missing piece or an exception ends in null rather than a thrown error, and
 * each call is timed with a stopwatch.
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

/**
 * Logic for decision which remoting module/application is being executed.
 */
public class RemotingBuilder {

  private static final Logger log = LoggerFactory.getLogger("Remoting");

  /**
   * Returns null when the context has no config file, when it cannot be read as a resource, or
   * when its contents fail to parse; exceptions are logged and also yield null.
   */
  public static RebelXmlResources buildFromServletContext(RebelServletContext servletContext) {
    StopWatch w = log.createStopWatch("RemotingBuilder#getResourceConfServlet");
    try {
      URL url = findConfigUrl(servletContext);
      if (url == null) {
        return null;
      }
      Resource resource = ResourceUtil.asResource(url);
      if (resource == null) {
        return null;
      }
      RemotingConfig config = RemotingConfig.parse(url, resource);
      if (config == null) {
        return null;
      }
      log.info("Creating RemotingContext from {} in {}", url, ClassPathUtil.identityToString(servletContext));
      RemoteXmlEntry remoteXmlEntry = new RemoteXmlEntry(url, AppSourceUtil.fromServletContext(servletContext), servletContext);
      return getOrCreateContext(remoteXmlEntry, config).getResourceConf();
    } catch (Exception e) {
      log.error(e);
      return null;
    } finally {
      w.stop();
    }
  }

  public static RebelXmlResources buildFromResource(Resource resource) {
    StopWatch w = log.createStopWatch("RemotingBuilder#getResourceConfResource");
    try {
      URL url = resource.toURL();
      if (url == null) {
        return null;
      }
      RemotingConfig config = RemotingConfig.parse(url, resource);
      if (config == null) {
        return null;
      }
      log.info("Creating RemotingContext from {}", url);
      // No servlet context exists on this path, so the entry carries null in its place.
      RemoteXmlEntry remoteXmlEntry = new RemoteXmlEntry(url, AppSourceUtil.fromResourceUrl(url), null);
      return getOrCreateContext(remoteXmlEntry, config).getResourceConf();
    } catch (Exception e) {
      log.error(e);
      return null;
    } finally {
      w.stop();
    }
  }

  /**
   * Prefers the file on disk at the real path of the config, and falls back to the container's
   * resource lookup when there is no real path or no file exists there.
   */
  private static URL findConfigUrl(RebelServletContext servletContext) throws MalformedURLException {
    String realRemoteXml = servletContext.getRealPath(RemotingConfig.PATH);
    if (realRemoteXml != null) {
      URL file = new URL("file:" + realRemoteXml);
      if (ClassPathUtil.urlResourceExists(file)) {
        return file;
      }
    }
    return servletContext.getResource(RemotingConfig.PATH);
  }

  /**
   * Synchronized so that concurrent builders sharing an id do not both create and register an app.
   * An existing app keeps the config it was created with and gains each new entry as an extra
   * source.
   */
  private static synchronized RemotingApp getOrCreateContext(RemoteXmlEntry remoteXmlEntry, RemotingConfig config) throws IOException {
    EmbeddedRemoting.start();
    RemotingRegistry registry = RemotingRegistry.getInstance();
    String id = config.getId();

    RemotingApp context = registry.findById(id);
    if (context == null) {
      context = new RemotingApp(remoteXmlEntry, config);
      registry.register(context);
    }
    context.addSource(remoteXmlEntry);
    return context;
  }
}
