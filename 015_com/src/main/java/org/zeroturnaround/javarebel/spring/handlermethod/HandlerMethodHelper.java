/*
 * Holds a per-thread controller class. Also exposes enter, exit and activity checks on a
 * MonitorUtil monitor keyed by the runtime class name, so a subclass gets its own key.
 */
package org.zeroturnaround.javarebel.spring.handlermethod;

import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class HandlerMethodHelper {

  private ThreadLocal<Class<?>> controllerClassTL = new ThreadLocal<Class<?>>();

  public void setControllerClass(Class<?> controllerClass) {
    controllerClassTL.set(controllerClass);
  }

  public Class<?> getControllerClass() {
    return controllerClassTL.get();
  }

  public void enterRescanMappingsMonitor() {
    MonitorUtil.enter(getClass().getName());
  }

  public void exitRescanMappingsMonitor() {
    MonitorUtil.exit(getClass().getName());
  }

  public boolean isRescanningMappingInfos() {
    return MonitorUtil.isActive(getClass().getName());
  }

  /**
   * Call this after use so that a pooled thread does not keep a stale controller class.
   */
  public void cleanup() {
    controllerClassTL.remove();
  }

}
