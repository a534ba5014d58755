/*
 * Keeps per servlet context resource configuration in static, synchronized maps with weak keys,
 * and builds the ServletContextSource3 that getSource returns. register gathers the context's own
 * configuration from rebel.xml or rebel-remote.xml, any Resources added by registerFromUrl, and
 * the prefix-filtered configuration of dependency contexts added by addDependency, then
 * attachSources merges them into one composite source. addDependency, removeDependency and
 * registerFromUrl finish through refresh, which drops the cached source and runs register again.
 * Entries disappear once their context is garbage collected.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class ServletContextRegistry {
  private static final CoreLogger log = CoreLogger.getInstance("Core");
  /**
   * Weak keys let an undeployed context be collected; single map calls are atomic, while
   * get-then-put sequences below lock the map itself.
   */
  private static final Map<RebelServletContext, ServletContextSource3> sourcesByContext = Collections.synchronizedMap(new WeakHashMap<RebelServletContext, ServletContextSource3>());
  /**
   * Dependencies are held through WeakReference so a list entry does not keep a dependency context
   * alive; cleared references are skipped by collectResources and pruned by removeDependency.
   */
  private static final Map<RebelServletContext, List<WeakReference<RebelServletContext>>> parentsByContext = Collections.synchronizedMap(new WeakHashMap<RebelServletContext, List<WeakReference<RebelServletContext>>>());
  /**
   * Keyed by the dependency, so a dependency added to several contexts keeps only the prefix from
   * its most recent addDependency call.
   */
  private static final Map<RebelServletContext, String> dependencyNameByContext = Collections.synchronizedMap(new WeakHashMap<RebelServletContext, String>());
  /**
   * A LinkedHashSet keeps the order in which Resources were added and ignores one equal to an
   * entry already present.
   */
  private static final Map<RebelServletContext, Collection<Resources>> resourcesByContext = Collections.synchronizedMap(new WeakHashMap<RebelServletContext, Collection<Resources>>());

  public static void register(RebelServletContext context) {
    logRegistration(context);
    Resources[] list = collectResources(context);
    // With no collected Resources nothing is stored, so a context emptied by refresh ends up
    // unregistered.
    if (list.length > 0) attachSources(list, context);

  }

  private static Resources findWebResources(RebelServletContext context) {
    // Returns null when the context has no configuration file, which callers treat as having no
    // web resources.
    RebelConfig3 config = ConfigLoader.loadServletConfig(context);
    String configFileName = configFileName();
    if (config == null) {
      if (log.isInfoEnabled()) {
        log.info("No '" + configFileName + "' found by Servlet Context '" + RebelUtils.identityToString(context) + "'");
      }
      return null;
    }
    if (log.isInfoEnabled()) {
      log.info("Found the following '" + configFileName + "' by Servlet Context '" + RebelUtils.identityToString(context) + "': " + config);
    }
    return config.getConfigData();
  }

  public static void addDependency(RebelServletContext context, RebelServletContext dependency, String classPathPrefix) {
    Resources data = findWebResources(dependency);
    if (data == null) return;
    // The dependency is linked only when the part of its configuration selected by classPathPrefix
    // still has web links.
    Resources filtered = data.filter(classPathPrefix);
    if (filtered.getWebLinks() == null) {
      if (log.isInfoEnabled()) {
        log.info("No '" + configFileName() + "' web resource found by Servlet Context '" + RebelUtils.identityToString(dependency) + "' for dependency");
      }
      return;
    }
    if (log.isInfoEnabled()) {
      log.info("Registering additional resources for Servlet Context '" + RebelUtils.identityToString(context) + "' from Servlet Context '" + RebelUtils.identityToString(dependency) + "'");
    }
    // The map is locked for the whole get-or-create so concurrent calls for one context cannot
    // each install their own list.
    synchronized (parentsByContext) {
      List<WeakReference<RebelServletContext>> parentsContexts = parentsByContext.get(context);
      if (parentsContexts == null) {
        parentsContexts = new ArrayList<WeakReference<RebelServletContext>>();
        parentsByContext.put(context, parentsContexts);
      }
      parentsContexts.add(new WeakReference<RebelServletContext>(dependency));
    }
    dependencyNameByContext.put(dependency, classPathPrefix);
    // Rebuilds the context's source so it includes the new dependency's resources.
    refresh(context);
  }

  /**
   * A file URL that points at a regular file is treated as an archive and rewritten to a jar URL,
   * so "file:/lib/x.jar" plus "rebel.xml" resolves to "jar:file:/lib/x.jar!/rebel.xml". Returns
   * null for null input, a malformed URL, or a resource that does not exist.
   */
  private static Resource resolveResource(URL res, String file) {
    if (res == null) return null;
    URL url;
    try {
      if (ResourceUtils.isFileURL(res)) {
        File localDir = ResourceUtils.getFile(res);
        if (localDir.isFile()) {
          res = new URL("jar:" + localDir.toURI().toURL() + "!/");
        }
      }
      url = new URL(res, file);
    }
    catch (MalformedURLException e) {
      return null;
    }
    if (!RebelUtils.urlResourceExists(url)) return null;
    return ResourceUtil.asResource(url);
  }

  /**
   * Uses the same archive rewriting to test whether a META-INF/resources/ entry exists under res.
   */
  private static boolean hasMetaInfResources(URL res) {
    URL url;
    try {
      if (ResourceUtils.isFileURL(res)) {
        File localDir = ResourceUtils.getFile(res);
        if (localDir.isFile()) {
          res = new URL("jar:" + localDir.toURI().toURL() + "!/");
        }
      }
      url = new URL(res, "META-INF/resources/");
    }
    catch (MalformedURLException e) {
      return false;
    }
    return RebelUtils.urlResourceExists(url);
  }

  /**
   * A configuration file under res supplies the Resources; failing that, a file URL directory with
   * META-INF/resources gets a single link at "/META-INF/resources" pointing to that directory.
   */
  public static void registerFromUrl(RebelServletContext context, URL res) {
    if (log.isInfoEnabled()) {
      log.info("Registering additional resources for Servlet Context '" + RebelUtils.identityToString(context) + "' from '" + res + "'");
    }

    Resources resources = null;

    Resource file = resolveResource(res, configFileName());
    boolean added = false;
    if (file != null) {
      RebelConfig3 config = ConfigLoader.loadConfig(file);
      if (config != null) {
        if (log.isInfoEnabled()) {
          log.info("Found the following additional resources from '" + configFileName() + "' by Servlet Context '" + RebelUtils.identityToString(context) + "': " + config);
        }
        resources = config.getConfigData();
      }
    }
    else if (res != null && "file".equals(res.getProtocol())) {
      // try hack to read /META-INF/resources
      File localDir = ResourceUtil.getFileFromURL(res);
      if (new File(new File(localDir, "META-INF"), "resources").exists()) {
        DirSource source = new DirSource(localDir.getAbsolutePath(), null, null);
        // we don't know file patterns here
        added |= addResources(context, new Resources(null, null, null, new ResourceLink[] { new ResourceLink("/META-INF/resources", new PathSource[] { source }, true) }));
      }
    }

    // Gives up only when res is non-null, no configuration was loaded, nothing was added, and res
    // has no META-INF/resources entry; a null res falls through and adds an empty Resources.
    if (res != null && resources == null && !added && !hasMetaInfResources(res)) {
      if (log.isInfoEnabled()) {
        log.info("No additional resources found for Servlet Context '" + RebelUtils.identityToString(context) + "' from '" + res + "'");
      }
      return;
    }
    if (resources != null) {
      added |= addResources(context, resources);

      // The configuration's class path entries are registered a second time as a
      // "/META-INF/resources" link, so content under those entries is served as well.
      PathSource[] pathSources = resources.getClassPath();
      if (pathSources != null) {
        resources = new Resources(null, null, null, new ResourceLink[] { new ResourceLink("/META-INF/resources", pathSources, true) });
        added |= addResources(context, resources);
      }
    }
    else {
      // Without a configuration, for example a jar that holds only META-INF/resources, an empty
      // Resources is added; it counts as added only the first time.
      resources = new Resources(null, null, null, null);
      added |= addResources(context, resources);
    }
    // refresh runs only when the set actually changed, so repeated calls with equal Resources do
    // not rebuild the source.
    if (added)
      refresh(context);
  }

  private static String configFileName() {
    return RemotingManager2.isPluginEnabled() ? "rebel-remote.xml" : "rebel.xml";
  }

  /**
   * Returns false when an equal Resources is already stored for the context.
   */
  private static boolean addResources(RebelServletContext context, Resources resources) {
    boolean added;
    synchronized (resourcesByContext) {
      Collection<Resources> list = resourcesByContext.get(context);
      if (list == null) {
        list = new LinkedHashSet<Resources>();
        resourcesByContext.put(context, list);
      }
      added = list.add(resources);
    }
    return added;
  }

  /**
   * Also drops references whose context was collected; refresh runs only when at least one entry
   * was removed.
   */
  public static void removeDependency(RebelServletContext context, RebelServletContext removed) {
    boolean removedAny = false;
    synchronized (parentsByContext) {
      List<WeakReference<RebelServletContext>> parentsContexts = parentsByContext.get(context);
      if (parentsContexts != null) {
        for (Iterator<WeakReference<RebelServletContext>> iterator = parentsContexts.iterator(); iterator.hasNext();) {
          WeakReference<RebelServletContext> ref = iterator.next();
          RebelServletContext dependencyContext = ref.get();
          if (dependencyContext == null || removed.equals(ref.get())) {
            iterator.remove();
            removedAny = true;
          }
        }
      }
    }
    if (removedAny) refresh(context);
  }

  private static void refresh(RebelServletContext context) {
    if (log.isInfoEnabled()) {
      log.info("Refreshing Servlet Context '" + RebelUtils.identityToString(context) + "'");
    }
    // The cached source is removed before register, so when register builds nothing the context is
    // no longer registered.
    sourcesByContext.remove(context);
    register(context);
  }

  /**
   * getRealPath is wrapped in NestingGuard and any failure is ignored, since the value is used
   * only in the log line and prints as null.
   */
  private static void logRegistration(RebelServletContext context) {
    if (log.isInfoEnabled()) {
      String realPath = null;
      NestingGuard.enter();
      try {
        realPath = context.getRealPath("/");
      }
      catch (Throwable t) {
        // quite ok
      }
      finally {
        NestingGuard.exit();
      }
      String contextString = null;
      try {
        contextString = context.toString();
      }
      catch (Throwable t) {}
      log.info("Registering Servlet Context '" + RebelUtils.identityToString(context) + "' [" + realPath + "] (" + contextString + ")");
    }
  }

  /**
   * Only the source and the remoting registration are dropped; the Resources and dependency
   * entries stay until the context key is collected.
   */
  public static void unregister(RebelServletContext context) {
    if (log.isInfoEnabled()) {
      log.info("Unregistering Servlet Context '" + RebelUtils.identityToString(context) + "'");
    }
    sourcesByContext.remove(context);
    RemotingManagerHolder.get().unregisterServletContext(context);
  }

  public static ServletContextSource3 getSource(RebelServletContext context) {
    return (ServletContextSource3) sourcesByContext.get(context);
  }

  public static boolean isRegistered(RebelServletContext context) {
    return sourcesByContext.containsKey(context);
  }

  /**
   * The order is the context's own configuration, then Resources from registerFromUrl in insertion
   * order, then each live dependency's filtered configuration.
   */
  private static Resources[] collectResources(RebelServletContext context) {
    List<Resources> cfgList = new ArrayList<Resources>();
    Resources webReosources = findWebResources(context);

    if (webReosources != null) cfgList.add(webReosources);

    synchronized (resourcesByContext) {
      Collection<Resources> list = resourcesByContext.get(context);
      if (list != null) cfgList.addAll(list);
    }

    List<WeakReference<RebelServletContext>> parentsContexts = null;
    synchronized (parentsByContext) {
      List<WeakReference<RebelServletContext>> tmp = parentsByContext.get(context);
      // The list is copied under the lock so findWebResources runs for each dependency without
      // holding parentsByContext.
      parentsContexts = tmp == null ? null : new ArrayList<WeakReference<RebelServletContext>>(tmp);
    }
    if (parentsContexts != null) {
      for (WeakReference<RebelServletContext> reference : parentsContexts) {
        RebelServletContext dependency = reference.get();
        if (dependency == null) continue;

        Resources resources = findWebResources(dependency);
        if (resources != null) {
          String classPathPrefix = (String) dependencyNameByContext.get(dependency);
          Resources filtered = resources.filter(classPathPrefix);
          cfgList.add(filtered);
        }
      }
    }
    return cfgList.toArray(new Resources[cfgList.size()]);
  }

  /**
   * Every configuration is registered with the remoting manager, even when it yields no
   * VirtualSource.
   */
  private static void attachSources(final Resources[] configs, final RebelServletContext context) {
    if (configs == null || configs.length == 0) return;
    boolean fallback = false;
    List<VirtualSource> sourcesList = new ArrayList<VirtualSource>();
    for (int i = 0; i < configs.length; i++) {
      final Resources ctxConf = configs[i];
      ResourceConfiguration configuration = ResourceConfiguration.forConfiguration(ctxConf);
      final VirtualSource set = configuration.getServletContextSource();
      if (set != null) {
        sourcesList.add(set);
      }
      fallback |= configuration.isFallbackAll();

      RemotingManagerHolder.get().registerServletContext(context, ctxConf);
    }
    // A ServletContextSource2 over the context itself is appended last only when some
    // configuration asks for fallback and at least one virtual source exists.
    if (fallback && !sourcesList.isEmpty()) {
      sourcesList.add(new ServletContextSource2(context));
    }

    if (!sourcesList.isEmpty()) {
      boolean realPath = hasRealPathSupport(context);
      ServletContextSource3 src = new ServletContextSource3(CompositeSource.create(sourcesList), realPath);
      sourcesByContext.put(context, src);
      if (log.isInfoEnabled()) {
        log.info("Servlet context '" + RebelUtils.identityToString(context) + "' attached to the source '" + src + "'.");
      }
    }
  }

  /**
   * Probes getRealPath with a path that should not exist; a non-null result counts as real path
   * support, and a thrown error counts as none.
   */
  private static boolean hasRealPathSupport(RebelServletContext context) {
    String res = null;
    NestingGuard.enter();
    try {
      res = context.getRealPath("/__nonexistent__");
    }
    catch (Throwable error) {
    }
    finally {
      NestingGuard.exit();
    }
    return res != null;
  }
}
