/*
 * Keeps the registry of remoting apps, keyed by remoting id, plus a set of developer guids. Class
 * loader and servlet context events are routed through forEachApp, which snapshots the apps and
 * runs one visitor per event on each. Visitors may call removeApp, which changes the map while the
 * loop walks the snapshot. invalidateOnKeyChange drops and destroys an app whose public key
 * differs from a newly read config.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.remoting.RemotingApp;
import org.zeroturnaround.javarebel.remoting.RemotingManager;

public class RemotingManagerImpl implements RemotingManager {

  static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

  /**
   * Null or blank guids are never added.
   */
  private final HashSet<String> developerGuids = new HashSet<String>();

  private Map<String, RemotingAppImpl> remotingApps = new HashMap<String, RemotingAppImpl>();

  public RemotingApp find(String id) {
    log.log("Searching RemotingApp by id: " + id);
    return remotingApps.get(id);
  }

  /**
   * Linear scan: the first app whose hash equals the argument wins, and a null hash matches
   * nothing.
   */
  public synchronized RemotingApp findByHash(String hash) {
    if (hash == null) {
      return null;
    }
    log.log("Searching RemotingApp by hash: " + hash);
    for (RemotingApp app : remotingApps.values()) {
      if (hash.equals(app.getRemotingHash())) {
        return app;
      }
    }
    return null;
  }

  public synchronized void register(RemotingAppImpl app) {
    // Duplicate ids are rejected rather than replacing the existing app, so callers look up with
    // find before registering.
    if (remotingApps.containsKey(app.getRemotingId())) {
      throw new IllegalArgumentException("Remoting with that ID is already registered");
    }
    log.log("Registering RemotingApp: " + app.getRemotingId());
    remotingApps.put(app.getRemotingId(), app);
  }

  public File getCacheRootDirectory() {
    return RemotingHelper.getCacheDir();
  }

  /**
   * The whole walk holds the manager lock, and copying to an array lets visitors remove apps from
   * remotingApps without breaking the iteration.
   */
  private synchronized void forEachApp(RemotingAppVisitor visitor) {
    Collection<RemotingAppImpl> values = remotingApps.values();
    RemotingAppImpl[] clone = new RemotingAppImpl[values.size()];
    values.toArray(clone);
    
    for (int i = 0; i < clone.length; i++) {
      visitor.visit(clone[i]);
    }
  }

  public void registerServletContext(RebelServletContext servletContext, Resources resources) {
    forEachApp(new ServletContextBinder(this, resources, servletContext));
  }
  
  public void updateServletContext(RebelServletContext servletContext) {
    forEachApp(new ServletContextUpdater(this, servletContext));
  }
  
  public void registerClassLoader(String appKey, Resources resources) {
    forEachApp(new ClassLoaderRegistrar(this, resources, appKey));
  }
  
  public void unregisterClassLoader(String appKey) {
    forEachApp(new ClassLoaderUnregistrar(this, appKey));
  }

  /**
   * Key arrays are compared by content: a key present on only one side counts as changed, while
   * two null keys count as equal.
   */
  public void invalidateOnKeyChange(RemoteConfig config) {
    RemotingAppImpl app = remotingApps.get(config.getId());
    // If deployment exists with the same id but with different key settings
    if (app != null && !Arrays.equals(config.getPublicKey(), app.getPublicKey())) {
      // Remove the cached data.
      log.log("detected change in encryption settings.. invalidating " +
          MiscUtil.identityToString(app));
      // Unmapping before destroy means find stops returning the app.
      remotingApps.remove(config.getId());
      app.destroy();
    }
  }

  public synchronized void registerDeveloperGuid(String guid) {
    log.debug("registering guid {}", guid);
    if (guid != null && guid.trim().length() > 0) {
      developerGuids.add(guid);
    }
  }

  /**
   * Returns the field itself, so callers see guids registered later.
   */
  public Set<String> getDeveloperGuids() {
    log.debug("get guids. size={}", developerGuids.size());
    log.debug(developerGuids.toString());
    return developerGuids;
  }
  
  /**
   * Key set view of the registry that reflects later register and remove calls.
   */
  public Set<String> getRemotingIds() {
    log.debug("get RemotingIds. size={}", remotingApps.size());
    return remotingApps.keySet();
  }

  /**
   * Removes and destroys the app unless remoting apps are configured to be preserved.
   */
  final void removeApp(RemotingAppImpl app) {
    if (PluginConfig.isPreserveRemotingApps()) {
      log.log("Deleting of remotingApp '" + app.getRemotingId() + "' prevented");
    } else {
      log.log("preserveRemotingApps=false -> remove app");
      // Unmapping comes before destroy, so lookups stop returning the app first.
      remotingApps.remove(app.getRemotingId());
      app.destroy();
    }
    
  }

}
