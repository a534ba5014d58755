package com.talnolio.javarebel;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

/**
 * This is the source that extends resource source with rebel-specific stuff
 */
public class RuntimeResourceSource implements ExtendedResourceSource
{
  /**
   * Lookups here go through the shared runtime configuration, so managed-class decisions are not
   * made per instance.
   */
  private static final CoreLogger log = CoreLogger.getInstance("Core");
  private static final Configuration configuration = ConfigurationFactory.getInstance();

  private final ClassLoaderProvider runtime;
  private final String runtimeId;
  private final GuardedClassResourceSource resourceSource;
  private final ExtendedResourceSource rebelSource;
  private final ResourceSource nativeSource;
  private final String[] excludedRoots;
  private final boolean failOnMissing;

  /**
   * Keyed by local resource name and may hold null values, so a miss is cached too. Lookups
   * therefore test containsKey before get.
   */
  private final Map<String, Resource> resourceCache
          = Collections.synchronizedMap(new LruMap(RebelConfig.getResourceLruSize()));

  /**
   * Default constructor
   *
   * @param builder builder holding the runtime, the main, rebel and native sources
   */
  RuntimeResourceSource( RuntimeResourceSourceBuilder builder )
  {
    this.runtime = builder.runtime;
    // Computed once from the class loader identity and used only in trace messages.
    this.runtimeId = RebelUtils.identityToString(runtime.getClassLoader());
    this.resourceSource = builder.resourceSource;
    this.nativeSource = builder.nativeSource;
    this.rebelSource  = builder.rebelSource;
    this.excludedRoots = builder.excludedRoots;
    this.failOnMissing = builder.failOnMissing;
  }

  // Impl ----------------------------------------------------------------------------------------

  public RebelSource[] getSources2()
  {
    // Null when there is no rebel source. The trace below then prints null rather than an empty
    // list.
    RebelSource[] ret = rebelSource == null ? null : rebelSource.getSources2();

    if (log.isTraceEnabled()) {
      List list = ret == null ? null : Arrays.asList((Object[]) ret);
      log.trace("Rebel runtime '" + runtimeId + "' is using rebel sources: " + list);
    }

    return ret;
  }

  /**
   * Finds appropriate resource for given class name.
   *
   * Rebel source always takes priority. If rebel class was found then it's always returned first.
   *
   * @param cl           class name
   * @param name         class name passed to the main resource source
   * @param resourceName class resource name
   * @param onlyRebel    if <b>true</b> only the rebel source is consulted
   * @return resource or <b>null</b> if not found
   * @throws ClassLoadingException
   *          if class definition was not found
   */
  public Resource findClassResource(String cl, String name, String resourceName, boolean onlyRebel)
      throws ClassLoadingException
  {
    ClassLoader classLoader = getClassLoader();
    Resource
      ret = null;

    // rebel source should be the first
    if (rebelSource != null) {
      PerfTimer timer = PerfTimer.createStopWatch("getClassResource#rebelSource");
      try {
        ret = rebelSource.getLocalResource(resourceName);

        if (ret == null) {
          // With failOnMissing, a miss in the rebel source is final and the main and native
          // sources are never asked.
          if (failOnMissing) {
            throw new ClassLoadingException(cl);
          }
        }
        else {
          // A rebel hit that is not managed falls through to the main and native sources instead
          // of failing.
          if ( configuration.isManagedClass(classLoader, cl, ret) ) {
            return ret;
          }
          else if (log.isTraceEnabled()) {
            log.trace("Rejected URL '" + ret.toURL() + "' for class '" + cl + "'.");
          }
        }
      } finally {
        if (timer != null) {
          timer.stop();
        }
      }
    }

    // Returns null both on a rebel miss and on a rejected rebel hit.
    if (onlyRebel) {
      return null;
    }

    PerfTimer timer = PerfTimer.createStopWatch("getClassResource#nativeSource");
    try {
      // The main source is resolved and cached before the native source is asked. A class missing
      // from the main source therefore fails even if the native source has it.
      ret = resolveClassResource(name, resourceName);

      // if not found
      if (ret == null) {
        throw new ClassLoadingException(cl);
      }

      // native source takes priority over the resolved resource
      if (nativeSource != null) {
        // The native resource wins only if it is managed. Otherwise the resolved main resource is
        // checked.
        Resource r = nativeSource.getLocalResource(resourceName);
        if (r != null) {
          if (configuration.isManagedClass(classLoader, cl, r)) {
            return r;
          }
          else if (log.isTraceEnabled()) {
            log.trace("Rejected URL '" + r.toURL() + "' for class '" + cl + "'.");
          }
        }
      }

      if (configuration.isManagedClass(classLoader, cl, ret)) {
        return ret;
      }

      if (log.isTraceEnabled()) {
        log.trace("Rejected URL '" + ret.toURL() + "' for class '" + cl + "'.");
      }

      // no class resource found
      return null;
    } finally {
      if (timer != null) {
        timer.stop();
      }
    }
  }

