/*
 * Answers class and resource lookups for one class loader runtime, asking the optional rebel
 * source first and the native source second; in strict mode a rebel miss never falls back to
 * native. A class resource that is found must still pass CONFIG.isManagedClass or it is rejected.
 * Single rebel results and native results are cached only while resource caching is on and load is
 * high, with a shared sentinel object standing for a remembered miss. Multi-resource lookups
 * either merge rebel and native lists by root URL or append unexcluded natives after the rebels.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;
import org.zeroturnaround.javarebel.StopWatch;

public class ResourceLookup implements ResourceAccess {

  private static final RebelLogger LOG = RebelLogger.getInstance("Core");

  private static final Configuration CONFIG = ConfigurationFactory.getInstance();

  private final ClassLoaderProvider runtimeInfo;

  private final String runtimeName;

  private final GuardedClassResourceSource nativeSource;

  private final ResourceAccess rebelSource;

  private final ResourceSource resourceSource;

  private final String[] sourceRoots;

  private final boolean strict;

  /**
   * Read once from PluginConfig; when true, names ending in '/' are also checked against rebel
   * root URLs in the multi-resource lookups, and when false such names simply get the rebel
   * matches followed by all native ones.
   */
  private final boolean cacheEnabled = PluginConfig.getFilterAllResources(RemotingUtils.isPluginEnabled());

  /**
   * Serves class lookups only while disabled is set or a security manager is installed (see
   * activeCache); all four maps take their size argument from PluginConfig.getResourceLru() and
   * synchronize single calls.
   */
  private final Map<String, Resource> classCacheSync = Collections.synchronizedMap(new BoundedMap<String, Resource>(PluginConfig.getResourceLru()));

  /**
   * Holds native single-resource results and, in the default case, class lookups too, both keyed
   * by resource name.
   */
  private final Map<String, Resource> resourceCache = Collections.synchronizedMap(new BoundedMap<String, Resource>(PluginConfig.getResourceLru()));
  
  /**
   * Native multi-resource arrays, with EMPTY_RESOURCES standing for a remembered miss.
   */
  private final Map<String, Resource[]> resourcesCache = Collections.synchronizedMap(new BoundedMap<String, Resource[]>(PluginConfig.getResourceLru()));

  private final Map<String, Resource> localCache = Collections.synchronizedMap(new BoundedMap<String, Resource>(PluginConfig.getResourceLru()));
  
  /**
   * Set from the builder and by disable; once true, class lookups use classCacheSync. Volatile so
   * a disable on one thread is seen by lookups on others.
   */
  private volatile boolean disabled;

  // Sentinels cached in place of missing results.
  private static final Resource NULL_RESOURCE = new NullResource();
  
  /**
   * nonSentinel compares by identity, so a genuinely empty array returned by a source is kept
   * apart from this marker.
   */
  private static final Resource[] EMPTY_RESOURCES = new Resource[0];

  /**
   * The builder's cacheEnabled value initialises disabled, and copyStateTo writes disabled back
   * into that same builder field, so the flag carries over when one lookup is rebuilt from
   * another.
   */
  ResourceLookup(ResourceLookupBuilder loader) {

    runtimeInfo = loader.runtimeInfo;
    runtimeName = RebelUtil.identityToString(runtimeInfo.getClassLoader());
    nativeSource = loader.nativeSource;
    resourceSource = loader.resourceSource;
    rebelSource = loader.rebelSource;
    sourceRoots = loader.sourceRoots;
    strict = loader.strict;
    disabled = loader.cacheEnabled;
  }

  @Override
  public RebelSource[] getRebelSources() {
    RebelSource[] sources = rebelSource == null ? null : rebelSource.getRebelSources();
    if (LOG.isTraceEnabled()) {
      List<RebelSource> list = (sources == null) ? null : Arrays.asList(sources);
      LOG.trace("Rebel runtime '" + runtimeName + "' is using rebel sources: " + list);
    }
    return sources;
  }

  public void clearCaches() {
    classCacheSync.clear();
    resourceCache.clear();
    resourcesCache.clear();
    localCache.clear();
  }

  /**
   * Tries the rebel source first: an accepted resource is returned, a rejected one falls through,
   * and a miss throws in strict mode. With retrieveNative false, null is returned at that point.
   * Otherwise a native miss throws, a resourceSource entry for the same name wins if accepted,
   * then the native resource if accepted, and null if both are rejected.
   */
  public Resource getClassResource(String rclFormatClassName, String className, String resourceName, boolean retrieveNative)
  throws RebelRuntimeException {

    final ClassLoader ldr = getClassLoader();

    CLASS_FROM_REBEL_SOURCE:
      if (rebelSource != null) {
        StopWatch sw = PerfTimer.start("getClassResource#rebelSource");
        try {
          Resource r = findLocalResource(resourceName);
          if (r == null) {
            // In strict mode we throw an exception to prevent class loading from native loader.
            // Otherwise we fall through to the code below.
            if (strict) {
              throw new RebelRuntimeException(rclFormatClassName);
            } else {
              break CLASS_FROM_REBEL_SOURCE;
            }
          }

          if (CONFIG.isManagedClass(ldr, rclFormatClassName, r)) {
            return r;
          }

          if (LOG.isTraceEnabled()) {
            LOG.trace("Rejected URL '" + r.toURL() + "' for class '" + rclFormatClassName + "'.");
          }
        } finally {
          sw.stop();
        }
      }

    // Skip the native source unless requested.
    if (!retrieveNative) {
      // Reached with no rebel source and also after a rebel miss or rejection in non-strict mode,
      // so null here does not tell which happened.
      return null;
    }

    StopWatch sw = PerfTimer.start("getClassResource#nativeSource");
    try {
      Resource r = findClassResource(className, resourceName);
      if (r == null) {
        throw new RebelRuntimeException(rclFormatClassName);
      }

      if (resourceSource != null) {
        // Only reached after the native lookup found the class, so this source cannot supply a
        // class the native source lacks.
        Resource guide = resourceSource.getLocalResource(resourceName);
        if (guide != null) {
          if (CONFIG.isManagedClass(ldr, rclFormatClassName, guide)) {
            return guide;
          }

          if (LOG.isTraceEnabled()) {
            LOG.trace("Rejected URL '" + guide.toURL() + "' for class '" + rclFormatClassName + "'.");
          }
        }
      }

      if (CONFIG.isManagedClass(ldr, rclFormatClassName, r)) {
        return r;
      }

      if (LOG.isTraceEnabled()) {
        LOG.trace("Rejected URL '" + r.toURL() + "' for class '" + rclFormatClassName + "'.");
      }

      return null;
    } finally {
      sw.stop();
    }
  }

  /**
   * The rebel result wins; the native lookup runs only on a rebel miss and only when not strict or
   * there is no rebel source, so strict mode with a rebel source returns null on a miss.
   */
  public Resource getLocalResource(String rclName) {
    Resource resource = null;
    resource = findLocalResource(rclName);
    if (resource == null && (!strict || rebelSource == null)) {
      StopWatch sw = PerfTimer.start("getLocalResource#nativeSource");
      try {
        resource = findLocalResourceNative(rclName);
      } finally {
        sw.stop();
      }
    }
    return resource;
  }
  
  public Resource findLocalResource(String rclName) {
    if (rebelSource == null) {
      return null;
    }

    // Uses the same switches as cachePut but, unlike cacheGet, ignores ActivityGuard, and when
    // load is not high it bypasses localCache without clearing it.
    boolean cachingEnabled = PluginConfig.isResourceCache() && LoadAverage.isHighLoad();

    if (cachingEnabled) {
      Resource resource = (Resource) localCache.get(rclName);
      if (resource != null) {
        // A cached NULL_RESOURCE becomes null, so a remembered miss returns without asking the
        // rebel source again.
        resource = (Resource) nonSentinel(resource);
        if (LOG.isTraceEnabled()) {
          LOG.trace(runtimeName + " found cached local resource '" + resource + "' for '" + rclName + "'.");
        }
        return resource;
      }
    }
    
    Resource rebelResource = rebelSource.getLocalResource(rclName);

    if (cachingEnabled) { // Don't cache as long as caching is disabled.
      localCache.put(rclName, firstNonNull(rebelResource, NULL_RESOURCE));
    }

    return rebelResource;
  }
  
  /**
   * PluginConfig.isPreserveResourceOrder selects the merge that puts rebel resources where
   * matching natives stood; otherwise the legacy form appends unexcluded natives after all rebels.
   */
  public Resource[] getLocalResources(String rclName) {
    if (PluginConfig.isPreserveResourceOrder()) {
      return findLocalResources(rclName);
    } else {
      return getLocalResourcesLegacy(rclName);
    }
  }
  
  public Resource[] findLocalResources(String rclName) {
    List result = new ArrayList();
    
    Resource[] rebels = findRebelLocalResources(rclName);

    boolean nativeApplied = false;
    Resource[] natives = null;
    
    if (rebelSource == null || !strict) {
      StopWatch sw = PerfTimer.start("getLocalResources#nativeSource");
      try {
        natives = findNativeLocalResources(rclName);
        if (natives != null) {
          nativeApplied = true;
          // Merging by root needs sourceRoots, some rebel matches, and either a name not ending in
          // '/' or cacheEnabled; otherwise the rebels come first, then every native.
          if (sourceRoots != null && rebels != null && (!rclName.endsWith("/") || cacheEnabled)) {
            List mergedResources = mergeResources(rclName, rebels, natives);
            result.addAll(mergedResources);
          } 
          else {
            if (rebels != null) {
              result.addAll(Arrays.asList(rebels));
            }
            result.addAll(Arrays.asList(natives));
          }
        }
      } finally {
        sw.stop();
      }
    }
    if (!nativeApplied && rebels != null) {
      result.addAll(Arrays.asList(rebels));
    }    
    ScanHelperFactory.reportResources(rebelSource, rebels, natives);
    return result.isEmpty() ? null :(Resource[]) result.toArray(new Resource[0]);
   }

  /**
   * Each native under a rebel root is replaced, the first time that root matches, by all rebels of
   * that root; later natives under the same root are dropped and other natives stay in place.
   * Rebel groups whose root matched nothing are then put in front. Example: rebels r1 (root A) and
   * r2 (root B), natives n1 under B and n2 elsewhere: n1 becomes r2, n2 stays, r1 goes first,
   * giving r1, r2, n2.
   */
  private List<Resource> mergeResources(String rclName, Resource[] rebels, Resource[] natives) {
    List result = new ArrayList();
    LinkedHashMap exclusionResources = groupByRoot(rebels);
    // Taken before the loop, so a root whose group was already removed still matches and its later
    // natives are dropped.
    String[] exclusionUrls = (String[]) exclusionResources.keySet().toArray(new String[0]);
    
    for (int i = 0; i < natives.length; i++) {
      Resource native1 = natives[i];
      String excluded = excludedRoot(native1, rclName, exclusionUrls);
      if (excluded != null) {
        List exclude =(List) exclusionResources.remove(excluded);
        if (exclude != null) {
          result.addAll(exclude);
        }
      } else {
        result.add(native1);
      }
    }
    List all = new ArrayList();
    for (Iterator i = exclusionResources.values().iterator(); i.hasNext();) {
      List values = (List) i.next();
      all.addAll(values);  
    }
    
    result.addAll(0, all);
    
    return result;
  }
  
  /**
   * Starts from the rebel array and appends natives one at a time, skipping any whose URL starts
   * with a rebel root, under the same conditions as the merge in findLocalResources; otherwise the
   * natives are concatenated after the rebels. Excluded natives are dropped rather than replaced,
   * and with no natives the rebel source's array is returned as it came.
   */
  public Resource[] getLocalResourcesLegacy(String rclName) {
    
    Resource[] rebels = null;
    rebels = findRebelLocalResources(rclName);
    Resource[] result = rebels;

    Resource[] natives = null;

    if (rebelSource == null || !strict) {
      StopWatch sw = PerfTimer.start("getLocalResources#nativeSource");
      try {
        natives = findNativeLocalResources(rclName);
        if (natives != null) {
          if (sourceRoots != null && result != null && (!rclName.endsWith("/") || cacheEnabled)) {
            String[] exclusionUrls = rootUrls(result);
            for (int i = 0; i < natives.length; i++) {
              Resource native1 = natives[i];
              if (isNotExcluded(native1, rclName, exclusionUrls)) {
                result = ResourceArrays.append(result, native1);
              }
            }
          } else {
            result = ResourceArrays.concat(result, natives);
          }
        }
      } finally {
        sw.stop();
      }
    }
    ScanHelperFactory.reportResources(rebelSource, rebels, natives);
    return result;
  }

  /**
   * Keeps roots in first-appearance order. Resources that are not RootedResource share the null
   * key; that group never matches a native, so the merge always puts it in front.
   */
  private LinkedHashMap<String, List<Resource>> groupByRoot(Resource[] rebels) {
    LinkedHashMap<String, List<Resource>> exclusion = new LinkedHashMap<String, List<Resource>>();
    for (int i = 0; i < rebels.length; i++) {
      Resource resource = rebels[i];
      String root = rootOf(resource);
      List<Resource> resources = exclusion.get(root);
      if (resources == null) {
        resources = new ArrayList<Resource>();
        exclusion.put(root, resources);
      }
      resources.add(resource);
    }
    return exclusion;
  }

  /**
   * Returns the first root that is a plain string prefix of the native URL, skipping null roots; a
   * URL that cannot be built is logged and counts as not excluded. E.g. root file:/a/ matches
   * file:/a/x.txt.
   */
  private String excludedRoot(Resource native1, String rclName, String[] exclusionUrls) {
    if (native1 == null) {
      return null;
    }
    
    String url = null;
    try {
      URL nativeUrl = native1.toURL();
      if (nativeUrl != null) {
        url = nativeUrl.toString();
      }
    } catch (RuntimeException rex) {
      LOG.error(null, rex);
    }

    if (url != null) {
      for (int i = 0; i < exclusionUrls.length; i++) {
        String rootUrl = exclusionUrls[i];
        if (rootUrl != null && url.startsWith(rootUrl)) {
          if (LOG.isInfoEnabled()) {
            LOG.info("Excluded URL '" + url + "' for resource '" + rclName + "' (root URL: " + rootUrl + ").");
          }
          return rootUrl;
        }
      }
    }
    return null;
    
  }
  
  private String[] rootUrls(Resource[] rebels) {
    List urls = new ArrayList(rebels.length);
    for (int i=0; i < rebels.length; i++) {
      String url = rootOf(rebels[i]);
      if (url != null) {
        urls.add(url);
      }
    }
    return (String[]) urls.toArray(new String[urls.size()]);
  }

  private String rootOf(Resource resource) {
    String result = null;
    if (resource instanceof RootedResource) {
      result = ((RootedResource) resource).getRootUrl();
    }
    return result;
  }

  public Resource[] findRebelLocalResources(String rclName) {
    if (rebelSource == null) {
      return null;
    }
    
    Resource[] result = rebelSource.getLocalResources(rclName);

    return result;
  }

  public Resource getRebelClassResource(String className) {
    if (rebelSource == null) {
      return null;
    }
    
    Resource r = ResourceArrays.getClassResource(rebelSource, className); 
    return r;
  }

  public boolean hasRebelSource() {
    return rebelSource != null;
  }

  /**
   * Seeds the class-lookup cache with a resource built from the URL; like any cachePut it stores
   * nothing when resource caching is off and empties that cache when load is not high, and a null
   * from ResourceArrays.asResource is stored as NULL_RESOURCE.
   */
  public void addResource(String fileName, URL url) {
    Resource sentinel = ResourceArrays.asResource(url);
    cachePut(activeCache(), fileName, sentinel, NULL_RESOURCE);
  }

  /**
   * Moves class lookups to classCacheSync and empties every map, so nothing cached before the
   * switch is served afterwards.
   */
  public void disable() {
    disabled = true;
    clearCaches();
  }

  private boolean isNotExcluded(Resource native1, String rclName, String[] exclusionUrls) {
    if (native1 == null) {
      return true;
    }

    String url = null;
    try {
      URL nativeUrl = native1.toURL();
      if (nativeUrl != null) {
        url = nativeUrl.toString();
      }
    } catch (RuntimeException rex) {
      LOG.error(null, rex);
    }

    if (url != null) {
      for (int i = 0; i < exclusionUrls.length; i++) {
        String rootUrl = exclusionUrls[i];
        if (url.startsWith(rootUrl)) {
          if (LOG.isInfoEnabled()) {
            LOG.info("Excluded URL '" + url + "' for resource '" + rclName + "' (root URL: " + rootUrl + ").");
          }
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Unless disabled or under a security manager, this shares resourceCache with
   * findLocalResourceNative, so an entry stored under a name by either lookup answers the other. A
   * cached NULL_RESOURCE gives null without calling nativeSource, and a fresh miss is stored as
   * NULL_RESOURCE.
   */
  private Resource findClassResource(String className, String resourceName) {
    ResourceStats.incOverheadRequests();
    
    Resource resource = (Resource) cacheGet(activeCache(), resourceName);
    
    Resource result;
    if (resource != null) {
      result = (Resource) nonSentinel(resource);
      if (LOG.isTraceEnabled()) {
        LOG.trace(runtimeName + " found cached class resource '" + result + "' for '" + resourceName + "'.");
      }
      ResourceStats.incCachedRequests();
      ResourceStats.incOverheadCacheHits();
    } else {
      result = nativeSource.getClassResource(className);
      cachePut(activeCache(), resourceName, result, NULL_RESOURCE);
    }
    
    return result;
  }
  
  private Resource findLocalResourceNative(String rclName) {
    ResourceStats.incOriginalRequests();
    Resource resource = (Resource) cacheGet(defaultCache(), rclName);
    
    Resource result;
    if (resource != null) {
      result = (Resource) nonSentinel(resource);
      
      if (LOG.isTraceEnabled()) {
        LOG.trace(runtimeName + " found cached resource '" + result + "' for '" + rclName + "'.");
      }
      ResourceStats.incCachedRequests();
    } else {
      result = nativeSource.getLocalResource(rclName); 
      cachePut(defaultCache(), rclName, result, NULL_RESOURCE);
    }
    
    return result;
  }
  
  private Resource[] findNativeLocalResources(String rclName) {
    // With array caching off the native source is asked directly and nothing is counted; this
    // switch is separate from isResourceCache, which cacheGet and cachePut still check.
    if (!PluginConfig.isResourcesCache()) {
      return nativeSource.getLocalResources(rclName);
    }
    
    ResourceStats.incCacheCheckedRequests();
    Resource[] resources = (Resource[]) cacheGet(resourceArrayCache(), rclName);

    Resource[] result;
    if (resources != null) {
      result = (Resource[]) nonSentinel(resources);

      if (LOG.isTraceEnabled()) {
        LOG.trace(runtimeName  + " found " + (result != null ? result.length : "null")
            + " cached resources for '" + rclName + "'.");
      }
      ResourceStats.incCacheHits();
    } else {
      result = nativeSource.getLocalResources(rclName);
      cachePut(resourceArrayCache(), rclName, result, EMPTY_RESOURCES);
    }
    
    return result;
  }
  
  /**
   * Stores the sentinel in place of null. Once load is no longer high, the next put clears the
   * target map and stores nothing, so a put to resourceCache at that point leaves it empty.
   */
  private <T> void cachePut(Map<String, T> cache, String rclName, T resource, T sentinel) {
    if (!PluginConfig.isResourceCache()) {
      // caching is disabled
      return;
    }
    
    if (!LoadAverage.isHighLoad()) {
      // clear the cache while caching is inactive
      cache.clear();
      return;
    }

    cache.put(rclName, firstNonNull(resource, sentinel));
  }

  /**
   * A null return means not cached and makes the caller query the source; while ActivityGuard is
   * active every lookup misses, though puts can still fill the map.
   */
  private <T> T cacheGet(Map<String, T> cache, String rclName) {
    if (PluginConfig.isResourceCache() && LoadAverage.isHighLoad() && !ActivityGuard.isActive()) {
      return (T) cache.get(rclName);
    }
    return null;
  }

  private Map<String, Resource> activeCache() {
    return (disabled || System.getSecurityManager() != null) ? classCacheSync : defaultCache();
  }

  private Map<String, Resource> defaultCache() {
    return resourceCache;
  }
  
  private Map<String, Resource[]> resourceArrayCache() {
    return resourcesCache;
  }

  private static <T> T nonSentinel(T resource) {
    return (resource != NULL_RESOURCE && resource != EMPTY_RESOURCES) ? resource : null;
  }

  private static <T> T firstNonNull(T resource, T sentinel) {
    return resource != null ? resource : sentinel;
  }

  private ClassLoader getClassLoader() {
    return runtimeInfo.getClassLoader();
  }

  /**
   * Copies the roots, both sources and the disabled flag, but not strict, runtimeInfo or
   * nativeSource, which have to be set on the builder separately before build.
   */
  public void copyStateTo(ResourceLookupBuilder resourceLookupBuilder) {
    resourceLookupBuilder.setSourceRoots(sourceRoots);
    resourceLookupBuilder.setResourceSource(resourceSource);
    resourceLookupBuilder.setRebelSource(rebelSource);
    resourceLookupBuilder.setCacheEnabled(disabled);
  }

}
