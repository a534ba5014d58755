/*
 * Keeps a ResourceResolver per servlet context, built from the context's own rebel.xml plus
 * configs added by URL and the rebel.xml of dependent contexts. register gathers those configs,
 * maps each through the ConfigurationSources cache, and stores a resolver when at least one
 * servlet context source exists. Each change to the extra configs or dependencies drops the stored
 * resolver and re-runs register, so the resolver reflects the current set. All three maps hold
 * contexts as weak keys behind synchronized wrappers, and compound updates lock the map itself.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LoggerFactory;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * Tracks servlet contexts and the resource sources attached to them from <i>rebel.xml</i>.
 * 
 */
public class ServletContextRegistry2 {

  /**
   * Context to its current ResourceResolver; a missing key means no resolver is attached, which
   * isRegistered reports.
   */
  private static final Map servletContextHandlers = Collections.synchronizedMap(new WeakHashMap());
  /**
   * Context to a list of weak references to the contexts whose rebel.xml it also uses.
   */
  private static final Map additionalRegistrations = Collections.synchronizedMap(new WeakHashMap());
  /**
   * Context to the configs added through registerUrl, in insertion order.
   */
  private static final Map additionalConfigs = Collections.synchronizedMap(new WeakHashMap());

  /**
   * When no config is found nothing is stored, so after refreshContext removed the old resolver
   * the context ends up with none.
   */
  public static void register(RebelServletContext servletContext) {
    logRegistration(servletContext);

    ResourceConfig[] configs = collectConfigs(servletContext);
    if (configs.length > 0) {
      attachSources(configs, servletContext);
    }
  }

  private static ResourceConfig findConfig(RebelServletContext servletContext) {
    ConfigFile confFile = RebelXmlLoader.loadFromServletContext(servletContext);
    if (confFile == null) {
      if (LoggerFactory.getInstance().isEnabled()) {
        LoggerFactory.getInstance().log("No 'rebel.xml' found by Servlet Context '" + RebelPaths.identityToString(servletContext) + "'");
      }
      return null;
    }
    if (LoggerFactory.getInstance().isEnabled()) {
      String tmp = "Found the following 'rebel.xml' by Servlet Context '" + RebelPaths.identityToString(servletContext) + "': "
          + confFile;
      LoggerFactory.getInstance().log(tmp);
    }
    return confFile.getConfig();
  }

  /**
   * Nothing is recorded when the dependency has no rebel.xml or declares no web links, so no
   * refresh happens either.
   */
  public static void registerDependency(RebelServletContext ctx, RebelServletContext registering) {
    ResourceConfig config = findConfig(registering);
    if (config == null) {
      return;
    }

    WebLink[] webs = config.getWeb();
    if (webs == null) {
      if (LoggerFactory.getInstance().isEnabled()) {
        String txt = "No 'rebel.xml' web resource found by Servlet Context '" + RebelPaths.identityToString(registering)
            + "' for dependency";
        LoggerFactory.getInstance().log(txt);
      }
      return;
    }

    if (LoggerFactory.getInstance().isEnabled()) {
      String tmp = "Registering additional resources for Servlet Context '" + RebelPaths.identityToString(ctx) + "'"
          + " from Servlet Context '" + RebelPaths.identityToString(registering) + "'";
      LoggerFactory.getInstance().log(tmp);
    }

    // Locks the map because the get-then-put must be atomic; the synchronized wrapper only guards
    // single calls.
    synchronized (additionalRegistrations) {
      List existing = (List) additionalRegistrations.get(ctx);
      if (existing == null) {
        existing = new ArrayList();
        additionalRegistrations.put(ctx, existing);
      }
      // A weak reference lets the dependent context be collected; cleared ones are skipped when
      // configs are collected and pruned by unregisterDependency.
      existing.add(new WeakReference(registering));
    }
    refreshContext(ctx);
  }

  /**
   * Resolves rebel.xml against the URL by standard relative resolution: file:/app/lib/ gives
   * file:/app/lib/rebel.xml, while file:/app/lib without the slash gives file:/app/rebel.xml.
   * Returns null when the URL cannot be built or nothing exists there.
   */
  private static Resource findRebelXml(URL externalUrl) {
    URL config;
    try {
      config = new URL(externalUrl, "rebel.xml");
    } catch (MalformedURLException e) {
      return null;
    }

    if (!RebelPaths.urlResourceExists(config)) {
      return null;
    }

    return ResourceUtil.asResource(config);
  }

  public static void registerUrl(RebelServletContext ctx, URL url) {
    if (LoggerFactory.getInstance().isEnabled()) {
      String tmp = "Registering additional resources for Servlet Context '" + RebelPaths.identityToString(ctx) + "'" + " from '"
          + url + "'";
      LoggerFactory.getInstance().log(tmp);
    }
    
    ResourceConfig conf = null;

    Resource mani = findRebelXml(url);
    if (mani != null) {
      ConfigFile parsed = RebelXmlLoader.loadFromResource(mani);
      if (parsed != null) {
        if (LoggerFactory.getInstance().isEnabled()) {
          String tmp = "Found the following additional resources from 'rebel.xml' by Servlet Context '" + RebelPaths.identityToString(ctx)
              + "': " + parsed;
          LoggerFactory.getInstance().log(tmp);
        }
        conf = parsed.getConfig();
      }
    }
    
    // A URL without a usable rebel.xml still adds a config built from nulls, so each registerUrl
    // call adds one entry to the context's list.
    if(conf == null) {
      conf = new ResourceConfig(null, null, null, null);
    }
    
    addConfig(ctx, conf);
    refreshContext(ctx);
  }

