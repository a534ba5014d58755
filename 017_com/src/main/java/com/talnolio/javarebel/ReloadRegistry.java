/*
 * Indexes ManagedClass contexts by the file path of their resource, and switches polling and
 * reload checks for every context registered under given paths. startWatching and stopWatching
 * flip polling, run one checkReload on each matched context and set reload checks on or off.
 * enableChecks only turns checks on for a ChangeSet2's paths.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class ReloadRegistry {

  /**
   * Maps a path string to a set made by WeakUtil.createWeakHashSet. It is a plain HashMap, so
   * every read and write goes through synchronized (contextsByPath).
   */
  private static Map contextsByPath = new HashMap();

  public static void registerContext(ManagedClass context) {
    // A context whose resource yields no URL is never indexed, so no watching call reaches it.
    URL url = context.getResource().toURL();
    if (url == null) {
      return;
    }
    addContext(ResourceUtils.getFile(url).toString(), context);
  }

  private static void applyReloadChecks(Collection paths, boolean enabled) {
    for (Iterator i = paths.iterator(); i.hasNext(); ) {
      String path = (String)i.next();
      File f = new File(path);
      // Missing files and directories are skipped even if contexts were registered under them.
      if (!f.exists() || f.isDirectory()) {
        continue;
      }
      Collection contexts = findContexts(path);
      if (contexts == null) {
        continue;
      }
      // The set's own monitor is held while its contexts are walked.
      synchronized (contexts) {
        for (Iterator i1 = contexts.iterator(); i1.hasNext(); ) {
          ManagedClass context = (ManagedClass)i1.next();
          context.setReloadChecks(enabled);
        }
      }
    }
  }

  public static void enableChecks(ChangeSet2 changes) {
    applyReloadChecks(changes.getChangedPaths(), true);
  }

  /**
   * The heartbeat starts only after polling, the reload check and the checks flag are set for
   * every matched context.
   */
  public static void startWatching(Collection paths) {
    List contextSets = collectContexts(paths);
    setPollChanges(contextSets, true);
    checkForReloads(contextSets);
    applyReloadChecks(paths, true);
    HeartBeat.startHeartBeat();
  }

  /**
   * Adds one entry per existing, registered file path. A path given twice adds its set twice, so
   * its contexts are visited twice.
   */
  private static List collectContexts(Collection paths) {
    List contextSets = new LinkedList();
    for (Iterator i = paths.iterator(); i.hasNext(); ) {
      String path = (String)i.next();
      File f = new File(path);
      if (!f.exists() || f.isDirectory()) {
        continue;
      }
      Collection contexts = findContexts(path);
      if (contexts == null) {
        continue;
      }
      contextSets.add(contexts);
    }
    return contextSets;
  }

  private static void setPollChanges(List contextSets, boolean poll) {
    for (Iterator i = contextSets.iterator(); i.hasNext(); ) {
      Collection contexts = (Collection)i.next();
      synchronized (contexts) {
        for (Iterator j = contexts.iterator(); j.hasNext(); ) {
          ManagedClass context = (ManagedClass)j.next();
          if (poll) {
            context.enablePollChanges();
          }
          else {
            context.setDefaultPollChanges();
          }
        }
      }
    }
  }

  private static void checkForReloads(List contextSets) {
    for (Iterator i = contextSets.iterator(); i.hasNext(); ) {
      Collection contexts = (Collection)i.next();
      synchronized (contexts) {
        for (Iterator j = contexts.iterator(); j.hasNext(); ) {
          ManagedClass context = (ManagedClass)j.next();
          context.checkReload();
        }
      }
    }
  }

  /**
   * Stops the heartbeat first, then reverts polling to the default, runs a final checkReload and
   * turns reload checks off.
   */
  public static void stopWatching(Collection paths) {
    HeartBeat.stopHeartBeat();
    List contextSets = collectContexts(paths);
    setPollChanges(contextSets, false);
    checkForReloads(contextSets);
    applyReloadChecks(paths, false);
  }

  private static void addContext(String path, ManagedClass o) {
    synchronized (contextsByPath) {
      Collection contexts = (Collection)contextsByPath.get(path);
      if (contexts == null) {
        contexts = WeakUtil.createWeakHashSet();
        contextsByPath.put(path, contexts);
      }
      contexts.add(o);
    }
  }

  private static Collection findContexts(String path) {
    synchronized (contextsByPath) {
      Collection contexts = (Collection)contextsByPath.get(path);
      // An emptied set is dropped from the map but still returned, so callers get an empty set now
      // and null on the next lookup. A later registration creates a fresh set.
      if (contexts != null && contexts.isEmpty()) {
        contextsByPath.remove(path);
      }
      return contexts;
    }
  }

}