  /**
   * Gets resource from the rebel source, falling back to the main source.
   *
   * @param name relative resource name (com/example/resource.txt)
   * @return {@link Resource} instance or <b>null</b>
   */
  public Resource getLocalResource(String name)
  {
    Resource ret = null;

    if (rebelSource != null) {
      ret = rebelSource.getLocalResource(name);
    }

    // failOnMissing blocks the fallback only when a rebel source exists. Without one, the main
    // source is always used.
    if (ret == null && (!failOnMissing || rebelSource == null)) {
      ret = resolveLocalResource(name);
    }

    return ret;
  }

  /**
   * Stable version of getLocalResources.
   *
   * @param name local name (com/example/resource.txt)
   * @return array of resources.
   */
  public Resource[] getLocalResources(String name)
  {
    Resource[] ret = null;
    Resource[] r1 = null;
    Resource[] r2 = null;
    if (rebelSource != null) r1 = rebelSource.getLocalResources(name);
    ret = r1;
    // Same rule as getLocalResource: failOnMissing matters only when a rebel source is present.
    if (rebelSource == null || !failOnMissing) {
      r2 =  resourceSource.getLocalResources(name);
      if (r2 != null) {
        // Both arrays are concatenated as they are when there are no exclusions, no rebel results,
        // or the name ends in '/'. Otherwise main resources under a rebel root are dropped, e.g.
        // root 'file:/a/' drops 'file:/a/x.txt'.
        if (excludedRoots == null || ret == null || name.endsWith("/")) {
          ret = ResourceArrays.concat(r1, r2);
        }
        else {
          String[] rootUrls = rootUrls(r1);

          for (int i = 0; i < r2.length; i++) {
            Resource r = r2[i];
            if (isAllowedResource(r, name, rootUrls)) {
              ret = ResourceArrays.append(ret, r);
            }
          }
        }
      }
    }

    // Receives both raw arrays, even when r2 stayed null.
    ScanContext.collectSources(rebelSource, r1, r2);

    return ret;
  }

  /**
   * Only RootedResource entries contribute roots. Other entries are skipped, so the result may be
   * empty.
   */
  private String[] rootUrls(Resource[] rs) {
    List list = new ArrayList(rs.length);
    for (int i = 0; i < rs.length; i++) {
      String s = rootUrl(rs[i]);
      if (s != null) list.add(s);
    }
    return (String[]) list.toArray(new String[list.size()]);
  }

  private String rootUrl(Resource r) {
    if (r instanceof RootedResource) {
      return ((RootedResource) r).getRootUrl();
    }
    return null;
  }

  /**
   * Returns array of rebel resources.
   *
   * @param name local name (com/example/resource.txt)
   * @return array of resources or <b>null</b>
   */
  public Resource[] getRebelResources(String name)
  {
    if (rebelSource == null) {
      return null;
    }

    return rebelSource.getLocalResources(name);
  }

  /**
   * Tries to resolve rebel class resource for given class name.
   *
   * @param name  class local name (com/example/SampleClass.class)
   * @return resource instance for given class name
   */
  public Resource getRebelClassResource(String name) {
    if (rebelSource == null) {
      return null;
    }

    return ResourceArrays.getClassResource(rebelSource, name);
  }

