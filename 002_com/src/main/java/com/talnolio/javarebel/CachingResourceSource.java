/*
 * Answers class and resource lookups for one class loader. It asks the rebel parent source first
 * and the native host source second, and combines the two when a path maps to several resources.
 * Results from the parent and the host are kept in four TimedCache maps, but only while the
 * resource-cache flag is on and RateEstimator reports a high call rate. At a low rate, a write
 * made through cacheResult clears the target cache instead of storing. A miss is cached as the
 * NO_RESOURCE or NO_RESOURCES marker, and unwrapSentinel turns it back into null. Instances come
 * from CachingResourceSourceBuilder, and configure copies part of the state back into one.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;
import org.zeroturnaround.javarebel.StopWatch;

/**
 * Resource source that combines the rebel parent source with the native host source,
 * caching lookups while the request rate is high.
 */
public class CachingResourceSource implements ArchiveResourceSource {
  private final static Logger2 RebelLogger_instance = Logger2.getLogger("Core");
  /**
   * Shared configuration whose isManagedClass decides whether a found class resource is accepted
   * for this loader.
   */
  private final static Configuration config = ConfigurationFactory.getInstance();
  private final static boolean VERBOSE_LOGGING = false;

  private final ClassLoader loader;
  private final String loaderName;
  private final GuardedClassResourceSource host;
  private final ArchiveResourceSource parent;
  private final ResourceSource nativeSource;

  private final String[] excludedPrefixes;
  private final boolean nativeOnly;
  /**
   * Read once per instance. When false, paths ending in '/' skip root exclusion, and rebel and
   * native resources are simply concatenated.
   */
  private final boolean allowDirectoryRoots = PluginConfig.getFilterAllResources(RemotingUtils.isPluginEnabled());

  /**
   * Used instead of classCache for class lookups when disabled is set or a SecurityManager is
   * installed; see activeCache.
   */
  private final TimedCache<String,Resource> securityCache = new TimedCache<String,Resource>();
  /**
   * Shared by native local-resource lookups and, when activeCache picks it, by native class
   * lookups, so both key spaces live in one map.
   */
  private final TimedCache<String,Resource> classCache = new TimedCache<String,Resource>();
  /**
   * Holds native getLocalResources arrays, used only when PluginConfig.isResourcesCache is also
   * on.
   */
  private final TimedCache<String,Resource[]> resourcesCache = new TimedCache<String,Resource[]>();
  /**
   * Holds the results of parent lookups made by findRebelLocalResource.
   */
  private final TimedCache<String,Resource> localResourceCache = new TimedCache<String,Resource>();

  /**
   * When set, class resources are cached in the security cache.
   */
  private volatile boolean disabled;

  /**
   * Special objects to mark negative cache result
   */
  private final static Resource NO_RESOURCE = new NullResource();
  /**
   * Identity marker for a cached null array. An empty array returned by the host is cached as
   * itself and handed back unchanged.
   */
  private final static Resource[] NO_RESOURCES = new Resource[0];

  /**
   * The builder's fields are copied once, so later changes to the builder do not reach this
   * instance.
   */
  CachingResourceSource(CachingResourceSourceBuilder builder) {
    loader = builder.classLoader;
    loaderName = ClassPathUtil.identityToString(loader);
    host = builder.host;
    nativeSource = builder.resourceSource;
    parent = builder.parent;
    excludedPrefixes = builder.excludedPrefixes;
    nativeOnly = builder.nativeOnly;
    disabled = builder.disabled;
  }

  public RebelSource[] getSources2() {
    return parent == null ? null : parent.getSources2();
  }

  /**
   * Empties all four caches, so the next lookups go to the parent or the host again.
   */
  public void clearCaches() {
    securityCache.clear();
    classCache.clear();
    resourcesCache.clear();
    localResourceCache.clear();
  }

