/*
 * Keeps, for each servlet context, a composite web source built from that context's config, any
 * extra configs registered for it, and the configs of live dependency contexts. addServletContext
 * collects these configs, turns each one into a virtual source and stores the combined
 * ServletResourceSource in contexts. The dependency and resource methods first update the side
 * maps (contextRefs, dependencyNames, dependencyPaths, extraSources) and then call refreshContext,
 * which drops the stored source and builds it again. Every per-context map is a synchronized
 * WeakHashMap, so an entry goes once its context key is no longer strongly reachable; steps that
 * read and then write a map lock that map.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Registry for servlet context-specific resources
 */
public class ServletContextRegistry {

  private static final Logger2 log = Logger2.getLogger("Core");

  /**
   * Built source per context; a missing entry means the context was never attached or had nothing
   * to attach.
   */
  private static final Map<RebelServletContext, ServletResourceSource> contexts = Collections.synchronizedMap(new WeakHashMap<RebelServletContext, ServletResourceSource>());
  /**
   * Dependency contexts are held through WeakReference, so the value lists do not keep dependency
   * contexts alive.
   */
  private static final Map<RebelServletContext, List<WeakReference<RebelServletContext>>> contextRefs = Collections.synchronizedMap(new WeakHashMap<RebelServletContext, List<WeakReference<RebelServletContext>>>());
  /**
   * Keyed by the dependency context, so a context added as a dependency under two names keeps only
   * the later name.
   */
  private static final Map<RebelServletContext, String> dependencyNames = Collections.synchronizedMap(new WeakHashMap<RebelServletContext, String>());
  /**
   * Path that was resolved into an extra source for a dependency, kept so that removeDependency
   * can resolve the same value again and remove it.
   */
  private static final Map<RebelServletContext, String> dependencyPaths = Collections.synchronizedMap(new WeakHashMap<RebelServletContext, String>());
  /**
   * Each value is an insertion-ordered set, so an equal config added twice is stored once and
   * keeps its first position.
   */
  private static final Map<RebelServletContext, Collection<RebelXmlResources>> extraSources = Collections.synchronizedMap(new WeakHashMap<RebelServletContext, Collection<RebelXmlResources>>());

  /** Web sources that live sources attach under a context path. */
  private static final Map<String, VirtualSource2> applications = Collections.synchronizedMap(new HashMap<String, VirtualSource2>());

  /**
   * Attaches a live application's web source under its context path, replacing any before.
   */
  public static void attachApplication(String contextPath, VirtualSource2 source) {
    applications.put(contextPath, source);
  }

  /**
   * Add servlet context to the registry and extract associated resources
   */
  public static void addServletContext(RebelServletContext servletContext) {
    // The timer is stopped in finally even when loading or attaching a config throws.
    StopWatch stopWatch = PerfTimer.start("ServletContext#add");
    try {
      logRegistration(servletContext);
      RebelXmlResources[] webResources = collectSources(servletContext);
      // With no configs nothing is put into contexts; refreshContext removes the old entry first,
      // so a refresh that finds nothing leaves the context unregistered.
      if (webResources.length > 0) {
        attachSources(webResources, servletContext);
      }
    } finally {
      stopWatch.stop();
    }
  }

  private static RebelXmlResources getServletContextSource(RebelServletContext servletContext) {
    // Null means the context has no config, which every caller treats as nothing to add.
    ParsedConfig config = RebelXmlLoader.loadServletConfig(servletContext);
    String filename = rebelConfigName();
    if (config == null) {
      if (log.isInfoEnabled()) {
        log.info("No '" + filename + "' found by Servlet Context '" + MiscUtil.identityToString(servletContext) + "'");
      }
      return null;
    } else {
      if (log.isInfoEnabled()) {
        log.info("Found the following '" + filename + "' by Servlet Context '" + MiscUtil.identityToString(servletContext) + "': " + config);
      }
      return config.getRebelConfig();
    }
  }

