package org.zeroturnaround.jrebel.weld1.weblogic;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.weld.BeansXmlMonitor;

/**
 * What JRebel keeps beside one WebLogic injection archive: its rebel.xml sources, the monitor of its
 * beans.xml and the callback that repeats its bean-class scan. While an archive is being built the
 * companion is entered on the current thread, so the archive's constructor can pick it up.
 */
public class JrInjectionArchiveCompanion {

  private static final ThreadLocal<List<JrInjectionArchiveCompanion>> current = new ThreadLocal<List<JrInjectionArchiveCompanion>>();

  private final RebelSource[] rebelSources;
  private final BeansXmlMonitor beansXmlMonitor = new BeansXmlMonitor();
  private final Object servletContext;
  private volatile JrBeanRescanCallback rescanCallback;

  private JrInjectionArchiveCompanion(URL beansXmlUrl, RebelSource[] rebelSources, Object servletContext) {
    this.rebelSources = rebelSources == null ? new RebelSource[0] : rebelSources;
    this.servletContext = servletContext;
    if (beansXmlUrl != null) {
      beansXmlMonitor.createMonitoredResources(beansXmlUrl);
    }
  }

  public static JrInjectionArchiveCompanion createWebInfLibCompanion(URL jarUrl) {
    RebelSource[] sources = jarUrl == null ? null : RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(jarUrl);
    return new JrInjectionArchiveCompanion(null, sources, null);
  }

  public static JrInjectionArchiveCompanion createWarCompanion(URL beansXmlUrl, RebelSource[] rebelSources, Object servletContext) {
    return new JrInjectionArchiveCompanion(beansXmlUrl, rebelSources, servletContext);
  }

  /**
   * The companion most recently entered on this thread, or null.
   */
  public static JrInjectionArchiveCompanion current() {
    List<JrInjectionArchiveCompanion> stack = current.get();
    return stack == null || stack.isEmpty() ? null : stack.get(stack.size() - 1);
  }

  public void enterMonitor() {
    List<JrInjectionArchiveCompanion> stack = current.get();
    if (stack == null) {
      stack = new ArrayList<JrInjectionArchiveCompanion>();
      current.set(stack);
    }
    stack.add(this);
  }

  public void exitMonitor() {
    List<JrInjectionArchiveCompanion> stack = current.get();
    if (stack != null && !stack.isEmpty()) {
      stack.remove(stack.size() - 1);
    }
  }

  public void setRescanCallback(JrBeanRescanCallback rescanCallback) {
    this.rescanCallback = rescanCallback;
  }

  /**
   * The bean classes found by repeating the archive's scan; empty when there is nothing to repeat.
   */
  public List rescan() {
    JrBeanRescanCallback callback = rescanCallback;
    return callback == null ? Collections.emptyList() : callback.rescan();
  }

  public RebelSource[] getRebelSources() {
    return rebelSources;
  }

  public BeansXmlMonitor getBeansXmlMonitor() {
    return beansXmlMonitor;
  }

  public Object getServletContext() {
    return servletContext;
  }
}