  /**
   * Looks up the class resource in the rebel parent source first and falls back to the native host source.
   * 
   * @param className for logging and the managed-class check
   * @param resourcePath passed to the host when loading the class resource
   * @param elvisResourcePath key used for local lookups and caching
   * @param ignoreNativeSource if true, returns null instead of consulting the native source
   * @throws StacklessRuntimeException if no resource is found where one is required
   */
  public Resource resolveClassResource(String className,
                                       String resourcePath,
                                       String elvisResourcePath,
                                       boolean ignoreNativeSource) throws StacklessRuntimeException {
    Resource result = null;
    // In the parent step, a found resource is returned only if the configuration accepts it as
    // managed. A rejected one is logged and the native step still runs.
    if (parent != null) {
      StopWatch watch = PerfTimer.start("getClassResource#rebelSource");
      try {
        result = findRebelLocalResource(elvisResourcePath);
        if (result == null) {
          // With nativeOnly set, a parent miss ends the lookup with an exception instead of
          // falling back to the host.
          if (nativeOnly) {
            throw new StacklessRuntimeException(className);
          }
        }
        else {          
          if (config.isManagedClass(loader, className, result)) {            
            return result;
          }
          else if (RebelLogger_instance.isTraceEnabled()) {
            RebelLogger_instance.trace("Rejected URL '" + result.toURL() + "' for class '" + className + "'.");
          }
        }
      }
      finally {
        watch.stop();
      }
    }

    // The parent step has already run, so a nativeOnly miss throws even when the native source is
    // to be ignored.
    if (ignoreNativeSource) return null;

    StopWatch watch = PerfTimer.start("getClassResource#nativeSource");
    try {
      // Goes through the active cache, so a cached miss also ends in the exception below.
      result = loadNativeClassResource(resourcePath, elvisResourcePath);
      if (result == null) {
        throw new StacklessRuntimeException(className);
      }
      // Even after the host finds the class, nativeSource is asked for the same path, and its
      // resource wins if it is accepted as managed; the host result is the fallback.
      if (nativeSource != null) {
        Resource temp = nativeSource.getLocalResource(elvisResourcePath);
        if (temp != null) {
          if (config.isManagedClass(loader, className, temp)) {
            return temp;
          }
          else if (RebelLogger_instance.isTraceEnabled()) {
            RebelLogger_instance.trace("Rejected URL '" + temp.toURL() + "' for class '" + className + "'.");
          }
        }
      }
      
      if (config.isManagedClass(loader, className, result)) {        
        return result;
      } else {
        if (RebelLogger_instance.isTraceEnabled()) {
          RebelLogger_instance.trace("Rejected URL '" + result.toURL() + "' for class '" + className + "'.");
        }
      }
      // Both candidates were rejected, so the result is null. A class that was not found throws
      // instead.
      return null;
    }
    finally {
      watch.stop();
    }
  }

  public Resource getLocalResource(String resourcePath) {
    Resource result = null;
    result = findRebelLocalResource(resourcePath); 
    // The native fallback runs when the parent missed and either nativeOnly is off or there is no
    // parent. With nativeOnly and a parent, a parent miss yields null.
    if (result == null && (!nativeOnly || parent ==  null)){
        StopWatch watch = PerfTimer.start("getLocalResource#nativeSource");
        try {
          result = loadNativeLocalResource(resourcePath);
        }
        finally {
          watch.stop();
        }
      }    
    return result;
  }

  public Resource findRebelLocalResource(String resourcePath) {
    if (parent == null) {
      return null;
    }
    // Decided once per call, so the read and the write below use the same setting. Unlike
    // cachedResult, this gate does not consult ActivityGuard.
    boolean cacheEnabled = PluginConfig.isResourceCache() && RateEstimator.isHighRate();
    if (cacheEnabled) {
      Resource result = localResourceCache.get(resourcePath);
      if (result != null) { 
        // a cached miss is stored as a marker and returned as null
        return unwrapSentinel(result);
      }
    }

    Resource result = parent.getLocalResource(resourcePath); 
    
    if (cacheEnabled) {
      // A parent miss is stored as NO_RESOURCE, so repeated misses skip the parent while the entry
      // lives.
      localResourceCache.put(resourcePath, firstNonNull(result, NO_RESOURCE));
    }
    return result;
  }

