/*
 * Keeps registered remoting apps in a map keyed by remoting id and applies visitors to them for
 * class-loader and servlet-context registration. Registrar visitors add a pending entry to apps
 * whose configuration matches, and unregistrar visitors remove it and, once an app has nothing
 * pending, call back into removeIfNotPreserved. Apps are removed and destroyed either by id or
 * through that callback, which by default keeps them.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.remoting.RemotingApp;
import org.zeroturnaround.javarebel.remoting.RemotingManager;

/**
 * Simple implementation of the Manager interface.
 */
public class RemotingManagerImpl implements RemotingManager {
  private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");


  /**
   * Only RemotingAppImpl instances go in, since forEachApp copies the values into a
   * RemotingAppImpl array.
   */
  private Map apps = new HashMap();

  public RemotingManagerImpl() {
  }

  public RemotingApp find(String id) {
    log.log("Searching RemotingApp by id: " + id);
    return (RemotingApp) apps.get(id);
  }

  /**
   * Linear scan returning the first app whose remoting hash equals the given one; a null hash
   * short-circuits to null.
   */
  public synchronized RemotingApp findByHash(String hash) {
    if (hash == null) return null;

    log.log("Searching RemotingApp by hash: " + hash);
    for (Iterator it = apps.values().iterator(); it.hasNext(); ) {
      RemotingApp app = (RemotingApp) it.next();
      if (hash.equals(app.getRemotingHash())) {
        return app;
      }
    }
    return null;
  }

  /**
   * Registers an app; a second app with an already-registered id is rejected with
   * IllegalArgumentException rather than replacing the first.
   */
  public synchronized void visit(RemotingAppImpl app) {
    String id = app.getRemotingId();
    if (apps.containsKey(id)) throw new IllegalArgumentException("Remoting with that ID is already registered");
    log.log("Registering RemotingApp: " + app.getRemotingId());
    apps.put(id, app);
  }

  public File getCacheRootDirectory() {
    return RemotingCacheUtil.getCacheDir();
  }


  /**
   * Runs under the manager lock for the whole pass; the lock is re-entrant, so visitors can call
   * back into removal on the same thread.
   */
  private synchronized void forEachApp(RemotingAppVisitor visitor) {
    Collection appsValues = apps.values();
    // Copying into an array first lets visitors remove apps from the map while iteration continues
    // over the snapshot.
    RemotingAppImpl[] appBefore = new RemotingAppImpl[appsValues.size()];
    appsValues.toArray(appBefore);
    for (int i = 0; i < appBefore.length; i++) {
      visitor.visit(appBefore[i]);
    }
  }

  public void registerServletContext(final RebelServletContext context, final RebelConfigData source) {
    forEachApp(new ServletContextRegistrar(this, source, context));
  }

  public void unregisterServletContext(final RebelServletContext context) {
    forEachApp(new ServletContextUnregistrar(this, context));
  }

  public void registerClassLoader(final String classLoaderId, final RebelConfigData source) {
    forEachApp(new ClassLoaderRegistrar(this, source, classLoaderId));
  }

  public void unregisterClassLoader(final String classLoaderId) {
    forEachApp(new ClassLoaderUnregistrar(this, classLoaderId));
  }

  /**
   * Removes and destroys the app; an unknown id is a logged no-op.
   */
  public synchronized void removeById(String remotingId) {
    log.log("removeRemotingAppById " + remotingId);
    RemotingAppImpl app = (RemotingAppImpl) this.apps.remove(remotingId);

    if (app != null) {
      app.destroy();
    }
  }

  private void removeIfNotPreserved(RemotingAppImpl app) {
    // The property defaults to true, so unless it is set to false emptied apps stay registered and
    // only a log line is written.
    if (ConfigValues.getBooleanProperty("rebel.remoting.preserveRemotingApps", true)) {
      log.log("Deleting of remotingApp '" + app.getRemotingId() + "' prevented");
      return;
    }
    log.log("preserveRemotingApps=false -> remove app");
    this.apps.remove(app.getRemotingId());
    app.destroy();
  }

  static Logger getLogger() {
    return log;
  }

  /**
   * Static bridge the unregistrar visitors use to reach the private removal path on a given
   * manager.
   */
  static void removeApp(RemotingManagerImpl manager, RemotingAppImpl app) {
    manager.removeIfNotPreserved(app);
  }
}