  private static void addConfig(RebelServletContext ctx, ResourceConfig conf) {
    synchronized (additionalConfigs) {
      List existing = (List) additionalConfigs.get(ctx);
      if (existing == null) {
        existing = new LinkedList();
        additionalConfigs.put(ctx, existing);
      }
      existing.add(conf);
    }
  }

  /**
   * Also drops references whose context was collected, and refreshes only when at least one entry
   * was removed.
   */
  public static void unregisterDependency(RebelServletContext servletContext, RebelServletContext unregister) {
    boolean modified = false;
    synchronized (additionalRegistrations) {
      List existing = (List) additionalRegistrations.get(servletContext);
      if (existing != null) {
        for (Iterator it = existing.iterator(); it.hasNext();) {
          WeakReference ref = (WeakReference) it.next();
          if (ref.get() == null || unregister.equals(ref.get())) {
            it.remove();
            modified = true;
          }
        }
      }
    }
    if (modified) {
      refreshContext(servletContext);
    }
  }

  /**
   * Removing first means register starts over and leaves no stale resolver if the configs now
   * yield no sources.
   */
  private static void refreshContext(RebelServletContext servletContext) {
    if (LoggerFactory.getInstance().isEnabled()) {
      String tmp = "Refreshing Servlet Context '" + RebelPaths.identityToString(servletContext) + "'";
      LoggerFactory.getInstance().log(tmp);
    }

    servletContextHandlers.remove(servletContext);
    register(servletContext);
  }

  /**
   * Runs only when logging is on; failures from getRealPath or toString are swallowed so logging
   * cannot stop registration, and getRealPath runs inside a resource scope.
   */
  private static void logRegistration(RebelServletContext servletContext) {
    if (LoggerFactory.getInstance().isEnabled()) {
      String real = null;
      try {
        ScopeTracker.enterResource();
        real = servletContext.getRealPath("/");
      } catch (Throwable thr) {
      } finally {
        ScopeTracker.exitResource();
      }
      String name = null;
      try {
        name = servletContext.toString();
      } catch (Throwable thr) {
      }
      LoggerFactory.getInstance().log("Registering Servlet Context '" + RebelPaths.identityToString(servletContext) + "' [" + real + "] (" + name + ")");
    }
  }

  /**
   * Only the resolver is removed; added configs and dependency links stay in their maps while the
   * context key is still reachable.
   */
  public static void unregister(RebelServletContext servletContext) {
    if (LoggerFactory.getInstance().isEnabled()) {
      String tmp = "Unregistering Servlet Context '" + RebelPaths.identityToString(servletContext) + "'";
      LoggerFactory.getInstance().log(tmp);
    }
    servletContextHandlers.remove(servletContext);
  }

  public static ResourceResolver getHandler(RebelServletContext servletContext) {
    return (ResourceResolver) servletContextHandlers.get(servletContext);
  }

  public static boolean isRegistered(RebelServletContext servletContext) {
    return servletContextHandlers.containsKey(servletContext);
  }

  /**
   * Order is the context's own config, then URL-added configs, then each live dependency's config.
   * The dependency list is copied under the lock so findConfig, which loads rebel.xml, runs
   * without holding it.
   */
  private static ResourceConfig[] collectConfigs(RebelServletContext servletContext) {
    List configs = new ArrayList();

    ResourceConfig primary = findConfig(servletContext);
    if (primary != null) {
      configs.add(primary);
    }

    synchronized (additionalConfigs) {
      List additional = (List) additionalConfigs.get(servletContext);
      if (additional != null) {
        configs.addAll(additional);
      }
    }

    List refs = null;
    synchronized (additionalRegistrations) {
      List inner = (List) additionalRegistrations.get(servletContext);
      refs = inner == null ? null : new ArrayList(inner);
    }
    if (refs != null) {
      for (Iterator it = refs.iterator(); it.hasNext();) {
        WeakReference ref = (WeakReference) it.next();
        RebelServletContext registered = (RebelServletContext) ref.get();
        if (registered == null) {
          continue;
        }
        ResourceConfig conf = findConfig(registered);
        if (conf != null) {
          configs.add(conf);
        }
      }
    }

    return (ResourceConfig[]) configs.toArray(new ResourceConfig[configs.size()]);
  }

  /**
   * fallback is true if any config had no war source: for one config with a war and another with
   * only web links it is true, and a ServletContextFallback for this context is appended after all
   * other sources.
   */
  private static void attachSources(ResourceConfig[] configs, RebelServletContext servletContext) {
    if (configs == null || configs.length == 0) {
      return;
    }

    ResourceResolver srh = null;
    boolean fallback = false;

    List servletContextSources = new ArrayList();
    for (int i = 0; i < configs.length; i++) {
      ConfigurationSources src = ConfigurationSources.forConfig(configs[i]);

      ServletContextResourceSource scSrc = src.getServletContextSource();
      if (scSrc != null) {
        servletContextSources.add(scSrc);
      }
      fallback |= src.isFallback();
    }

    // The fallback is added only next to real sources, so a context with no servlet context
    // sources gets no resolver at all.
    if (fallback && !servletContextSources.isEmpty()) {
      servletContextSources.add(new ServletContextFallback(servletContext));
    }

    if (!servletContextSources.isEmpty()) {
      srh = new ResourceResolver(CompositeSourceFactory.create(servletContextSources));
      servletContextHandlers.put(servletContext, srh);

      if (LoggerFactory.getInstance().isEnabled()) {
        String tmp = "Servlet context '" + RebelPaths.identityToString(servletContext) + "' attached to the source '" + srh + "'.";
        LoggerFactory.getInstance().log(tmp);
      }
    }
  }
}