  public Resource[] getLocalResources(String resourcePath) {
    // isPreserveResourceOrder selects merged order with in-place replacement. Otherwise the rebel
    // resources are followed by the native ones that were not excluded.
    return PluginConfig.isPreserveResourceOrder() 
      ? collectLocalResourcesMerged(resourcePath)
      : collectLocalResourcesFiltered(resourcePath);
  }

  /**
   * Merges the rebel resources with the native resources.
   * Native resources are walked in order; a native resource whose URL starts with a rebel root
   * is replaced by the first rebel resource of that root, other native resources are kept.
   * Rebel resources of roots that matched no native resource are put in front of the result.
   */
  public Resource[] collectLocalResourcesMerged(String resourcePath) {
    List<Resource> result = new ArrayList<Resource>();
    // getNativeLocalResources queries the parent and returns null when there is no parent.
    Resource[] rebelResources = getNativeLocalResources(resourcePath);
    Resource[] nativeResources = null;
    boolean nativePassed = false;
    // Host resources are fetched only when there is no parent or nativeOnly is off.
    if (parent == null || !nativeOnly) {
      StopWatch watch = PerfTimer.start("getLocalResources#nativeSource");
      try {
        nativeResources = loadNativeLocalResources(resourcePath);
        nativePassed = nativeResources != null;
        if (nativePassed) {
          // Rebel and native are concatenated, rebel first, when excludedPrefixes is null, the
          // parent found nothing, or the path is a directory and directory roots are not allowed.
          // Otherwise mergeResources replaces native entries that lie under a rebel root.
          if (excludedPrefixes == null || rebelResources == null || (resourcePath.endsWith("/") && !allowDirectoryRoots)) {
            if (rebelResources != null) {
              result.addAll(Arrays.asList(rebelResources));
            }
            result.addAll(Arrays.asList(nativeResources));
          } else {
            result.addAll(mergeResources(resourcePath, rebelResources, nativeResources));
          }
        }                 
      }
      finally {
        watch.stop();
      }
    }
    // If the host was skipped or returned null, the rebel resources alone form the result.
    if (!nativePassed && rebelResources != null) {
      result.addAll(Arrays.asList(rebelResources));
    }

    // Both arrays are reported, each possibly null, whatever the combined result is.
    ResourceScanner.registerResources(parent, rebelResources, nativeResources);

    // An empty combination is returned as null, not as an empty array.
    return result.isEmpty() ? null : result.toArray(new Resource[0]);
  }

  /**
   * Example: rebel R1 and R2 are labelled 'file:/a/', R3 is labelled 'file:/b/'; native N1 is
   * 'jar:file:/x.jar!/p' and N2 is 'file:/a/p'. N1 matches no root, so it is kept and its URL is
   * recorded. N2 starts with 'file:/a/', so R1 takes its place and R2 is only logged. Group
   * 'file:/b/' matched nothing, so R3 goes to the front unless its URL equals a recorded native
   * URL. The result is [R3, N1, R1].
   */
  private List<Resource> mergeResources(String resourcePath, Resource[] rebelResources, Resource[] nativeResources) {
    List<Resource> result = new ArrayList<Resource>();
    LinkedHashMap<String, List<Resource>> rebelMap = groupByRoot(rebelResources);
    // Unlabelled resources share a null key, which matchExcludedRoot skips. Such resources
    // therefore never replace a native entry and land in the front group.
    String[] excludedRoots = rebelMap.keySet().toArray(new String[0]);
    Set<String> excludedEmbeddedUrls = new HashSet<String>();

    // Match first item with namesake root and insert it in place.
    // All the rest could be skipped.
    for (int i = 0; i < nativeResources.length; i++) {
      Resource nResource = nativeResources[i];
      String excludedRoot = matchExcludedRoot(nResource, resourcePath, excludedEmbeddedUrls, excludedRoots);
      if (excludedRoot != null) {
        // Removing the group means a later native entry under the same root finds no group and is
        // dropped without replacement. Each root thus contributes one rebel resource, placed where
        // its first native match was.
        List<Resource> excludedRebel = rebelMap.remove(excludedRoot);
        if (excludedRebel != null && !excludedRebel.isEmpty()) {
          result.add(excludedRebel.get(0));
          if (RebelLogger_instance.isInfoEnabled() && excludedRebel.size() > 1) {
            for (int j = 1; j < excludedRebel.size(); j++) {
              Resource excludedResource = excludedRebel.get(j);
              RebelLogger_instance.info("Excluded secondary URL '" + excludedResource.toURL() + 
                  "' for resource '" + resourcePath + "' (root URL: " +excludedRoot+ ").");
            }
          }
        }
      } else {
        result.add(nResource);
      }
    }
    // Remaining groups are rebel resources that matched no native resource
    List<Resource> pureRebelResources = new ArrayList<Resource>();
    for (List<Resource> excludedRebel : rebelMap.values()) {
      for (Resource rResource : excludedRebel) {
        // A rebel resource whose URL equals an unmatched native URL is skipped, because that
        // native entry is already in the result.
        if (!excludedEmbeddedUrls.contains(rResource.toURL().toString())) {
          pureRebelResources.add(rResource);
        }
      }
    }
    // Inserted at index 0, in first-seen root order, ahead of all entries kept in native order.
    result.addAll(0, pureRebelResources);
    return result;
  }

