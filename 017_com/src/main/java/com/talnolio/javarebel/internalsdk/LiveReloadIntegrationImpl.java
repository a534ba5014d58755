/*
 * Forwards each reloading call to static services, namely the heartbeat service, the runtime flags
 * and the reload coordinator, passing along the same group id or class collection it was given.
 * Only the global info dump has logic of its own.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.RebelFlags;
import com.talnolio.javarebel.HeartBeatService;
import com.talnolio.javarebel.ReloadCoordinator;
import com.talnolio.javarebel.RebelUtils;
import com.talnolio.javarebel.SDKReloaderImpl;

import java.io.PrintWriter;
import java.util.Collection;

/**
 * LiveRebel reloading interface.
 */
public class LiveReloadIntegrationImpl implements LiveReloadIntegration {

  public void startHeartBeat() {
    HeartBeatService.startHeartBeat();
  }

  public void stopHeartBeat() {
    HeartBeatService.stopHeartBeat();
  }

  public boolean isRedefineClassEnabled() {
    return RebelFlags.isRedefineClassEnabled();
  }

  public void prepareVersionChange(ProxyClassGroupId id) {
    ReloadCoordinator.prepareVersionChange(id);
  }

  public void processVerisonChange(ProxyClassGroupId id, Collection changed) {
    ReloadCoordinator.processVersionChange(id, changed);
  }

  public void finishVerisonChange(ProxyClassGroupId id, boolean success) {
    ReloadCoordinator.finishVersionChange(id, success);
  }

  public void startEditMode(Collection ideModifiedClasses) {
    ReloadCoordinator.startEditMode(ideModifiedClasses);
  }

  public void finishEditMode(Collection ideModifiedClasses) {
    ReloadCoordinator.finishEditMode(ideModifiedClasses);
  }

  public void dumpGlobalInfo(PrintWriter w) {
    dumpGlobalReloadListeners(w);
  }

  /**
   * Prints nothing when the reloader returns null for its listener collection. Otherwise it writes
   * a blank line, a heading and one identity string per listener, so an empty collection still
   * prints the heading.
   */
  private static void dumpGlobalReloadListeners(PrintWriter w) {
    Collection reloadListeners = SDKReloaderImpl.getGlobalReloadListenersForDebug();
    if (reloadListeners != null) {
      w.println();
      w.println("Global ReloadListeners:");
      for (Object entry : reloadListeners) {
        w.println(RebelUtils.identityToString(entry));
      }
    }
  }

}