  /**
   * Add resources from another servlet context
   */
  public static void addDependency(RebelServletContext thisServletContext, RebelServletContext otherServletContext, String dependencyName) {
    RebelXmlResources source = getServletContextSource(otherServletContext);
    if (source == null) {
      return;
    }
    // A dependency counts only when its config, filtered to this dependency name, still has web
    // links.
    if (source.filterClassPath(dependencyName).getWebLinks() == null) {
      if (log.isInfoEnabled()) {
        log.info("No '" + rebelConfigName() + "' web resource found by Servlet Context '" + MiscUtil.identityToString(otherServletContext) + "' for dependency");
      }
      return;
    }
    if (log.isInfoEnabled()) {
      log.info("Registering additional resources for Servlet Context '" + MiscUtil.identityToString(thisServletContext) + "' from Servlet Context '" + MiscUtil.identityToString(otherServletContext) + "'");
    }
    // Getting or creating the list and adding to it happen under one lock, so two concurrent
    // registrations cannot each create a separate list.
    synchronized (contextRefs) {
      List<WeakReference<RebelServletContext>> list = contextRefs.get(thisServletContext);
      if (list == null) {
        list = new ArrayList<WeakReference<RebelServletContext>>();
        contextRefs.put(thisServletContext, list);
      }
      list.add(new WeakReference<RebelServletContext>(otherServletContext));
    }
    // Recorded before the refresh, because collectSources reads this name to filter the
    // dependency's config.
    dependencyNames.put(otherServletContext, dependencyName);
    refreshContext(thisServletContext);
  }
  /**
   * Resolves the name against base and returns it only when it exists; a malformed URL or a
   * missing resource gives null. A file URL that names a regular file is turned into a jar URL
   * ending in "!/", so the name resolves inside the archive.
   */
  private static Resource resolveResource(URL base, String resource) {
    if (base == null) {
      return null;
    }
    URL url = null;
    try {
      if (ResourceUtils.isFileURL(base)) {
        File rootDir = ResourceUtils.getFile(base);
        if (rootDir.isFile()) { // File URL pointing to file implies nested URL
          base = new URL("jar:" + ResourceUtil.makeURL(rootDir) + "!/");
        }
      }
      // Relative resolution appends the name only when base ends with "/": "file:/app/classes/"
      // with "rebel.xml" gives "file:/app/classes/rebel.xml", while "file:/app/classes" gives
      // "file:/app/rebel.xml".
      url = new URL(base, resource);
    } catch (MalformedURLException e) {
      return null;
    }
    if (!ClassPathUtil.urlResourceExists(url)) {
      return null;
    }
    return ResourceUtil.asResource(url);
  }

  /**
   * Same archive handling as resolveResource, but it only checks whether META-INF/resources/
   * exists under base. A null base cannot arrive from addAdditionalResources, because its
   * condition returns true on a null url first.
   */
  private static boolean hasMetaInfResources(URL base) {
    URL url = null;
    try {
      if (ResourceUtils.isFileURL(base)) {
        File rootDir = ResourceUtils.getFile(base);
        if (rootDir.isFile()) { // File URL pointing to file implies nested URL
          base = new URL("jar:" + ResourceUtil.makeURL(rootDir) + "!/");
        }
      }
      url = new URL(base, "META-INF/resources/");
    } catch (MalformedURLException e) {
      return false;
    }
    return ClassPathUtil.urlResourceExists(url);
  }

  /**
   * Add resources by path from another servlet context
   */
  public static void addDependencyPath(RebelServletContext thisServletContext, RebelServletContext otherServletContext, String dependencyPath) {
    RebelXmlResources source = getServletContextSource(otherServletContext);
    if (source == null) {
      return;
    }
    // removeDependency later resolves this path again and removes the result from the set, so it
    // depends on equal inputs giving equal results.
    RebelXmlResources resources = source.resolveWebFile(dependencyPath);
    addExtraSource(thisServletContext, resources);
    dependencyPaths.put(otherServletContext, dependencyPath);
    refreshContext(thisServletContext);
  }

