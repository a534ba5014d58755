/*
 * Chooses the lock object: obj before reload, else VersionFacade.getOriginOrClass(obj).
 */
package com.talnolio.jrebelbase.facade;

public class MonitorFacade {
  public static Object getMonitor(Object obj) {
    if (ReloadState.beforeReload())
      return obj; 
    return VersionFacade.getOriginOrClass(obj);
  }
}
