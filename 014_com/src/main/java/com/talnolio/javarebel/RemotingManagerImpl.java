/*
 * Keeps the registry of remoting apps keyed by remoting id and implements the manager API on it.
 * Registration rejects duplicate ids, and lookups go by id or by hash. Servlet-context and
 * class-loader registration and unregistration each run a visitor over a snapshot of all apps. The
 * unregistering visitors call removeIfUnused, which removes and destroys an app only when
 * preserveRemotingApps is false.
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

public class RemotingManagerImpl implements RemotingManager {

  static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

  /**
   * Maps remoting id to app; the synchronized methods guard it with this object's monitor.
   */
  private Map<String, RemotingAppImpl> apps = new HashMap<String, RemotingAppImpl>();

  public RemotingApp find(String remotingId) {
    logger.log("Searching RemotingApp by id: " + remotingId);
    return apps.get(remotingId);
  }

  /**
   * Linear scan returning the first app whose hash equals the argument. A null hash or no match
   * returns null.
   */
  public synchronized RemotingApp findByHash(String remotingHash) {
    if (remotingHash == null) {
      return null;
    }
    logger.log("Searching RemotingApp by hash: " + remotingHash);
    for (Iterator<RemotingAppImpl> it = apps.values().iterator(); it.hasNext();) {
      RemotingAppImpl current = it.next();
      if (remotingHash.equals(current.getRemotingHash())) {
        return current;
      }
    }
    return null;
  }

  public synchronized void register(RemotingAppImpl remoting) {
    if (apps.containsKey(remoting.getRemotingId())) {
      throw new IllegalArgumentException("Remoting with that ID is already registered");
    }
    logger.log("Registering RemotingApp: " + remoting.getRemotingId());
    apps.put(remoting.getRemotingId(), remoting);
  }

  public File getCacheRootDirectory() {
    return RemotingHelper.getCacheDir();
  }

  /**
   * Copies the values into an array first, so a visitor can remove apps from the map during the
   * loop without breaking iteration. The whole pass holds the manager's lock.
   */
  private synchronized void forEachApp(RemotingAppVisitor visitor) {
    Collection collection = apps.values();
    RemotingAppImpl[] arr = new RemotingAppImpl[collection.size()];
    collection.toArray(arr);
    for (int i = 0; i < arr.length; i++) {
      visitor.visit(arr[i]);
    }
  }

  public void registerServletContext(RebelServletContext servletContext, Resources classLoader) {
    forEachApp(new ServletContextRegistrar(this, classLoader, servletContext));
  }

  public void unregisterServletContext(RebelServletContext servletContext) {
    forEachApp(new ServletContextUnregistrar(this, servletContext));
  }

  public void registerClassLoader(String remotingId, Resources classLoader) {
    forEachApp(new ClassLoaderRegistrar(this, classLoader, remotingId));
  }

  public void unregisterClassLoader(String remotingId) {
    forEachApp(new ClassLoaderUnregistrar(this, remotingId));
  }

  /**
   * Also destroys the removed app; an unknown id does nothing beyond the log line.
   */
  public synchronized void removeById(String remotingId) {
    logger.log("removeRemotingAppById " + remotingId);

    RemotingAppImpl remotingApp = (RemotingAppImpl) apps.remove(remotingId);
    if (remotingApp != null) {
      remotingApp.destroy();
    }
  }

  void removeIfUnused(RemotingAppImpl remotingApp) {
    // The property defaults to true, so apps are kept unless it is set to false.
    if (PropertyReader.getBooleanPropertyOrDefault("rebel.remoting.preserveRemotingApps", true)) {
      logger.log("Deleting of remotingApp '" + remotingApp.getRemotingId() + "' prevented");
      return;
    }

    logger.log("preserveRemotingApps=false -> remove app");
    apps.remove(remotingApp.getRemotingId());
    remotingApp.destroy();
  }
}
