/*
 * Works out once whether the XRebel agent class can be loaded, and keeps the answer for later
 * calls; JdbcPlugin uses it to turn itself off when XRebel is found. isXRebelPresent calls detect
 * lazily, and detect loads the agent class inside a monitor section, then logs the result.
 */
package org.zeroturnaround.jrebel.jdbc;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * X-Rebel detector.
 */
public class XRebelDetector {
  /** Logger. */
  private static final Logger log = LoggerFactory.getLogger("JDBC");
  /** Is X-Rebel present. */
  private volatile Boolean isPresent;
  
  public boolean isXRebelPresent() {
    // A null field means detection has not run yet.
    if (isPresent == null) {
      isPresent = detect();
    }
    return isPresent;
  }
  
  private boolean detect() {    
    // If a detection is already in progress under this monitor, report absent instead of detecting
    // again.
    if (MonitorUtil.isActive(XRebelDetector.class.getName())) {
      return false;
    }
    // The context loader's identity is used only in log messages.
    String id = MiscUtil.identityToString(Thread.currentThread().getContextClassLoader());
    try {
      Class xrebelAgentClass = null;
      // The monitor guards against re-entrant detection while the agent class is loaded
      try {
        MonitorUtil.enter(XRebelDetector.class.getName());
        xrebelAgentClass = 
          Class.forName("com.talnolio.xrebel.bootstrap.AgentMain");
      } finally {
        MonitorUtil.exit(XRebelDetector.class.getName());
      }
      StringBuilder message = new StringBuilder();
      Package pkg = xrebelAgentClass.getPackage();
      // With no Package, the log line carries no version text.
      if (pkg != null) {
        message.append(pkg.getSpecificationVersion());
        message.append(" (");
        message.append(pkg.getImplementationVersion());
        message.append(")");
      }
      log.info("XRebel is present, " + message.toString() + " " + id);
      return true;
    } catch (ClassNotFoundException e)  {
      // A missing agent class counts as absent, and that false is kept.
      log.info("XRebel not present." + id);
      return false;
    } 
  }
}