  public static void addAdditionalResources(RebelServletContext thisServletContext, URL url, boolean refresh) {
    log.info("Registering additional resources for Servlet Context '{}' from '{}'", MiscUtil.identityToString(thisServletContext), url);
    RebelXmlResources resources = null;
    // The config file name is resolved inside the url; a null url gives null, which then sends the
    // method into the branch that adds an empty config.
    Resource rebelXml = resolveResource(url, rebelConfigName());
    boolean sourceAdded = false;
    if (rebelXml != null) {
      ParsedConfig config = RebelXmlLoader.loadResourceConfig(rebelXml);
      if (config != null) {
        if (log.isInfoEnabled()) {
          log.info("Found the following additional resources from '" + rebelConfigName() + "' by Servlet Context '" + MiscUtil.identityToString(thisServletContext) + "': " + config);
        }
        resources = config.getRebelConfig();
      }
    } else if (url != null && "file".equals(url.getProtocol())) {
      File file = ResourceUtil.getFileFromURL(url);
      File meta = new File(file, "META-INF");
      if (new File(meta, "resources").exists()) {
        DirectorySource directorySource = new DirectorySource(file.getAbsolutePath(), null, null);
        ArrayConfig arrayConfig = new ArrayConfig(new ResourceLink[] {new ResourceLink("/META-INF/resources", new AbstractFileSet[] {directorySource}, true)}, true);
        sourceAdded |= addExtraSource(thisServletContext, arrayConfig);
      }
    }
    // Goes on when the url is null, a config was parsed, a directory source was just added, or the
    // url has META-INF/resources; otherwise it only logs.
    if (url == null || resources != null || sourceAdded || hasMetaInfResources(url)) {
      if (resources != null) {
        sourceAdded |= addExtraSource(thisServletContext, resources);
        AbstractFileSet[] fileSets = resources.getClassPath();
        if (fileSets != null) {
          // The config's classpath file sets are also exposed under /META-INF/resources, in
          // addition to the config itself.
          ArrayConfig arrayConfig = new ArrayConfig(new ResourceLink[] {new ResourceLink("/META-INF/resources", fileSets, true)}, true);
          sourceAdded |= addExtraSource(thisServletContext, arrayConfig);
        }
      } else {
        // With no parsed config, an ArrayConfig with no links is added instead.
        sourceAdded |= addExtraSource(thisServletContext, new ArrayConfig(null, true));
      }
      // With refresh false, or when every add found an equal source already present, the extra
      // sources are stored but the attached source is not rebuilt.
      if (refresh && sourceAdded) {
        refreshContext(thisServletContext);
      }
    } else {
      log.info("No additional resources found for Servlet Context '{}' from '{}'", MiscUtil.identityToString(thisServletContext), url);
    }
  }

  public static void addResourceDirectory(RebelServletContext thisServletContext, File dir) {
    // A null or missing directory is ignored without logging.
    if (dir != null && dir.exists()) {
      DirectorySource directorySource = new DirectorySource(dir.getAbsolutePath(), null, null);
      // Unlike addAdditionalResources, the directory is mapped at the web root "/".
      ArrayConfig arrayConfig = new ArrayConfig(new ResourceLink[] {new ResourceLink("/", new AbstractFileSet[] {directorySource})}, true);
      if (addExtraSource(thisServletContext, arrayConfig)) {
        refreshContext(thisServletContext);
      }
    }
  }

  private static String rebelConfigName() {
    // The config file name depends on whether the remoting plugin is enabled.
    return RemotingUtils.isPluginEnabled() ? "rebel-remote.xml" : "rebel.xml";
  }

