package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

/**
 * Serves the web resources of a servlet context from the sources named in <code>rebel.xml</code>.
 *
 * @see ServletIntegrationFactory
 */
public interface ServletIntegration {

  void registerServletContext(RebelServletContext servletContext);

  void unregisterServletContext(RebelServletContext servletContext);

  /**
   * Makes the resources of the child context visible in the parent context under the given prefix.
   */
  void registerAdditionalWebResources(RebelServletContext parent, RebelServletContext child, String uriPrefix);

  void registerAdditionalWebResourcesWithPrefix(RebelServletContext parent, RebelServletContext child, String uriPrefix);

  /**
   * Makes the files of the given folder visible in the context.
   */
  void registerAdditionalWebResources(RebelServletContext parent, File folder);

  void registerAdditionalWebResources(RebelServletContext parent, URL source, boolean confidential);

  void unregisterAdditionalWebResources(RebelServletContext parent, RebelServletContext child);

  URL[] getRebelURLs(RebelServletContext servletContext);

  RebelSource[] getRebelSources(RebelServletContext servletContext);

  /**
   * @return <code>true</code> if any resource of the context is served from elsewhere.
   */
  boolean hasReplacedResources(RebelServletContext servletContext);

  /**
   * @return <code>true</code> if the given resource is served from elsewhere.
   */
  boolean isResourceReplaced(RebelServletContext servletContext, String path);

  /**
   * @return the replaced resource of the given path.
   */
  URL getResource(RebelServletContext servletContext, String path) throws MalformedURLException;

  InputStream getResourceAsStream(RebelServletContext servletContext, String path);

  Set<String> getResourcePaths(RebelServletContext servletContext, String path);

  String getRealPath(RebelServletContext servletContext, String path);

  /**
   * @return the replaced real path, or the context's own one if the resource is not replaced.
   */
  String getTransparentRealPath(RebelServletContext servletContext, String path);

  /**
   * @return the replaced resource, or the context's own one if the resource is not replaced.
   */
  URL getTransparentResource(RebelServletContext servletContext, String path) throws MalformedURLException;

  InputStream getTransparentResourceAsStream(RebelServletContext servletContext, String path);

  Set<String> getTransparentResourcePaths(RebelServletContext servletContext, String path);

  /**
   * Stops assuming that the resource paths of a context are known without asking the container.
   */
  void disableResourcePathsAssumption();

}