  /**
   * Just collects all the items that were not excluded from jrebel resources
   *   
   */
  public Resource[] collectLocalResourcesFiltered(String resourcePath) {
    Resource[] rebelResources = getNativeLocalResources(resourcePath);
    // Starts as the rebel array itself, which is returned unchanged when the host is skipped or
    // returns null.
    Resource[] result = rebelResources;
    Resource[] nativeResources = null;
    if (parent == null || !nativeOnly) {
      StopWatch watch = PerfTimer.start("getLocalResources#nativeSource");
      try {
        nativeResources = loadNativeLocalResources(resourcePath);
        if (nativeResources != null) {
          // Uses the same plain-concatenation conditions as collectLocalResourcesMerged.
          if (excludedPrefixes == null || rebelResources == null || (resourcePath.endsWith("/") && !allowDirectoryRoots)) {
            result = ResourceArrays.concat(rebelResources, nativeResources);
          } else {
            // Unlike the merged variant, every rebel resource stays in front, and native resources
            // under any rebel root are simply dropped.
            String[] excludedRoots = rootUrls(rebelResources);
            for (int i = 0; i < nativeResources.length; i++) {
              Resource nResource = nativeResources[i];
              if (isNotExcluded(nResource, resourcePath, excludedRoots)) {
                result = ResourceArrays.append(result, nResource);
              }
            }
          }
        }                 
      }
      finally {
        watch.stop();
      }
    }
    ResourceScanner.registerResources(parent, rebelResources, nativeResources);
    return result;
  }

  /**
   * Groups list of resources by root keeping the original order of roots.
   */
  private LinkedHashMap<String, List<Resource>> groupByRoot(Resource[] rebelResources) {
    // A null key collects every resource that is not a LabeledResource.
    LinkedHashMap<String, List<Resource>> map = new LinkedHashMap<String, List<Resource>>();
    for (int j = 0; j < rebelResources.length; j++) {
      Resource rResource = rebelResources[j];
      String rRoot = rootOf(rResource);
      List<Resource> list = map.get(rRoot);
      if (list == null) {
        list = new ArrayList<Resource>();
        map.put(rRoot, list);
      }
      list.add(rResource);
    }
    return map;
  }