  /** Add extra sources for context
   * @return <code>true</code> if source was added */
  private static boolean addExtraSource(RebelServletContext context, RebelXmlResources rebelXml) {
    synchronized (extraSources) {
      Collection<RebelXmlResources> xmls = extraSources.get(context);
      if (xmls == null) {
        xmls = new LinkedHashSet<RebelXmlResources>();
        extraSources.put(context, xmls);
      }
      // Set.add returns false for an equal entry already present, and callers use that to skip a
      // refresh.
      return xmls.add(rebelXml);
    }
  }

  /**
   * Remove dependency
   */
  public static void removeDependency(RebelServletContext thisServletContext, RebelServletContext otherServletContext) {
    boolean removed = false;
    synchronized (extraSources) {
      // Removing the path entry first means only a dependency added by path is looked up again and
      // taken out of this context's extra sources.
      String dependencyPath = dependencyPaths.remove(otherServletContext);
      if (dependencyPath != null) {
        RebelXmlResources rebelXml = getServletContextSource(otherServletContext);
        Collection<RebelXmlResources> xmls = extraSources.get(thisServletContext);
        removed = rebelXml != null && xmls.remove(rebelXml.resolveWebFile(dependencyPath));
      }
    }
    synchronized (contextRefs) {
      List<WeakReference<RebelServletContext>> list = contextRefs.get(thisServletContext);
      if (list != null) {
        for (Iterator<WeakReference<RebelServletContext>> i = list.iterator(); i.hasNext();) {
          WeakReference<RebelServletContext> ref = i.next();
          // References whose context has been collected are pruned as well, and pruning alone
          // counts as a removal and causes a refresh.
          if (ref.get() == null || otherServletContext.equals(ref.get())) {
            i.remove();
            removed = true;
          }
        }
      }
    }
    if (removed) {
      refreshContext(thisServletContext);
    }
  }

  private static void refreshContext(RebelServletContext servletContext) {
    if (log.isInfoEnabled()) {
      log.info("Refreshing Servlet Context '" + MiscUtil.identityToString(servletContext) + "'");
    }
    // Removing before re-adding keeps a stale source from surviving when the context no longer has
    // any configs.
    contexts.remove(servletContext);
    addServletContext(servletContext);
  }

  private static void logRegistration(RebelServletContext servletContext) {
    if (log.isInfoEnabled()) {
      String realPath = null;
      // NestingGuard.exit is in finally, so the guard is released even when getRealPath throws.
      NestingGuard.enter();
      try {
        // Container failures are ignored, and the log then shows null for the path or the string
        // form.
        realPath = servletContext.getRealPath("/");
      } catch (Throwable e) {
        // ignore
      } finally {
        NestingGuard.exit();
      }
      String strRepr = null;
      try {
        strRepr = servletContext.toString();
      } catch (Throwable e) {
        // ignore
      }
      log.info("Registering Servlet Context '" + MiscUtil.identityToString(servletContext) + "' [" + realPath + "] (" + strRepr + ")");
    }
  }

  /**
   * Remove the servlet context form the registry.
   */
  public static void unregisterContext(RebelServletContext servletContext) {
    if (log.isInfoEnabled()) {
      log.info("Unregistering Servlet Context '" + MiscUtil.identityToString(servletContext) + "'");
    }
    contexts.remove(servletContext);
    RemotingRegistry.getInstance().registerServletContext(servletContext);
  }

  /**
   * Get the main root associated with a servlet context.
   */
  public static ServletResourceSource getAttachedSource(RebelServletContext servletContext) {
    // Null when nothing is attached for the context.
    return contexts.get(servletContext);
  }

  /**
   * Check if servlet context has been registered.
   */
  public static boolean isRegistered(RebelServletContext servletContext) {
    return contexts.containsKey(servletContext);
  }