  /**
   * Indicates whether current source actually contains rebel sources at all.
   *
   * @return <b>true</b> if there are rebel sources available
   */
  public boolean hasRebelSource()
  {
    return rebelSource != null;
  }

  /**
   * Adds new resource entry to the resource cache.
   *
   * @param localResourceName resource name (package/resourceName.ext)
   * @param url URL
   */
  public void addResource(String localResourceName, URL url)
  {
    Resource r = ResourceArrays.asResource(url);
    cacheResource(localResourceName, r);
  }


  /**
   * A null entry, or one whose URL cannot be read, is kept. A failing toURL is logged, not
   * rethrown.
   */
  private boolean isAllowedResource(Resource r, String name, String[] roots) {
    if (r == null) {
      return true;
    }

    String rUrl = null;
    try {
      URL url = r.toURL();

      if (url != null) {
        rUrl = url.toString();
      }
    }
    catch (RuntimeException e) {
      log.error(null, e);
    }

    if (rUrl != null) {
      for (int i = 0; i < roots.length; i++) {
        String s = roots[i];
        // Plain string prefix match against each root URL.
        if (rUrl.startsWith(s)) {
          if (log.isInfoEnabled()) {
            log.info("Excluded URL '" + rUrl + "' for resource '" + name + "' (root URL: " + s + ").");
          }
          return false;
        }
      }
    }
    return true;
  }


  // Private -------------------------------------------------------------------------------------

  private Resource resolveClassResource(String localClassName, String localResourceName) {
    // Counted as overhead, unlike resolveLocalResource, which counts original requests.
    ResourceStats.incOverheadRequests();

    Resource resource = null;
    boolean cached;
    // The cache is consulted only at a high request rate and outside a reload, so a reload always
    // reaches the source.
    synchronized (resourceCache) {
      cached = isCached(localResourceName);
      if (cached) {
        resource = resourceCache.get( localResourceName );
      }
    }
    if (cached) {
      if (log.isTraceEnabled()) {
        log.trace(runtimeId+" found cached resource '"+resource+"' for '"+localResourceName+"'.");
      }

      ResourceStats.incCachedRequests();
      ResourceStats.incOverheadCacheHits();
    } else {
      resource = resourceSource.getClassResource(localClassName);
      cacheResource( localResourceName, resource );
    }
    return resource;
  }

  private Resource resolveLocalResource(String localResourceName)
  {
    Resource resource = null;
    boolean cached;
    ResourceStats.incOriginalRequests();

    synchronized (resourceCache) {
      cached = isCached(localResourceName);
      if (cached) {
        resource = resourceCache.get( localResourceName );
      }
    }
    if (cached) {
      if (log.isTraceEnabled()) {
        log.trace(runtimeId+" found cached resource '"+resource+"' for '"+localResourceName+"'.");
      }
      ResourceStats.incCachedRequests();
    } else {
      resource = resourceSource.getLocalResource(localResourceName);
      cacheResource( localResourceName, resource );
    }
    return resource;
  }

  private void cacheResource(String localResourceName, Resource resource) {
    // Below the high rate, each store empties the cache instead. Entries therefore survive only
    // while the rate stays high.
    if( !RebelConfig.isResourceCache() ) return;

    if( !RequestRateMeter.isHighRate() )
      resourceCache.clear();
    else
      resourceCache.put( localResourceName, resource );
  }

  private boolean isCached(String localResourceName) {
    return RequestRateMeter.isHighRate() && !ActivityGuard.isActive() ? resourceCache.containsKey(localResourceName) : false;
  }

  private ClassLoader getClassLoader() {
    return runtime.getClassLoader();
  }

  /**
   * Copies excluded roots, native and rebel sources only. The builder keeps its own runtime, main
   * source and failOnMissing.
   */
  public void applyTo(RuntimeResourceSourceBuilder builder) {
    builder.setExcludedRoots(this.excludedRoots);
    builder.setNativeSource(this.nativeSource);
    builder.setRebelSource(this.rebelSource);
  }
}