  /**
   * Returns the first rebel root that is a string prefix of the native resource's URL, or null.
   * Only a URL that resolves but matches no root is added to embeddedExcluded. A null resource, or
   * a URL that is null or throws, yields null without being recorded.
   */
  private String matchExcludedRoot(Resource nResource, String resourcePath, Set<String> embeddedExcluded, String[] excludedRoots) {
    if (nResource == null) {
      return null;
    }
    String nResourceStrUrl = null;
    try {
      java.net.URL nUrl = nResource.toURL();
      if (nUrl != null) nResourceStrUrl = nUrl.toString();
    }
    catch (RuntimeException e) {
      // A failing toURL is logged and the resource is treated as unmatched, so one bad entry does
      // not abort the merge.
      RebelLogger_instance.error(null, e);
    }
    if (nResourceStrUrl == null) {
      return null;
    }
    for (int i = 0; i < excludedRoots.length; i++) {
      String excludedRoot = excludedRoots[i];
      // This is a plain string prefix test, so the root 'file:/a' would also match 'file:/ab/p'.
      if (excludedRoot != null && nResourceStrUrl.startsWith(excludedRoot)) {
        if (RebelLogger_instance.isInfoEnabled()) {
          RebelLogger_instance.info("Excluded URL '" + nResourceStrUrl + "' for resource '" + resourcePath + "' (root URL: " +excludedRoot+ ").");
        }
        return excludedRoot;
      }
    }
    embeddedExcluded.add(nResourceStrUrl);
    return null;
  }

  /**
   * Collects the roots of the labeled resources.
   */
  private String[] rootUrls(Resource[] jrebelResources) {
    List<String> roots = new ArrayList<String>(jrebelResources.length);
    for (int i = 0; i < jrebelResources.length; i++) {
      // Unlabelled resources contribute no root, so isNotExcluded never sees a null prefix.
      String root = rootOf(jrebelResources[i]);
      if (root != null) {
        roots.add(root);
      }
    }
    return roots.toArray(new String[roots.size()]);
  }

  private String rootOf(Resource rebelResource) {
    // Only a LabeledResource carries a root, namely its label; every other resource has none.
    if (rebelResource instanceof LabeledResource) {
      return ((LabeledResource)rebelResource).getLabel();
    }
    return null;
  }

  public Resource[] getNativeLocalResources(String resourcePath) {
    if (parent == null) {
      return null;
    }
    else {
      return parent.getLocalResources(resourcePath);
    }
  }

  public Resource getNativeClassResource(String classResourcePath) {

    if (parent == null) {
      return null;
    }
    else {
      // ResourceArrays.getClassResource looks the path up in the parent.
      return ResourceArrays.getClassResource(parent, classResourcePath);
    }
  }

  public boolean hasRebelSource() {
    return parent != null;
  }

  /**
   * Stores a class result under the className key in the active cache. With modified bytes, the
   * entry is a CachedResource, so getBytes yields those bytes while URL and timestamp stay the
   * original's. The same gate as cacheResult applies, so at a low rate this clears the active
   * cache instead.
   */
  public void cacheClassBytes(String className, URL url, byte[] modifiedClassBytes) {
    final Resource originalResource = ResourceArrays.asResource(url);
    final Resource resource = modifiedClassBytes != null ? new CachedResource(modifiedClassBytes, originalResource) : originalResource; 
    cacheResult(activeCache(), className, resource, NO_RESOURCE);
  }

  public void disable() {
    // The flag is set first, so activeCache already returns securityCache when the caches are
    // emptied.
    disabled = true;
    clearCaches();
  }

  /**
   * Keeps a native resource unless its URL string starts with one of the roots. Null resources,
   * and URLs that are null or fail to resolve, are kept.
   */
  private boolean isNotExcluded(Resource nativeResource, String resourcePath, String[] excludedRoots) {
    if (nativeResource == null) {
      return true;
    }
    String nResourceStrUrl = null;
    try {
      java.net.URL nUrl = nativeResource.toURL();
      if (nUrl != null) nResourceStrUrl = nUrl.toString();
    }
    catch (RuntimeException e) {
      RebelLogger_instance.error(null, e);
    }
    if (nResourceStrUrl == null) {
      return true;
    }
    for (int i = 0; i < excludedRoots.length; i++) {
      String excludedRoot = excludedRoots[i];
      if (nResourceStrUrl.startsWith(excludedRoot)) {
        if (RebelLogger_instance.isInfoEnabled()) {
          RebelLogger_instance.info("Excluded URL '" + nResourceStrUrl + "' for resource '" + resourcePath + "' (root URL: " +excludedRoot+ ").");
        }
        return false;
      }
    }
    return true;
  }


