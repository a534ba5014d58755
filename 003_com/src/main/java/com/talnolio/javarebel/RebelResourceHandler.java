/*
 * Resolves classes and resources for one runtime's class loader from a plugin-built rebel source,
 * an external source set through setSource, a fallback source and the native source. The setters
 * and initialize configure lookup: rebelSource stays null until initialize runs, and
 * externalSource stays null until setSource runs. The strict flag from setEnabled makes the
 * external source authoritative when one is set: a class missing there throws, and native
 * resources are skipped. excludedRoots drops native resources whose URL starts with a listed
 * prefix.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.Enumeration;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

import com.talnolio.javarebel.live.LiveRebelConfig;

public class RebelResourceHandler implements ResourceHolder {
  private static final RebelLogger LOG = RebelLogger.getInstance("Core");


  private final RebelRuntime runtime;

  private final String name;
  private final ResourceList nativeSource;
  /**
   * setSource replaces this at runtime; volatile makes the new value visible to lookups running on
   * other threads.
   */
  private volatile ResourceSource externalSource;
  /**
   * Null until initialize collects plugin resources, and every reader checks it for null.
   */
  private ResourceSource rebelSource;
  private final ResourceSource fallbackSource = ResourceSources.wrap(FallbackResources.get());
  /**
   * URL prefixes used to filter native results in getLocalResources; null turns the filtering off.
   */
  private String[] excludedRoots;
  /**
   * When true and an external source is set, class lookups missing from it throw, and resource
   * lookups skip the native source.
   */
  private boolean strict = false;
  /**
   * Shared result for getResources and getRebelResources when nothing is found, so callers never
   * get null.
   */
  private static final Enumeration EMPTY_ENUMERATION = new EmptyEnumeration();

  public RebelResourceHandler(RebelRuntime runtime, ClassResourceSource nativeClassesSource) {
    this.runtime = runtime;
    name = runtime.getRuntimeName();
    nativeSource = new ResourceList(nativeClassesSource);
  }

  public String toString() {
    return name;
  }

  public ClassLoader getClassLoader() {
    return runtime.getClassLoader();
  }

  /**
   * A live refresh of modified classes happens only for a non-null source and only when LiveRebel
   * is enabled.
   */
  public void setSource(ResourceSource source) {
    externalSource = ResourceSources.wrap(source);
    if (source != null && LiveRebelConfig.isEnabled()) {
      runtime.refreshModifiedClasses();
    }
  }
  public void setNames(String[] names) {
    excludedRoots = names;
  }
  public void setEnabled(boolean enabled) {
    strict = enabled;
  }

  public ResourceList getSource() {
    return nativeSource;
  }

  public boolean isReady() {
    return true;
  }

  public boolean hasSource() {
    return externalSource != null;
  }

  public Resource getExternalClassResource(String className) {
    return ResourceUtil.getClassResource(externalSource, className);
  }

  public Resource getRebelClassResource(String className) {
    return rebelSource == null ? null : ResourceUtil.getClassResource(rebelSource, className);
  }

  /**
   * Failures in the diagnostic logging and in ResourceHandling are caught and logged, so plugin
   * collection still runs. rebelSource is assigned before the plugins are started.
   */
  public void initialize() {
    if (RebelLogger.isEnabled()) {
      try {
        RebelLogger.log("Rebel runtime '" + name + "' is using native source '" + nativeSource + "'.");
        try {
          RebelLogger.log("Rebel runtime '" + name + "' class loader toString(): "
              + getClassLoader().toString());
        } catch (Throwable t) {
          LOG.error(t);
        }
        StringBuffer sb = new StringBuffer("The following class loader parents found: ");
        ClassLoader parent = getClassLoader();
        // Walks the class loader and its parents up to the root, putting a comma only between
        // entries.
        while (parent != null) {
          sb.append(AgentLocator.describe(parent));
          parent = parent.getParent();
          if (parent != null)
            sb.append(", ");
        }
        RebelLogger.log(sb.toString());
      } catch (Throwable t) {
        LOG.error(t);
      }
    }
    try {
      ResourceHandling.initialize(this);
    } catch (Throwable t) {
      RebelLogger.echo("JRebel: Error occured while initializing resource handling");
      LOG.errorEcho(t);
    }
    PluginSources collected = PluginLoader.collectPluginSources(getClassLoader(), nativeSource);
    rebelSource = ResourceSources.wrap(collected.resources);
    PluginLoader.startPlugins(getClassLoader(), collected.plugins);
  }

  /**
   * Names with these prefixes get null here and are never searched; any other name goes through
   * loadClassResource, which may throw.
   */
  public Resource findClassResource(String className) throws RewriteException {
    /**
     * Classes from these packages are not looked up here
     */
    if (
      className.startsWith("weblogic.")
      || className.startsWith("com.evermind.")
      || className.startsWith("oracle.")
      || className.startsWith("com.bea.")
      || className.startsWith("org.eclipse.osgi.")
      || className.startsWith("com.ibm.websphere")
      || className.startsWith("org.apache.jsp.")
    ) {
      return null;
    }
    if (LOG.isTraceEnabled()) {
      LOG.trace(name + " searching for class resource '" + className + "'.");
    }
    return loadClassResource(className);
  }

  public URL getResource2(String resourceName) {
    if (LOG.isTraceEnabled()) {
      LOG.trace(name + " searching for resource '" + resourceName + "'.");
    }
    URL url;
    // A request for the locator's class file is answered with the class file of ag, looked up
    // through the runtime's class loader.
    if (resourceName.equals(runtime.getLocatorClassName() + ".class")) {
      url = runtime.getClassLoader().getResource(ag.class.getName().replace('.', '/') + ".class");
    } else {
      Resource resource = getLocalResource(resourceName);
      if (resource != null) {
        url = resource.toURL();
        if (RebelLogger.isEnabled()) {
          RebelLogger.log(name + " found resource: '" + resourceName + "' from '" + url + "'.");
        }
      } else {
        url = null;
        if (LOG.isTraceEnabled()) {
          LOG.trace(name + " not found resource '" + resourceName + "'.");
        }
      }
    }
    return url;
  }

  public Enumeration getResources(String resourceName) {
    if (LOG.isTraceEnabled()) {
      LOG.trace(name + " searching for resources '" + resourceName + "'.");
    }
    Enumeration enumeration;
    if (resourceName.equals(runtime.getLocatorClassName() + ".class")) {
      enumeration = ResourceUtil.toEnumeration(new URL[] {getResource2(resourceName)});
    } else {
      // A null array from getLocalResources means no match and yields the shared empty
      // enumeration.
      Resource[] resources = getLocalResources(resourceName);
      if (resources != null) {
        URL[] urls = new URL[resources.length];
        for (int i = 0; i < resources.length; i++) {
          urls[i] = resources[i].toURL();
        }
        enumeration = ResourceUtil.toEnumeration(urls);
        if (RebelLogger.isEnabled()) {
          RebelLogger.log(name + " found resources: '" + resourceName + "' from '" + StringUtil.join(urls) + "'.");
        }
      } else {
        enumeration = EMPTY_ENUMERATION;
        if (LOG.isTraceEnabled()) {
          LOG.trace(name + " not found resources '" + resourceName + "'.");
        }
      }
    }
    return enumeration;
  }

  public Enumeration getRebelResources(String resourceName) {
    if (LOG.isTraceEnabled()) {
      LOG.trace(name + " searching for rebel resources '" + resourceName + "'.");
    }
    Enumeration enumeration;
    if (resourceName.equals(runtime.getLocatorClassName() + ".class")) {
      enumeration = ResourceUtil.toEnumeration(new URL[] {getResource2(resourceName)});
    } else {
      // Unlike getResources, this covers only the plugin and external sources and never the native
      // one.
      Resource[] resources = getRebelLocalResources(resourceName);
      if (resources != null) {
        URL[] urls = new URL[resources.length];
        for (int i = 0; i < resources.length; i++) {
          urls[i] = resources[i].toURL();
        }
        enumeration = ResourceUtil.toEnumeration(urls);
        if (RebelLogger.isEnabled()) {
          RebelLogger.log(name + " found rebel resources: '" + resourceName + "' from '" + StringUtil.join(urls) + "'.");
        }
      } else {
        enumeration = EMPTY_ENUMERATION;
        if (LOG.isTraceEnabled()) {
          LOG.trace(name + " not found rebel resources '" + resourceName + "'.");
        }
      }
    }
    return enumeration;
  }

  private String mapResourceName(String resourceName) {
    // Falls back to the requested name when the runtime has no reloadable mapping for it.
    String newName = runtime.findReloadableResource(resourceName);
    return (newName != null) ? newName : resourceName;
  }

  private boolean isManagedClass2(String className, Resource resource) {
    return ConfigurationFactory.getInstance().isManagedClass(getClassLoader(), className, resource);
  }

  /**
   * Tries the external source first. If no managed resource comes from it, the native source must
   * contain the class or RewriteException is thrown. A managed fallback resource then wins over
   * the native one, and the result is null when neither is managed. With strict set, a class
   * absent from the external source throws at once; one found there but not managed still falls
   * through to these checks.
   */
  public Resource loadClassResource(String className) throws RewriteException {
    String resourceName = className.replace('.', '/') + ".class";
    Resource rebelResource = null;
    Resource resource = null;
    if (externalSource != null) {
      rebelResource = externalSource.getLocalResource(resourceName);
      if (rebelResource == null) {
        if (strict) {
          throw new RewriteException(className);
        }
      } else if (isManagedClass2(className, rebelResource)) {
        resource = rebelResource;
      } else if(LOG.isTraceEnabled()) {
        LOG.trace("Rejected URL '" + rebelResource.toURL() + "' for class '" + className + "'.");
      }
    }
    if (resource == null) {
      // validate native source
      Resource nativeResource = nativeSource.getClassResource(className);
      // This check runs even when the fallback source holds the class, so a class unknown to the
      // native source always fails.
      if (nativeResource == null) {
        throw new RewriteException(className);
      }

      if (fallbackSource != null) {
        Resource fallbackResource = fallbackSource.getLocalResource(resourceName);
        if (fallbackResource != null) {
          if (isManagedClass2(className, fallbackResource)) {
            resource = fallbackResource;
          } else if(LOG.isTraceEnabled()) {
            LOG.trace("Rejected URL '" + fallbackResource.toURL() + "' for class '" + className + "'.");
          }
        }
      }
      if (resource == null) {
        if (isManagedClass2(className, nativeResource)) {
          resource = nativeResource;
        } else if (LOG.isTraceEnabled()) {
          LOG.trace("Rejected URL '" + nativeResource.toURL() + "' for class '" + className + "'.");
        }
      }
    }
    return resource;
  }

  /**
   * Looks in the plugin, then external, then native source and takes the first match; the native
   * source is skipped only when strict is set and an external source exists.
   */
  public Resource getLocalResource(String resourceName) {
    resourceName = mapResourceName(resourceName);
    Resource resource = null;

    if (rebelSource != null) {
      resource = rebelSource.getLocalResource(resourceName);
    }
    if (externalSource != null && resource == null) {
      resource = externalSource.getLocalResource(resourceName);
    }
    if (resource == null && (!strict || externalSource == null)) {
      resource = nativeSource.getLocalResource(resourceName);
    }
    return resource;
  }

  /**
   * Unlike getLocalResource, this merges matches from every source, with plugin results first,
   * then external, then native.
   */
  public Resource[] getLocalResources(String resourceName) {
    resourceName = mapResourceName(resourceName);
    Resource[] result = null;

    if (rebelSource != null) {
      result = rebelSource.getLocalResources(resourceName);
    }
    if (externalSource != null) {
      result = concatResources(result, externalSource.getLocalResources(resourceName));
    }
    if (externalSource == null || !strict) {
      Resource[] nativeResult = nativeSource.getLocalResources(resourceName);
      if (nativeResult != null) {
        // filter roots
        if (excludedRoots != null && result != null && !resourceName.endsWith("/")) {
          for (int i = 0; i < nativeResult.length; i++) {
            Resource res = nativeResult[i];
            if (isNotExcluded(res, resourceName)) {
              result = appendResource(result, res);
            }
          }
        } else {
          result = concatResources(result, nativeResult);
        }
      }
    }
    return result;
  }

  public Resource[] getRebelLocalResources(String resourceName) {
    resourceName = mapResourceName(resourceName);
    Resource[] result = null;

    if (rebelSource != null) {
      result = rebelSource.getLocalResources(resourceName);
    }
    if (externalSource != null) {
      result = concatResources(result, externalSource.getLocalResources(resourceName));
    }
    return result;
  }

  /**
   * A failure to get the URL is logged and the resource counts as not excluded, since a null URL
   * matches no root.
   */
  private boolean isNotExcluded(Resource resource, String resourceName) {
    String url = null;
    try {
      URL urlURL = resource.toURL();
      if (urlURL != null) {
        url = urlURL.toString();
      }
    } catch (RuntimeException e) {
      LOG.error(e);
    }
    if (url != null) {
      String[] roots = excludedRoots;
      for (int j = 0; j < roots.length; j++) {
        String root = roots[j];
        if (url.startsWith(root)) {
          if (RebelLogger.isEnabled()) {
            RebelLogger.log("Excluded URL '" + url + "' for resource '" + resourceName + "' (root URL: " + root + ").");
          }
          return false;
        }
      }
    }
    return true;
  }

  /**
   * A null array counts as empty, so the other array is returned itself without copying; both null
   * gives null.
   */
  private static Resource[] concatResources(Resource[] a, Resource[] b) {
    if (a == null) {
      return b;
    }
    if (b == null) {
      return a;
    }
    Resource[] result = new Resource[a.length + b.length];
    System.arraycopy(a, 0, result, 0, a.length);
    System.arraycopy(b, 0, result, a.length, b.length);
    return result;
  }

  /**
   * Appending to null starts a one-element array, and a null resource leaves the array unchanged.
   */
  private static Resource[] appendResource(Resource[] a, Resource b) {
    if (a == null) {
      return new Resource[] {b};
    }
    if (b == null) {
      return a;
    }
    Resource[] result = new Resource[a.length + 1];
    System.arraycopy(a, 0, result, 0, a.length);
    result[a.length] = b;
    return result;
  }
}
