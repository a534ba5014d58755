/*
 * Fans resource add, change and remove events out to listeners, some registered for every resource
 * and some for one path. Each event builds a fresh list of global listeners followed by the
 * listeners for the normalized path, then calls them in turn so that each listener's failure is
 * isolated. Path keys are normalized so that a jar: URL under the context's real root and a plain
 * path reach the same entry.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ResourceEventListener;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

class ServletContextResources implements ResourceEventListener {
  private static final RebelLogger CORE_LOG = RebelLogger.getInstance("Core");

  /**
   * "jar:" URL prefix of the directory from which the servlet context is loaded,
   * or <code>null</code> if it could not be determined.
   */
  private final String jarPrefix;

  /**
   * Copy-on-write lists let listeners be added or removed from other threads while an event is
   * being dispatched, without a ConcurrentModificationException.
   */
  private final List globalListeners =
      new CopyOnWriteArrayList();

  /**
   * Map of listeners registered for particular paths; a path maps to a list of listeners.
   */
  private final Map pathListeners =
      new HashMap();

  /**
   * If getRealPath returns null or building the URL throws, jarPrefix stays null, and paths are
   * then only stripped of a leading slash.
   */
  public ServletContextResources(RebelServletContext ctx) {
    String prefix = null;
    try {
      String servletRealRoot = ctx.getRealPath("/");
      if (servletRealRoot != null) { // getRealPath() may return null
        prefix = "jar:" + new File(servletRealRoot).toURI().toURL();
      }
    } catch (Throwable e) {
      CORE_LOG.error(e);
    }
    jarPrefix = prefix;
    RebelLogger.log("Servlet context " + MiscUtil.identityToString(ctx) + " jar file prefix: " + prefix);
  }

  private List getPathListeners(String path) {
    path = normalizePath(path);
    synchronized (pathListeners) {
      return (List) pathListeners.get(path);
    }
  }

  /**
   * The lookup and the insertion share one lock, so two concurrent registrations for the same path
   * end up in one list instead of one overwriting the other.
   */
  private List getOrCreatePathListeners(String path) {
    path = normalizePath(path);
    synchronized (pathListeners) {
      List listeners = (List) pathListeners.get(path);
      if (listeners == null) {
        listeners = new CopyOnWriteArrayList();
        pathListeners.put(path, listeners);
      }
      return listeners;
    }
  }

  /**
   * With jarPrefix jar:file:/srv/app/, the path jar:file:/srv/app/WEB-INF/web.xml becomes
   * WEB-INF/web.xml, and so does /WEB-INF/web.xml; only one leading slash is removed.
   */
  private String normalizePath(String path) {
    if (path == null) throw new IllegalArgumentException("Path must not be null.");

    if (jarPrefix != null && path.startsWith(jarPrefix)) {
      String newPath = path.substring(jarPrefix.length());
      RebelLogger.log("Replaced '" + path + "' -> '" + newPath + "'");
      path = newPath;
    }
    if (path.startsWith("/")) {
      path = path.substring(1);
    }
    return path;
  }

  void addListener(ResourceEventListener l) {
    globalListeners.add(l);
  }

  void addPathListener(String path, ResourceEventListener l) {
    getOrCreatePathListeners(path).add(l);
  }

  boolean removeListener(ResourceEventListener l) {
    return globalListeners.remove(l);
  }

  boolean removePathListener(String path, ResourceEventListener l) {
    List pl = getPathListeners(path);
    return pl != null && pl.remove(l);
  }

  /**
   * Global listeners are tried first. Otherwise the first path list that holds the listener loses
   * one occurrence and the search stops, and emptied lists stay in the map.
   */
  boolean removeListenerFromAnyPath(ResourceEventListener l) {
    if (removeListener(l)) {
      return true;
    } else {
      synchronized (pathListeners) {
        for (Iterator i = pathListeners.entrySet().iterator(); i.hasNext(); ) {
          Map.Entry entry = (Map.Entry) i.next();
          String path = (String) entry.getKey();
          List pl = (List) entry.getValue();
          if (pl.remove(l)) {
            return true;
          }
        }
        return false;
      }
    }
  }

  /**
   * Global listeners come before path listeners, and a listener registered both ways is called
   * twice. The copy fixes the set for this event, so registrations made during dispatch take
   * effect from the next event.
   */
  private List collectListeners(String path) {
    List listeners = new ArrayList();
    listeners.addAll(globalListeners);
    List pathListeners = getPathListeners(path);
    if (pathListeners != null) {
      listeners.addAll(pathListeners);
    }
    return listeners;
  }

  /**
   * Listeners receive the path as it was passed in, not its normalized form.
   */
  public void onResourceAdd(String path) {
    List listeners = collectListeners(path);
    for (Iterator i = listeners.iterator(); i.hasNext(); ) {
      ResourceEventListener l = (ResourceEventListener) i.next();
      notifyAdd(l, path);
    }
  }

  public void onResourceChange(String path) {
    List listeners = collectListeners(path);
    for (Iterator i = listeners.iterator(); i.hasNext(); ) {
      ResourceEventListener l = (ResourceEventListener) i.next();
      notifyChange(l, path);
    }
  }

  public void onResourceRemove(String path) {
    List listeners = collectListeners(path);
    for (Iterator i = listeners.iterator(); i.hasNext(); ) {
      ResourceEventListener l = (ResourceEventListener) i.next();
      notifyRemove(l, path);
    }
  }

  /**
   * Catching Throwable means a failing listener is logged and the remaining listeners are still
   * notified.
   */
  private static void notifyAdd(ResourceEventListener l, String path) {
    try {
      l.onResourceAdd(path);
    } catch (Throwable e) {
      CORE_LOG.infoEcho("An error occured in a resource event " +
          "listener while handling resource add event:");
      CORE_LOG.errorEcho(e);
    }
  }

  private static void notifyChange(ResourceEventListener l, String path) {
    try {
      l.onResourceChange(path);
    } catch (Throwable e) {
      CORE_LOG.infoEcho("An error occured in a resource event " +
          "listener while handling resource change event:");
      CORE_LOG.errorEcho(e);
    }
  }

  private static void notifyRemove(ResourceEventListener l, String path) {
    try {
      l.onResourceRemove(path);
    } catch (Throwable e) {
      CORE_LOG.infoEcho("An error occured in a resource event " +
          "listener while handling resource remove event:");
      CORE_LOG.errorEcho(e);
    }
  }

}