  /**
   * Loads the class resource from the host, using the active cache.
   * @param classResourcePath passed to the host
   * @param elvisResourcePath cache key
   */
  private Resource loadNativeClassResource(final String classResourcePath, final String elvisResourcePath) {
    // Every call counts as an overhead request. A hit also counts as cached and as an
    // overhead-cache hit, and a host miss is cached as NO_RESOURCE.
    ResourcePerfReporter.incOverheadRequests();

    Resource resource = cachedResult(activeCache(), elvisResourcePath);
    if (resource != null) {
      resource = unwrapSentinel(resource);
      ResourcePerfReporter.incCachedRequests();
      ResourcePerfReporter.incOverheadCacheHits();
    } else {
      resource = host.getClassResource(classResourcePath);
      cacheResult(activeCache(), elvisResourcePath, resource, NO_RESOURCE);
    }
    return resource;
  }

  /**
   * Loads the local resource from the host, using the class cache.
   */
  private Resource loadNativeLocalResource(String resourcePath) {
    ResourcePerfReporter.incOriginalRequests();

    // Always uses classCache, whatever activeCache would pick.
    Resource resource = cachedResult(classCache, resourcePath);
    if (resource != null) {
      resource = unwrapSentinel(resource);
      ResourcePerfReporter.incCachedRequests();
    } else {
      resource = host.getLocalResource(resourcePath);
      cacheResult(classCache, resourcePath, resource, NO_RESOURCE);
    }
    return resource;   
  }

  /**
   * Loads the local resources from the host, using the resources cache when enabled.
   */
  private Resource[] loadNativeLocalResources(String resourcePath) {
    // With isResourcesCache off, the host is asked directly and no request is counted. With it on,
    // caching still needs the resource-cache flag that cacheResult and cachedResult check.
    if (!PluginConfig.isResourcesCache())
      return host.getLocalResources(resourcePath);

    ResourcePerfReporter.incResourceRequests();

    Resource[] result = cachedResult(resourcesCache, resourcePath);
    if (result != null) {
      result = unwrapSentinel(result);
      ResourcePerfReporter.incResourceCacheHits();
    } else {
      result = host.getLocalResources(resourcePath);
      cacheResult(resourcesCache, resourcePath, result, NO_RESOURCES);
    }
    return result;
  }

  private <T> void cacheResult(TimedCache<String,T> cache, String key, T value, T nullValue) {
    // A null value is stored as nullValue, so a later get can tell a cached miss from a missing
    // entry.
    if (!PluginConfig.isResourceCache()) {
      return;
    }
    if (!RateEstimator.isHighRate()) {
      // With the flag on but the rate low, the whole target cache is cleared instead of storing,
      // which drops every entry made while the rate was high.
      cache.clear();
    } else {
      cache.put(key, firstNonNull(value, nullValue));
    }
  }

  private <T> T cachedResult(TimedCache<String,T> cache, String key) {
    T result = null;
    // Returns null unless the flag is on, the rate is high and ActivityGuard is inactive. Callers
    // treat that null as a miss and query the host.
    if (PluginConfig.isResourceCache()
        && RateEstimator.isHighRate()
        && !ActivityGuard.isActive()) {
      result = cache.get(key);
    }
    return result;
  }

  private TimedCache<String, Resource> activeCache() {
    // Evaluated on each call, so a SecurityManager installed later redirects class caching to
    // securityCache from then on.
    return (disabled || System.getSecurityManager() != null)
      ? securityCache
      : classCache;
  }

  private static <T> T unwrapSentinel(T resource) {
    // Identity check against the two markers; any other value, including an empty host array, is
    // returned as is.
    return resource == NO_RESOURCE || resource == NO_RESOURCES ? null : resource;
  }

  private static <T> T firstNonNull(T value, T otherwise) {
    return value == null ? otherwise : value;
  }

  public void configure(CachingResourceSourceBuilder configTarget) {
    // Copies excludedPrefixes, nativeSource, parent and disabled. The class loader, host and
    // nativeOnly are not copied.
    configTarget.setExcludedPrefixes(excludedPrefixes);
    configTarget.setResourceSource(nativeSource);
    configTarget.setParent(parent);
    configTarget.setDisabled(disabled);
  }
}
