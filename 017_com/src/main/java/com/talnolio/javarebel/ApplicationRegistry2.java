/*
 * Connects directory and servlet-context deployments to the application registry, and keeps
 * per-application tables of deployers, servlet contexts and listeners. The three directory entry
 * points return at once unless LiveRebelSupport reports enabled. They then hand the directory to
 * ApplicationRegistry and log any Throwable instead of rethrowing it. Deployer registration reads
 * the application name from the deployment's configuration. The first deployer stored under a name
 * is passed to every listener registered for that name, and later deployers for the same name are
 * logged and dropped. All tables are static, so every instance shares them.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

import org.zeroturnaround.javarebel.LoggerFactory;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ApplicationDeployer;
import org.zeroturnaround.javarebel.ApplicationIntegration;
import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * Application registry class for custom integration facilities.
 */
public class ApplicationRegistry2 implements ApplicationIntegration {

  /**
   * Same flow as registerVersion but with null version info; failures of any kind, Errors
   * included, are logged here and never reach the caller.
   */
  public void registerApplication(File dir) {
    if (!LiveRebelSupport.isEnabled()) return;
    try {
      ApplicationRegistry.registerFromDir(dir, null);
    } catch (Throwable t) {
      LoggerFactory.getInstance().log("Failed to register application '" + dir + "':");
      LoggerFactory.getInstance().error(t);
    }
  }

  public void unregisterApplication(File dir) {
    if (!LiveRebelSupport.isEnabled()) return;
    try {
      ApplicationRegistry.unregisterFile(dir);
    } catch (Throwable t) {
      LoggerFactory.getInstance().log("Failed to unregister application '" + dir + "':");
      LoggerFactory.getInstance().error(t);
    }
  }

  /**
   * Adds the application in dir as a stored version only, without starting it live.
   */
  public void registerVersion(File dir) {
    if (!LiveRebelSupport.isEnabled()) return;
    try {
      ApplicationRegistry.registerFromDir(dir, new VersionInfo());
    } catch (Throwable t) {
      LoggerFactory.getInstance().log("Failed to register version '" + dir + "':");
      LoggerFactory.getInstance().error(t);
    }
  }

  /**
   * Starts as the shared immutable empty list; the setter swaps the whole reference without
   * copying, and volatile makes the new collection visible to other threads.
   */
  private static volatile Collection excludePathsForDeletingOnUpdate = Collections.EMPTY_LIST;

  public void setExcludePathsForDeletingOnUpdate(Collection tempDirNames) {
    excludePathsForDeletingOnUpdate = tempDirNames;
  }

  /**
   * A read failure and a missing configuration end the same way: any exception from ConfigReader
   * is ignored, and when appName stays null only a trace line is written and nothing is
   * registered. For example, a directory without a liverebel.xml registers nothing.
   */
  public void registerDeployer(File dir, ApplicationDeployer deployer) {
    if (!LiveRebelSupport.isEnabled()) return;
    String appName = null;
    try {
      ParsedApplication app = ConfigReader.read(dir);
      if (app != null) appName = app.getName();
    } catch (Exception e) {
    }
    if (appName == null) {
      if (LoggerFactory.getInstance().isTraceEnabled()) LoggerFactory.getInstance().trace("No liverebel.xml found from '" + dir + "'.");
      return;
    }
    putDeployer(appName, deployer);
  }

  /**
   * Same rules as registerDeployer, but the name comes from the web configuration. The context is
   * stored before putDeployer, so a later registration under the same name replaces the context
   * even when its deployer is skipped as a duplicate.
   */
  static void registerServletDeployer(RebelServletContext context, ApplicationDeployer deployer) {
    if (!LiveRebelSupport.isEnabled()) return;
    String appName = null;
    try {
      ParsedApplication app = LiveRebelConfigReader.readWebConfig(context);
      if (app != null) appName = app.getName();
    } catch (Exception e) {
    }
    if (appName == null) {
      if (LoggerFactory.getInstance().isTraceEnabled()) LoggerFactory.getInstance().trace("No liverebel.xml found from '" + MiscUtil.identityToString(context)
          + "'.");
      return;
    }
    // The weak reference keeps the map from holding the context alive once nothing else refers to
    // it.
    servletContexts.put(appName, new WeakReference(context));
    putDeployer(appName, deployer);
  }