  /**
   * Collect the sources of the servlet context, its extra sources and those of its resolved dependencies
   */
  private static RebelXmlResources[] collectSources(RebelServletContext servletContext) {
    // Order is the context's own config, then its extra sources in insertion order, then
    // dependencies in registration order; attachSources keeps this order.
    List<RebelXmlResources> sources = new ArrayList<RebelXmlResources>();
    RebelXmlResources mainSource = getServletContextSource(servletContext);
    if (mainSource != null) {
      sources.add(mainSource);
    }
    synchronized (extraSources) {
      Collection<RebelXmlResources> extra = extraSources.get(servletContext);
      if (extra != null) {
        sources.addAll(extra);
      }
    }
    List<WeakReference<RebelServletContext>> refs = null;
    synchronized (contextRefs) {
      List<WeakReference<RebelServletContext>> list = contextRefs.get(servletContext);
      // The list is copied under the lock, so config loading for each dependency runs without
      // holding contextRefs.
      refs = list == null ? null : new ArrayList<WeakReference<RebelServletContext>>(list);
    }
    if (refs != null) {
      for (Iterator<WeakReference<RebelServletContext>> k = refs.iterator(); k.hasNext();) {
        WeakReference<RebelServletContext> ref = k.next();
        RebelServletContext context = ref.get();
        // Dependency contexts already collected are skipped.
        if (context == null) {
          continue;
        }
        RebelXmlResources xml = getServletContextSource(context);
        if (xml != null) {
          String dependencyName = dependencyNames.get(context);
          // Each dependency adds only the classpath part of its config that matches the name it
          // was added under.
          sources.add(xml.filterClassPath(dependencyName));
        }
      }
    }
    RebelXmlResources[] toAttach = sources.toArray(new RebelXmlResources[sources.size()]);
    return toAttach;
  }

  /**
   * Attach sources to servlet context.
   */
  private static void attachSources(RebelXmlResources[] sources, RebelServletContext servletContext) {
    if (sources == null || sources.length == 0) {
      return;
    }
    boolean servletFallback = false;
    List<VirtualSource2> virtualSources = new ArrayList<VirtualSource2>();
    for (int i = 0; i < sources.length; i++) {
      RebelXmlResources source = sources[i];
      SourceConfiguration sourceConfig = SourceConfiguration.forConfig(source);
      VirtualSource2 servletContextSource = sourceConfig.getServletContextSource();
      if (servletContextSource != null) {
        virtualSources.add(servletContextSource);
      }
      // Fallback is enabled if any one config asks for it.
      servletFallback |= sourceConfig.isServletFallback();
      // Every config is registered with RemotingRegistry, even one that yields no virtual source.
      RemotingRegistry.getInstance().registerServletContextForApp(servletContext, source);
    }
    RebelSourcePermissions.add(virtualSources);
    ServletContextSource2 servletRoot = null;
    // The container's own context source is appended after the configured sources, and only when
    // fallback is on and at least one configured source exists.
    if (servletFallback && !virtualSources.isEmpty()) {
      servletRoot = new ServletContextSource2(servletContext);
      virtualSources.add(servletRoot);
    }
    // With no virtual sources the context is not put into contexts, so isRegistered stays false.
    if (!virtualSources.isEmpty()) {
      boolean webAppRoot = hasRealRoot(servletContext);
      ServletResourceSource servletResourceSource = new ServletResourceSource(CompositeSource2.of(virtualSources), servletRoot, webAppRoot);
      contexts.put(servletContext, servletResourceSource);
      if (log.isInfoEnabled()) {
        log.info("Servlet context '" + MiscUtil.identityToString(servletContext) + "' attached to the source '" + servletResourceSource + "'.");
      }
    }
  }

  private static boolean hasRealRoot(RebelServletContext servletContext) {
    String rootDirectory = null;
    NestingGuard.enter();
    try {
      // The servlet API returns null from getRealPath when it cannot map the path to a directory,
      // so any non-null answer for this made-up path shows that a real root exists.
      rootDirectory = servletContext.getRealPath("/__nonexistent__");
    } catch (Throwable e) {
      //ignore
    } finally {
      NestingGuard.exit();
    }
    return rootDirectory != null;
  }

}
