/*
 * Tracks server hosts, their deployers, root URLs and web context paths, and tells listeners as
 * these arrive. All state is static, so every instance shares it. Each host maps weakly to a
 * DeployerHostEntry made on first use. The first host passed to registerHost becomes the default
 * unless one is already set. Setting the default host's deployer notifies host listeners. Roots
 * and context paths go to the entry, which builds WebModuleInfo and hands it back through
 * fireInfoUpdated to that context's application listeners.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

import org.zeroturnaround.javarebel.LoggerFactory;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ApplicationDeployer;
import org.zeroturnaround.javarebel.HostIntegration;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServerDeployer;

public class HostRegistry implements HostIntegration {

  /**
   * Weak keys let a host and its entry be collected once nothing else holds the host.
   */
  private static final Map hostEntries = Collections
      .synchronizedMap(new WeakHashMap());

  /**
   * Weak so that remembering the default host does not keep it alive; null until the first
   * registration.
   */
  private static volatile Reference defaultHost;

  private static final List hostListeners = new CopyOnWriteArrayList();
  private static final Map contextListeners = Collections
      .synchronizedMap(new WeakHashMap());

  /**
   * The map lock makes check-and-create atomic, so two threads cannot make separate entries for
   * one host.
   */
  private DeployerHostEntry entryFor(Object host) {
    synchronized (hostEntries) {
      DeployerHostEntry e = (DeployerHostEntry) hostEntries.get(host);
      if (e == null) {
        e = new DeployerHostEntry(null);
        hostEntries.put(host, e);
      }
      return e;
    }
  }

  public void registerHost(Object host, ServerDeployer deployer) {
    if (LoggerFactory.getInstance().isEnabled()) {
      LoggerFactory.getInstance().log("Deployer '" + MiscUtil.dumpToString(deployer)
          + "' registered with host '" + MiscUtil.dumpToString(host) + "'.");
    }
    // The deployer is stored first so that registerDefault, below, finds it and notifies listeners
    // for the first host.
    entryFor(host).deployer = deployer;
    // Host listeners hear only about deployers of the default host; deployers of other hosts are
    // stored without notice.
    if (defaultHost != null && host.equals(defaultHost.get())) {
      notifyDeployerSet(deployer);
    }
    if (defaultHost == null) {
      registerDefault(host);
    }
  }

  /**
   * Host names registered with a host, in registration order; weak values so a host can be
   * collected.
   */
  private static final Map hostsByName = Collections.synchronizedMap(new java.util.LinkedHashMap());
  /**
   * When true, getDeployer ignores the host name and returns the default deployer.
   */
  private static volatile boolean useDefaultDeployerForAllHosts;
  private static volatile boolean virtualHostsSupported;
  private static volatile String defaultHostName;

  public void registerHost(Object host, String hostName, ServerDeployer deployer) {
    if (hostName != null) {
      hostsByName.put(hostName, new WeakReference(host));
    }
    registerHost(host, deployer);
  }

  public void setUseDefaultDeployerForAllHosts(boolean useAllDeployers) {
    useDefaultDeployerForAllHosts = useAllDeployers;
  }

  /**
   * The named host's deployer; the default deployer for a null or unknown name, or when the
   * default deployer serves all hosts.
   */
  public ServerDeployer getDeployer(String hostName) {
    // If name "b" was registered but its host has been collected, r is non-null and r.get() is
    // null, so the default deployer is returned.
    Reference r = hostName == null || useDefaultDeployerForAllHosts ? null : (Reference) hostsByName.get(hostName);
    Object host = r == null ? null : r.get();
    return host == null ? getDefaultDeployer() : deployerFor(host);
  }

  public String getDefaultHostName() {
    return defaultHostName;
  }

  public void setDefaultHostName(String hostName) {
    defaultHostName = hostName;
  }

  public List getVirtualHostNames() {
    synchronized (hostsByName) {
      // The copy is taken under the map's lock, which iterating a synchronized map's view needs.
      // LinkedHashMap keeps first-registration order even when a name is registered again.
      return new java.util.ArrayList(hostsByName.keySet());
    }
  }

  public boolean isVirtualHostsSupported() {
    return virtualHostsSupported;
  }

  public void setVirtualHostsSupported(boolean supported) {
    virtualHostsSupported = supported;
  }

  /**
   * Replaces any earlier default. If this host already has a deployer, listeners are told at once;
   * otherwise registerHost tells them when one is set.
   */
  public void registerDefault(Object host) {
    if (LoggerFactory.getInstance().isEnabled()) {
      LoggerFactory.getInstance().log("Default host '" + MiscUtil.dumpToString(host) + "' registered.");
    }
    defaultHost = new WeakReference(host);
    ServerDeployer sd = deployerFor(host);
    if (sd != null) {
      notifyDeployerSet(sd);
    }
  }

  public void registerRoot(Object host, String scheme, String hostString,
      int port) {
    String aPath = scheme + "://" + (hostString == null ? "localhost" : hostString)
        + ":" + port;
    if (LoggerFactory.getInstance().isEnabled()) {
      LoggerFactory.getInstance().log("Root '" + aPath + "' registered with host '" + MiscUtil.dumpToString(host)
          + "'.");
    }
    entryFor(host).addPrefix(aPath);
    // Only http roots are recorded as socket addresses, using the raw host string, which may be
    // null.
    if ("http".equals(scheme)) {
      SocketAddressRegistry.addAddress(hostString, port);
    }
  }

  public void registerContextPath(RebelServletContext context, Object host,
      String contextPath) {
    if (LoggerFactory.getInstance().isEnabled()) {
      LoggerFactory.getInstance().log("Context path '" + contextPath + "'" + " of '"
          + MiscUtil.dumpToString(context) + "'" + " registered with host '"
          + MiscUtil.dumpToString(host) + "'.");
    }
    // The entry stores the path and at once sends an info update for this context.
    entryFor(host).putContextPath(context, contextPath);
  }

  public Object getDefaultHost() {
    return defaultHostObject();
  }

  private static Object defaultHostObject() {
    Reference r = defaultHost;
    return r == null ? null : r.get();
  }

  private static ServerDeployer deployerFor(Object host) {
    DeployerHostEntry e = (DeployerHostEntry) hostEntries.get(host);
    return e == null ? null : e.deployer;
  }

  public static ServerDeployer getDefaultDeployer() {
    Object host = defaultHostObject();
    return host == null ? null : deployerFor(host);
  }

  /**
   * Returns info from the first entry, in weak map order, that knows the context, or null if none
   * does. The lock is held because the map's values are iterated.
   */
  public static WebModuleInfo findWebModuleInfo(RebelServletContext context) {
    synchronized (hostEntries) {
      for (Iterator i = hostEntries.values().iterator(); i.hasNext();) {
        DeployerHostEntry entry = (DeployerHostEntry) i.next();
        WebModuleInfo info = entry.buildInfo(context);
        if (info != null) {
          return info;
        }
      }
    }
    return null;
  }

  public void registerApplication(RebelServletContext context,
      ApplicationDeployer deployer) {
    ApplicationRegistry2.registerServletDeployer(context, deployer);
  }

  /**
   * Listeners run on the registering thread. The copy-on-write list lets listeners be added while
   * a notification is in progress.
   */
  private static void notifyDeployerSet(ServerDeployer sd) {
    if (LoggerFactory.getInstance().isTraceEnabled()) {
      LoggerFactory.getInstance().trace("Server deployer '" + sd + "' added.");
    }
    for (Iterator i = hostListeners.iterator(); i.hasNext();) {
      HostListener l = (HostListener) i.next();
      notifyHostListener(l, sd);
    }
  }

  /**
   * A failing listener is logged and skipped, so the others still get the event and registration
   * does not fail.
   */
  private static void notifyHostListener(HostListener l, ServerDeployer sd) {
    try {
      l.onDeployerSet(sd);

    } catch (Throwable t) {
      LoggerFactory.getInstance().echoPrefix("An error occured in an host listener while handling"
          + " deployer set event:");
      LoggerFactory.getInstance().errorEcho(t);
    }
  }

  public static void addHostListener(HostListener l) {
    hostListeners.add(l);
    if (LoggerFactory.getInstance().isEnabled()) {
      LoggerFactory.getInstance().log("Added host listener " + MiscUtil.dumpToString(l) + ".");
    }
  }

  /**
   * Same atomic check-and-create as entryFor, here for a context's listener list.
   */
  private static List listenersFor(RebelServletContext context) {
    synchronized (contextListeners) {
      List l = (List) contextListeners.get(context);
      if (l == null) {
        l = new CopyOnWriteArrayList();
        contextListeners.put(context, l);
      }
      return l;
    }
  }

  private static void notifyInfoUpdated(RebelServletContext context,
      WebModuleInfo info) {
    if (LoggerFactory.getInstance().isTraceEnabled()) {
      LoggerFactory.getInstance().trace("Info updated for '" + MiscUtil.dumpToString(context) + "': " + info);
    }
    // Uses get rather than listenersFor, so an update for a context without listeners creates no
    // empty list.
    List l = (List) contextListeners.get(context);
    if (l == null) {
      return;
    }
    for (Iterator i = l.iterator(); i.hasNext();) {
      WebModuleLike wm = (WebModuleLike) i.next();
      notifyAppListener(wm, info);
    }
  }

  private static void notifyAppListener(WebModuleLike l, WebModuleInfo info) {
    try {
      l.onInfoUpdated(info);

    } catch (Throwable t) {
      LoggerFactory.getInstance().echoPrefix("An error occured in an application listener while"
          + " handling info update event:");
      LoggerFactory.getInstance().errorEcho(t);
    }
  }

  /**
   * Only later updates reach the new listener; the current info can be had from findWebModuleInfo.
   */
  public static void addApplicationListener(RebelServletContext context,
      WebModuleLike l) {
    listenersFor(context).add(l);
    if (LoggerFactory.getInstance().isEnabled()) {
      LoggerFactory.getInstance().log("Added application listener " + MiscUtil.dumpToString(l)
          + " for servlet context " + MiscUtil.dumpToString(context));
    }
  }

  /**
   * Called by DeployerHostEntry whenever it rebuilds a context's info.
   */
  static void fireInfoUpdated(RebelServletContext context, WebModuleInfo info) {
    notifyInfoUpdated(context, info);
  }

}
