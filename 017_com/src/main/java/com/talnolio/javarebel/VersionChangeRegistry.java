/*
 * Keeps the version change handlers of one application and drives them through a reload. Handlers
 * are stored by plugin object in a synchronized insertion-ordered map; prepareAll takes a sorted
 * snapshot and begins each wrapper, and the later phase methods walk that same snapshot. The
 * phases must run prepareAll, activateAll, commitAll, finishAll, cleanupAll in turn, since each
 * advances every wrapper one stage and HandlerWrapper rejects stages out of order.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VersionChangeRegistry {
  private static final RebelLogger CORE_LOG = RebelLogger.getInstance("Core");
  
  public VersionChangeRegistry(String appName) {
    this.appName = appName;
  }

  private final String appName;
  private final Map handlers = Collections.synchronizedMap(new LinkedHashMap());
  private Collection activeHandlers;

  public void addHandler(ExtendedPlugin plugin) {
    // Adding the same plugin again replaces its wrapper, dropping any stage it held.
    handlers.put(plugin, new HandlerWrapper(plugin));
    RebelLogger.log("Added version change handler " + plugin + " for application '" + appName + "'.");
  }

  public void addPlugin(Plugin2 plugin) {
    // A plain plugin is adapted, but keyed by the original plugin object.
    handlers.put(plugin, new HandlerWrapper(new PluginAdapter(plugin)));
    RebelLogger.log("Added version change plugin " + plugin + " for application '" + appName + "'.");
  }

  public void removeHandler(ExtendedPlugin plugin) {
    if (handlers.remove(plugin) != null) {
      RebelLogger.log("Removed version change handler " + plugin + " from application '" + appName + "'.");
    } else {
      RebelLogger.log("Could not remove unknown version change handler " + plugin + " from application '" + appName + "'.");
    }
  }

  private Collection getHandlerWrappers() {
    List handlers = new ArrayList();
    handlers.addAll(this.handlers.values());
    Collections.sort(handlers);
    if (LogSettings.isTraceEnabled()) {
      CORE_LOG.trace("getHandlerWrappers: " + handlers);
    }
    return handlers;
  }

  public void prepareAll(PluginContext ctx) {
    // Only this snapshot is used until the next prepareAll, so handlers added or removed meanwhile
    // do not change the current cycle; the other phase methods need it to be set first.
    this.activeHandlers = getHandlerWrappers();
    for (Iterator it = this.activeHandlers.iterator(); it.hasNext();) {
      HandlerWrapper handler = (HandlerWrapper) it.next();
      handler.begin(ctx);
    }
  }

  public void activateAll() throws Exception {
    for (Iterator it = this.activeHandlers.iterator(); it.hasNext();) {
      HandlerWrapper handler = (HandlerWrapper) it.next();
      // Runs each wrapper's prepare stage; an exception stops the loop and leaves the remaining
      // wrappers one stage behind.
      handler.prepare();
    }
  }

  public void commitAll() throws Exception {
    for (Iterator it = this.activeHandlers.iterator(); it.hasNext();) {
      HandlerWrapper handler = (HandlerWrapper) it.next();
      handler.activate();
    }
  }

  public void finishAll() throws Exception {
    for (Iterator it = this.activeHandlers.iterator(); it.hasNext();) {
      HandlerWrapper handler = (HandlerWrapper) it.next();
      handler.commit();
    }
  }

  public void cleanupAll() throws Exception {
    for (Iterator it = this.activeHandlers.iterator(); it.hasNext();) {
      HandlerWrapper handler = (HandlerWrapper) it.next();
      handler.finish();
    }
  }

  public List collectErrors() {
    List errors = new ArrayList();
    for (Iterator it = this.activeHandlers.iterator(); it.hasNext();) {
      HandlerWrapper handler = (HandlerWrapper) it.next();
      // Each wrapper must be unstarted or finished, else this throws IllegalStateException.
      errors.addAll(handler.collectErrors());
    }
    return errors;
  }

  public List collectWarnings() {
    List warnings = new ArrayList();
    for (Iterator it = this.activeHandlers.iterator(); it.hasNext();) {
      HandlerWrapper handler = (HandlerWrapper) it.next();
      // Each wrapper is reverted according to its own stage, so a cycle stopped halfway is undone
      // handler by handler.
      warnings.addAll(handler.collectWarnings());
    }
    return warnings;
  }

}
