/*
 * Keeps resource event listeners per servlet context by mapping each context to one
 * ServletContextResources. The map is synchronized and has weak keys. Adding a listener creates
 * the context's entry on first use, under the map's lock; lookups and removals never create
 * entries. Adds and per-context removals log only when RebelLogger is enabled, while
 * removeListenerFromAll logs without that check.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ResourceEventListener;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class ServletResourceListeners {

  /**
   * Weak keys let an entry go once its servlet context is no longer reachable elsewhere.
   */
  private static final Map listenersByContext = Collections.synchronizedMap(new WeakHashMap());

  /**
   * Returns null for a context that never had a listener added.
   */
  public static ServletContextResources getContextResources(RebelServletContext servletContext) {
    return findContextResources(servletContext);
  }

  private static ServletContextResources findContextResources(RebelServletContext servletContext) {
    return (ServletContextResources) listenersByContext.get(servletContext);
  }

  private static ServletContextResources getOrCreateContextResources(RebelServletContext servletContext) {
    // Get and put run under the map's own lock, so concurrent adds for one context share a single
    // ServletContextResources.
    synchronized (listenersByContext) {
      ServletContextResources managersMap = (ServletContextResources) listenersByContext.get(servletContext);
      if (managersMap == null) {
        managersMap = new ServletContextResources(servletContext);
        listenersByContext.put(servletContext, managersMap);
      }
      return managersMap;
    }
  }

  public static void addListener(RebelServletContext servletContext, ResourceEventListener listener) {
    getOrCreateContextResources(servletContext).addListener(listener);

    if (RebelLogger.isEnabled()) {
      RebelLogger.log("Added resource event listener " + MiscUtil.identityToString(listener) + " for servlet context "
          + MiscUtil.identityToString(servletContext));
    }
  }

  /**
   * Registers the listener for one resource path of the context instead of the whole context.
   */
  public static void addListener(RebelServletContext servletContext, String resource, ResourceEventListener listener) {
    getOrCreateContextResources(servletContext).addPathListener(resource, listener);

    if (RebelLogger.isEnabled()) {
      RebelLogger.log("Added resource event listener " + MiscUtil.identityToString(listener) + " for servlet context "
          + MiscUtil.identityToString(servletContext) + " resource '" + resource + "'");
    }
  }

  public static void removeListener(RebelServletContext servletContext, ResourceEventListener listener) {
    ServletContextResources manager = findContextResources(servletContext);
    // For an unknown context this counts as not removed, and no entry is created.
    boolean removed = (manager != null && manager.removeListener(listener));

    if (RebelLogger.isEnabled()) {
      if (removed) {
        RebelLogger.log("Removed resource event listener " + MiscUtil.identityToString(listener) + " of servlet context "
            + MiscUtil.identityToString(servletContext));
      } else {
        RebelLogger.log("Cannot remove unknown resource event listener " + MiscUtil.identityToString(listener) + " of servlet context "
            + MiscUtil.identityToString(servletContext));
      }
    }

  }

  public static void removeListener(RebelServletContext servletContext, String resource, ResourceEventListener listener) {
    ServletContextResources manager = findContextResources(servletContext);
    // Same as the context-wide removal, but the listener is taken off only the given resource
    // path.
    boolean removed = (manager != null && manager.removePathListener(resource, listener));

    if (RebelLogger.isEnabled()) {
      if (removed) {
        RebelLogger.log("Removed resource event listener " + MiscUtil.identityToString(listener) + " of servlet context "
            + MiscUtil.identityToString(servletContext) + " resource '" + resource + "'");
      } else {
        RebelLogger.log("Cannot remove unknown resource event listener " + MiscUtil.identityToString(listener) + " of servlet context "
            + MiscUtil.identityToString(servletContext) + " resource '" + resource + "'");
      }
    }
  }

  public static void removeListenerFromAll(ResourceEventListener listener) {
    synchronized (listenersByContext) {
      // Iterating a synchronized map's entry set requires holding the map's lock. The loop stops
      // at the first context that held the listener, so a listener registered under several
      // contexts is removed from only the first one found.
      for (Iterator it = listenersByContext.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        RebelServletContext context = (RebelServletContext) entry.getKey();
        ServletContextResources manager = (ServletContextResources) entry.getValue();
        if (manager.removeListenerFromAnyPath(listener)) {
          RebelLogger.log("Removed resource event listener " + MiscUtil.identityToString(listener) + " of servlet context " + MiscUtil.identityToString(context));
          return;
        }
      }
    }
    // Reached only when no context reported a removal, including when the map is empty.
    RebelLogger.log("Cannot remove unknown resource event listener " + MiscUtil.identityToString(listener) + " from any servlet context");
  }
}
