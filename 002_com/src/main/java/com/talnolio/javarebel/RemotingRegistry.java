/*
 * Process-wide registry of remoting apps keyed by id, with weakly held listeners told about new
 * apps. Servlet contexts and class loaders are attached to or detached from apps by visitor
 * objects, each run over a snapshot of the apps while the registry lock is held; a detaching
 * visitor may call removeApp, which honours the preserve setting before deleting and destroying
 * the app. Guids are collected separately and handed out as the live set.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.remoting.RemotingAppListener;

public class RemotingRegistry {

  static final Logger log = LoggerFactory.getLogger("Remoting");

  /**
   * Guarded by the registry lock when written through addGuid; getGuids reads it without that
   * lock.
   */
  private final HashSet<String> guids = new HashSet<String>();

  /**
   * Listeners are held weakly, so one that is no longer referenced elsewhere is skipped at
   * notification time instead of kept alive.
   */
  private final List<WeakReference<RemotingAppListener>> listeners = WeakUtil.createWeakReferenceList(new CopyOnWriteArrayList<WeakReference<RemotingAppListener>>());
  /**
   * The synchronized map makes single get, put and remove calls atomic; iteration uses array
   * snapshots instead.
   */
  private Map<String, RemotingApp> appsById = Collections.synchronizedMap(new HashMap<String, RemotingApp>());
  private static final RemotingRegistry INSTANCE = new RemotingRegistry();

  protected RemotingRegistry() {
  }

  public static RemotingRegistry getInstance() {
    return INSTANCE;
  }

  public RemotingApp findById(String id) {
    log.info("Searching RemotingApp by id: {}", id);
    return appsById.get(id);
  }

  /**
   * Hashes are compared in lower case, so "ABC" and "abc" find the same app; the first app found
   * whose hash matches is returned.
   */
  public RemotingApp findByHash(String appHash) {
    if(appHash == null)
      return null;
    appHash = appHash.toLowerCase();
    log.info("Searching RemotingApp by hash: {}", appHash);
    for(RemotingApp app: appsById.values().toArray(new RemotingApp[0])) {
      if(appHash.equals(app.getAppHash()))
        return app;
    }
    return null;
  }

  public void register(RemotingApp app) {
    // putIfAbsent is a single atomic step, so of two apps with the same id exactly one registers,
    // and the loser throws before any listener is notified.
    if(appsById.putIfAbsent(app.getId(), app) != null)
      throw new IllegalArgumentException("Remoting with that ID is already registered");
    log.info("Registering RemotingApp: {}", app.getId());
    notifyAdded(app);
  }

  public File getCacheDir() {
    return RemotingHelper.getCacheDir();
  }

  /**
   * Holding the registry lock keeps two visitor passes from interleaving; the array snapshot lets
   * a visitor remove apps from the map mid-loop.
   */
  private synchronized void forEachApp(RemotingAppVisitor2 r) {
    // iterate over a snapshot so that visitors may remove apps
    for(RemotingApp app: appsById.values().toArray(new RemotingApp[0])) {
      r.visit(app);
    }
  }

  public void registerServletContextForApp(RebelServletContext webCtx, RebelXmlResources appKey) {
    forEachApp(new ServletContextRegistrar(this, appKey, webCtx));
  }

  public void registerServletContext(RebelServletContext webCtx) {
    forEachApp(new AppContextBinder(this, webCtx));
  }

  public void addClassLoaderToApp(ClassLoader cl, RebelXmlResources appKey) {
    forEachApp(new ClassLoaderRegistrar2(this, appKey, cl));
  }

  public void removeClassLoader(ClassLoader cl) {
    forEachApp(new ClassLoaderUnregistrar2(this, cl));
  }

  public synchronized void addGuid(String guid) {
    log.info("registering guid {}", guid);
    // Null and blank guids are dropped, though the attempt is still logged above.
    if(guid == null || guid.trim().length() <= 0)
      return;
    guids.add(guid);
  }

  public Set<String> getGuids() {
    log.debug("get guids. size={}", guids.size());
    log.debug(guids.toString());
    // Returns the internal set itself, so callers see later additions.
    return guids;
  }

  public Collection<String> getRemotingIds() {
    log.debug("get RemotingIds. size={}", appsById.size());
    // The array copy makes the result a fixed snapshot that later registrations do not change.
    return Arrays.asList(appsById.keySet().toArray(new String[0]));
  }

  public void addListener(RemotingAppListener listener) {
    // Existing ids are replayed to the new listener before it is subscribed, so it learns about
    // apps registered earlier.
    getRemotingIds().forEach(listener::remotingAppAdded);
    listeners.add(new WeakReference<RemotingAppListener>(listener));
  }

  void removeApp(RemotingApp app) {
    // With the preserve setting on, the app stays registered and is not destroyed, so it keeps
    // answering findById.
    if(PluginConfig.isPreserveRemotingApps()) {
      log.info("Deleting of remotingApp '{}' prevented", app.getId());
      return;
    }
    log.info("preserveRemotingApps=false -> remove app");
    // Removed from the map before destroy runs, so lookups stop finding an app that is being torn
    // down.
    appsById.remove(app.getId());
    app.destroy();
  }

  private void notifyAdded(RemotingApp app) {
    for(WeakReference<RemotingAppListener> wr: listeners) {
      RemotingAppListener r = wr.get();
      if(r != null) {
        r.remotingAppAdded(app.getId());
      }
    }
  }

  @SuppressWarnings("unused")
  private void notifyRemoved(RemotingApp app) {
    for(WeakReference<RemotingAppListener> wr: listeners) {
      RemotingAppListener r = wr.get();
      if(r != null) {
        r.remotingAppRemoved(app.getId());
      }
    }
  }
}