  /**
   * Servlet contexts by the application name in their liverebel.xml, held weakly.
   */
  private static final Map servletContexts = Collections.synchronizedMap(new HashMap());

  /**
   * Returns null both for a name that was never registered and for a context that has since been
   * collected.
   */
  static RebelServletContext getServletContext(String name) {
    WeakReference ref = (WeakReference) servletContexts.get(name);
    return ref == null ? null : (RebelServletContext) ref.get();
  }

  private static final Map deployers = Collections.synchronizedMap(new HashMap());

  /**
   * The first deployer per name wins; to replace it, removeDeployer must be called first.
   * Listeners run on the calling thread, inside this call.
   */
  private static void putDeployer(String name, ApplicationDeployer deployer) {
    if (!deployers.containsKey(name)) {
      deployers.put(name, deployer);
      notifyListeners(name, deployer);
    } else if (LoggerFactory.getInstance().isEnabled()) LoggerFactory.getInstance().log("Skippping application deployer '" + deployer + "' for application '" + name
        + "'.");
  }

  /**
   * Listeners are not told about the removal, and the log line is written only when a deployer was
   * actually present.
   */
  public static void removeDeployer(String name) {
    ApplicationDeployer deployer = (ApplicationDeployer) deployers.remove(name);
    if (deployer != null && LoggerFactory.getInstance().isEnabled()) LoggerFactory.getInstance().log("Removed application deployer '" + deployer
        + "' from application '" + name + "'.");
  }

  public static ApplicationDeployer getDeployer(String name) {
    return (ApplicationDeployer) deployers.get(name);
  }

  private static final Map listeners = Collections.synchronizedMap(new HashMap());

  /**
   * Locking the map's own monitor makes the get-then-put atomic with removeListener, which takes
   * the same lock. Copy-on-write lists let notifyListeners iterate without a lock while listeners
   * are added or removed.
   */
  private static List getOrCreateListeners(String name) {
    synchronized (listeners) {
      List res = (List) listeners.get(name);
      if (res == null) {
        res = new CopyOnWriteArrayList();
        listeners.put(name, res);
      }
      return res;
    }
  }

  private static void notifyListeners(String name, ApplicationDeployer deployer) {
    if (LoggerFactory.getInstance().isTraceEnabled()) LoggerFactory.getInstance().trace("Application deployer '" + deployer + "' added for application '" + name
        + "'.");
    // Reads without creating a list; a name with no list simply has no listeners to call.
    List res = (List) listeners.get(name);
    if (res != null) {
      Iterator ri = res.iterator();
      while (ri.hasNext()) {
        ApplicationListener al = (ApplicationListener) ri.next();
        notifyListener(al, deployer);
      }
    }
  }

  /**
   * A throwing listener is logged, and the remaining listeners and the caller continue normally.
   */
  private static void notifyListener(ApplicationListener listener, ApplicationDeployer deployer) {
    try {
      listener.onDeployerSet(deployer);
    } catch (Throwable e) {
      LoggerFactory.getInstance().echoPrefix("An error occured in an application listener while handling deployer set event:");
      LoggerFactory.getInstance().errorEcho(e);
    }
  }

  /**
   * A listener added after a deployer is already set is not called for that deployer, only for
   * later ones. Adding the same listener twice makes it run twice per event.
   */
  public static void addListener(String name, ApplicationListener listener) {
    List res = getOrCreateListeners(name);
    res.add(listener);
    if (LoggerFactory.getInstance().isEnabled()) LoggerFactory.getInstance().log("Added application listener " + MiscUtil.identityToString(listener) + " for application '"
        + name + "'.");
  }

  /**
   * An emptied list is dropped so the map does not keep names without listeners. The log line is
   * written even if the listener was not registered.
   */
  public static void removeListener(String name, ApplicationListener listener) {
    List res;
    synchronized (listeners) {
      res = (List) listeners.get(name);
      if (res != null) {
        res.remove(listener);
        if (res.isEmpty()) listeners.remove(name);
      }
    }
    if (LoggerFactory.getInstance().isEnabled()) LoggerFactory.getInstance().log("Removed application listener " + MiscUtil.identityToString(listener) + " for application '"
        + name + "'.");
  }
}
