/*
 * Implements Configuration by passing property, product-name and plugin queries to static helpers
 * and by keeping filter lists that decide which class loaders are excluded and which classes are
 * managed. Loader exclusion runs through one static list that every instance shares, and the
 * loader filter classes join it from their static initializers. isManagedClass consults the
 * per-instance managed lists, checking exclusions before inclusions. Monitored directories live in
 * an array that grows by copying.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassFilter;
import org.zeroturnaround.javarebel.ClassIdentityFilter;
import org.zeroturnaround.javarebel.ClassLoaderFilter;
import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public abstract class ConfigurationBase implements Configuration {

  private static final RebelLogger LOG = RebelLogger.getInstance("Core-SDK");

  /**
   * Starts empty and is replaced by a copy one slot longer on each addMonitoredDir call; the array
   * is never changed in place.
   */
  private File[] monitoredDirs;

  /**
   * Static, so every instance shares one loader-exclusion list. ExcludedLoaderFilter inserts
   * itself at index 0 and ExcludedLoaderNameFilter appends itself. Copy-on-write lets
   * isClassLoaderExcluded iterate while filters are being added.
   */
  private final static List classLoaderFilters = new CopyOnWriteArrayList();

  private final List includeManagedIdentityFilters;
  private final List excludeManagedIdentityFilters;

  private final List includeManagedFilters;
  private final List excludeManagedFilters;

  public ConfigurationBase() {
    monitoredDirs = new File[0];

    includeManagedIdentityFilters = new CopyOnWriteArrayList();
    excludeManagedIdentityFilters = new CopyOnWriteArrayList();
    includeManagedFilters = new CopyOnWriteArrayList();
    excludeManagedFilters = new CopyOnWriteArrayList();
  }

  public String getProperty(String name) {
    return PropertyReader.getProperty(name);
  }

  public boolean getBoolean(String name) {
    return PropertyReader.isTrueProperty(name);
  }

  public String getProductName() {
    return PluginConfig.getProductName();
  }

  public boolean isPluginEnabled(String name) {
    return PluginManager.isEnabled(name);
  }

  public int getCheckInterval() {
    return (PluginConfig.isResourceCache() ? 10000 : 1000); // 10 sec, 1 sec
  }

  public void addMonitoredDir(File dir) {
    // Grows by exactly one: with two dirs stored, a three-slot array is filled and the new dir
    // lands at index 2.
    File[] newMonitoredDirs = new File[monitoredDirs.length + 1];
    System.arraycopy(monitoredDirs, 0, newMonitoredDirs, 0, monitoredDirs.length);
    newMonitoredDirs[monitoredDirs.length] = dir;
    monitoredDirs = newMonitoredDirs;
  }

  public File[] getMonitoredDirs() {
    // Returns the stored array itself; since each add swaps in a new array, an earlier result does
    // not show dirs added later.
    return monitoredDirs;
  }

  public void addExcludeFilter(ClassLoader classLoader) {
    // The first call initializes ExcludedLoaderFilter, which puts its matcher at the front of the
    // shared list.
    ExcludedLoaderFilter.excludeLoader(classLoader);
    if (LOG.isInfoEnabled()) {
      LOG.info("Added exclude filter for entire " + MiscUtil.identityToString(classLoader));
    }
  }

  public void addExcludeFilter(String classLoaderClass) {
    // Matches only the exact runtime class name of a loader, so subclasses of a named loader class
    // are not excluded.
    ExcludedLoaderNameFilter.addExcludedName(classLoaderClass);
    if (LOG.isInfoEnabled()) {
      LOG.info("Added exclude filter for '" + classLoaderClass + "'");
    }
  }

  public void addExcludeFilter(ClassLoaderFilter filter) {
    classLoaderFilters.add(filter);
    if (LOG.isInfoEnabled()) {
      LOG.info("Added exclude filter " + MiscUtil.identityToString(filter));
    }
  }

  public boolean isClassLoaderExcluded(ClassLoader classLoader) {
    // When no restart is requested, every loader counts as excluded and no filter is consulted.
    if (!RebelFeatures.isRestartRequested()) return true;

    // Enter and exit are paired through finally, so exit runs even when a filter throws.
    MonitorFacade.enter();
    try {
      for (Iterator it = classLoaderFilters.iterator(); it.hasNext();) {
        ClassLoaderFilter filter = (ClassLoaderFilter) it.next();

        if (filter.matches(classLoader)) {
          if (LOG.isTraceEnabled()) {
            LOG.trace("Class loader '" + MiscUtil.identityToString(classLoader)
                    + "' rejected by " + MiscUtil.identityToString(filter));
          }
          // Records the verdict in the identity set, so later checks for this loader match at the
          // front of the list.
          ExcludedLoaderFilter.excludeLoader(classLoader);
          return true;
        }
      }

      return false;
    } finally {
      MonitorFacade.exit();
    }
  }

  public void clearManagedFilters() {
    // Only the four per-instance lists are emptied; the static loader-exclusion list and the
    // loader sets held by the managed filter classes keep their entries.
    includeManagedIdentityFilters.clear();
    excludeManagedIdentityFilters.clear();
    includeManagedFilters.clear();
    excludeManagedFilters.clear();
  }

  public void addIncludeManagedFilter(ClassLoader classLoader) {
    ManagedIncludedLoaderFilter.register(classLoader);
    if (LOG.isInfoEnabled()) {
      LOG.info("Added include managed filter for entire " + MiscUtil.identityToString(classLoader));
    }
  }

  public void addExcludeManagedFilter(ClassLoader classLoader) {
    ManagedExcludedLoaderFilter.register(classLoader);
    if (LOG.isInfoEnabled()) {
      LOG.info("Added exclude managed filter for entire " + MiscUtil.identityToString(classLoader));
    }
  }

  public void addIncludeManagedFilter(ClassIdentityFilter filter) {
    includeManagedIdentityFilters.add(filter);
    if (LOG.isInfoEnabled()) {
      LOG.info("Added include managed filter " + MiscUtil.identityToString(filter));
    }
  }

  public void addExcludeManagedFilter(ClassIdentityFilter filter) {
    excludeManagedIdentityFilters.add(filter);
    if (LOG.isInfoEnabled()) {
      LOG.info("Added exclude managed filter " + MiscUtil.identityToString(filter));
    }
  }

  public void addIncludeManagedFilter(ClassFilter filter) {
    includeManagedFilters.add(filter);
    if (LOG.isInfoEnabled()) {
      LOG.info("Added include managed filter " + MiscUtil.identityToString(filter));
    }
  }

  public void addExcludeManagedFilter(ClassFilter filter) {
    excludeManagedFilters.add(filter);
    if (LOG.isInfoEnabled()) {
      LOG.info("Added exclude managed filter " + MiscUtil.identityToString(filter));
    }
  }

  public boolean isManagedClass(ClassLoader loader, String className, Resource resource) {
    // Exclusion wins: a loader registered both to include and to exclude is reported unmanaged,
    // because this loop returns false before any include filter runs. With all lists empty the
    // result is false.
    for (Iterator it = excludeManagedIdentityFilters.iterator(); it.hasNext();) {
      if (((ClassIdentityFilter) it.next()).matches(loader, className)) {
        return false;
      }
    }

    for (Iterator it = excludeManagedFilters.iterator(); it.hasNext();) {
      if (((ClassFilter) it.next()).matches(loader, className, resource)) {
        return false;
      }
    }

    for (Iterator it = includeManagedIdentityFilters.iterator(); it.hasNext();) {
      if (((ClassIdentityFilter) it.next()).matches(loader, className)) {
        return true;
      }
    }

    for (Iterator it = includeManagedFilters.iterator(); it.hasNext();) {
      if (((ClassFilter) it.next()).matches(loader, className, resource)) {
        return true;
      }
    }

    return false;
  }

  public boolean isManagedClassExcluded(ClassLoader loader, String className) {
    // Consults only identity exclude filters, since no Resource is available for ClassFilter
    // matching; include filters play no part.
    for (Iterator it = excludeManagedIdentityFilters.iterator(); it.hasNext();) {
      if (((ClassIdentityFilter) it.next()).matches(loader, className)) {
        return true;
      }
    }

    return false;
  }

  static List getClassLoaderFilters() {
    // Hands out the live list so the loader filter classes can register themselves from their
    // static initializers.
    return classLoaderFilters;
  }

  static RebelLogger getLog() {
    return LOG;
  }
}
