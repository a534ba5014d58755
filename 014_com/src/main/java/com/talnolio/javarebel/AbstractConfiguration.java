/*
 * Holds the agent configuration behind the Configuration interface. Property, product-name and
 * plugin queries pass straight to ConfigProperties, RebelConfig and PluginManager. The instance
 * itself keeps monitored directories and the filters that decide which class loaders and classes
 * are handled. Class loader exclusion reads the static loaderFilters list, which all instances
 * share, and records each rejected loader through ExcludedLoaderFilter. Managed-class decisions
 * read four per-instance lists filled by the add methods, and the exclude lists are checked before
 * the include lists.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassFilter;
import org.zeroturnaround.javarebel.ClassIdentityFilter;
import org.zeroturnaround.javarebel.ClassLoaderFilter;
import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public abstract class AbstractConfiguration implements Configuration {

  static final CoreLogger log = CoreLogger.getInstance("Core-SDK");

  /**
   * @see PropertyReader#getProperty(String)
   */
  public String getProperty(String name) {
    return ConfigProperties.getString(name);
  }

  /**
   * @see PropertyReader#getBooleanProperty(String)
   */
  public boolean getBoolean(String name) {
    return ConfigProperties.getSettings().getBoolean(name);
  }

  /**
   * @see RebelConfig#getProductName()
   */
  public String getProductName() {
    return RebelConfig.getProductName();
  }

  /**
   * @see PluginManager#isPluginEnabled(String)
   */
  public boolean isPluginEnabled(String name) {
    return PluginManager.isPluginEnabled(name);
  }

  /**
   * Returns the check interval based on {@link RebelConfig#isResourceCache()} property.
   * 
   * @return check interval in milliseconds
   */
  public int getCheckInterval() {
    // With the resource cache on, changes are polled every 10000 ms (10 s); otherwise every 1000
    // ms.
    return RebelConfig.isResourceCache() ? 10000 : 1000;
  }

  // monitored dirs

  private File[] monitoredDirs = new File[0];

  /**
   * Grows the array by one on each call by copying into a new array and swapping the reference, so
   * an array already returned by getMonitoredDirs keeps its old contents; duplicates and null are
   * stored as given.
   */
  public void addMonitoredDir(File dir) {
    File[] tmp = new File[monitoredDirs.length + 1];
    System.arraycopy(monitoredDirs, 0, tmp, 0, monitoredDirs.length);
    tmp[monitoredDirs.length] = dir;
    monitoredDirs = tmp;
  }

  /**
   * Returns the internal array itself, not a copy, so writing into it changes this configuration's
   * array.
   */
  public File[] getMonitoredDirs() {
    return monitoredDirs;
  }

  // exclude filter

  static final List<ClassLoaderFilter> loaderFilters = new CopyOnWriteArrayList<ClassLoaderFilter>();

  /**
   * Adds this exact loader to ExcludedLoaderFilter's set; the log message is only built when info
   * logging is on.
   */
  public void addExcludeFilter(ClassLoader loader) {
    ExcludedLoaderFilter.exclude(loader);
    if (log.isInfoEnabled()) {
      log.info("Added exclude filter for entire " + MiscUtil.identityToString(loader));
    }
  }

  /**
   * ExcludedLoaderNameFilter compares this name with the class name of each loader tested, so
   * every loader of that class is excluded.
   */
  public void addExcludeFilter(String loaderName) {
    ExcludedLoaderNameFilter.exclude(loaderName);
    if (log.isInfoEnabled()) {
      log.info("Added exclude filter for '" + loaderName + "'");
    }
  }

  public void addExcludeFilter(ClassLoaderFilter filter) {
    loaderFilters.add(filter);
    if (log.isInfoEnabled()) {
      log.info("Added exclude filter " + MiscUtil.identityToString(filter));
    }
  }

  /**
   * Returns true for every loader while RebelConfig reports the agent inactive. Otherwise it walks
   * loaderFilters in insertion order and returns true at the first match, or false if none match
   * or the list is empty.
   */
  public boolean isClassLoaderExcluded(ClassLoader loader) {
    if (!RebelConfig.isActive()) {
      return true;
    }
    // enter and exit bracket the filter walk; exit sits in finally so the pair stays balanced even
    // when a filter throws.
    ReloadStateB.enter();
    try {
      for (ClassLoaderFilter filter : loaderFilters) {
        if (filter.matches(loader)) {
          if (log.isTraceEnabled()) {
            log.trace("Class loader '" + MiscUtil.identityToString(loader) + "' rejected by " + MiscUtil.identityToString(filter));
          }
          // Records the rejected loader in ExcludedLoaderFilter's set, whose matches method
          // reports true for it from then on.
          ExcludedLoaderFilter.exclude(loader);
          return true;
        }
      }
      return false;
    } finally {
      ReloadStateB.exit();
    }
  }

  // include/exclude filters

  private final List<ClassIdentityFilter> includeIdentityFilters = new CopyOnWriteArrayList<ClassIdentityFilter>();
  private final List<ClassIdentityFilter> excludeIdentityFilters = new CopyOnWriteArrayList<ClassIdentityFilter>();
  private final List<ClassFilter>         includeFilters         = new CopyOnWriteArrayList<ClassFilter>();
  private final List<ClassFilter>         excludeFilters         = new CopyOnWriteArrayList<ClassFilter>();

  /**
   * Empties only the four managed-class lists; loaderFilters and the monitored directories are
   * untouched, and any filter removed here has to be added again through the add methods.
   */
  public void clearManagedFilters() {
    includeIdentityFilters.clear();
    excludeIdentityFilters.clear();
    includeFilters.clear();
    excludeFilters.clear();
  }

  private static final boolean debugFlag = false;

  public void addIncludeManagedFilter(ClassLoader loader) {
    ManagedLoaderFilter.register(loader);
    if (log.isInfoEnabled()) {
      log.info("Added include managed filter for entire " + MiscUtil.identityToString(loader));
    }
  }

  /**
   * Adds the loader to ManagedExcludedLoaderFilter's set, whose filter matches every class name
   * for a loader in that set.
   */
  public void addExcludeManagedFilter(ClassLoader loader) {
    ManagedExcludedLoaderFilter.exclude(loader);
    if (log.isInfoEnabled()) {
      log.info("Added exclude managed filter for entire " + MiscUtil.identityToString(loader));
    }
  }

  public void addIncludeManagedFilter(ClassIdentityFilter filter) {
    includeIdentityFilters.add(filter);
    if (log.isInfoEnabled()) {
      log.info("Added include managed filter " + MiscUtil.identityToString(filter));
    }
  }

  public void addExcludeManagedFilter(ClassIdentityFilter filter) {
    excludeIdentityFilters.add(filter);
    if (log.isInfoEnabled()) {
      log.info("Added exclude managed filter " + MiscUtil.identityToString(filter));
    }
  }

  public void addIncludeManagedFilter(ClassFilter filter) {
    includeFilters.add(filter);
    if (log.isInfoEnabled()) {
      log.info("Added include managed filter " + MiscUtil.identityToString(filter));
    }
  }

  public void addExcludeManagedFilter(ClassFilter filter) {
    excludeFilters.add(filter);
    if (log.isInfoEnabled()) {
      log.info("Added exclude managed filter " + MiscUtil.identityToString(filter));
    }
  }

  /**
   * Return true if the given class should be managed (managed = included, not excluded).
   * 
   * @param loader the defining {@link ClassLoader}, or null for bootstrap loader
   * @param classname fully qualified class name in dot notation
   * @param source source of the class bytes
   * @return true if the class should be managed, false o/w
   */
  public boolean isManagedClass(ClassLoader loader, String classname, Resource source) {
    // reject explicitly excluded
    for (ClassIdentityFilter filter : excludeIdentityFilters) {
      // Exclusion is checked first, so a class that matches both an exclude and an include filter
      // is not managed; identity filters run before the filters that also see the source.
      if (filter.matches(loader, classname)) {
        if (debugFlag && log.isTraceEnabled()) {
          log.trace("Managed class " + classname + " excluded");
        }
        return false;
      }
    }
    for (ClassFilter filter : excludeFilters) {
      if (filter.matches(loader, classname, source)) {
        if (debugFlag && log.isTraceEnabled()) {
          log.trace("Managed class " + classname + " excluded");
        }
        return false;
      }
    }
    // look for included
    for (ClassIdentityFilter filter : includeIdentityFilters) {
      // Reached only when no exclude filter matched. For example, a class matched only by an
      // include ClassFilter falls through this loop and returns true in the next one.
      if (filter.matches(loader, classname)) {
        if (debugFlag && log.isTraceEnabled()) {
          log.trace("Managed class " + classname + " included");
        }
        return true;
      }
    }
    for (ClassFilter filter : includeFilters) {
      if (filter.matches(loader, classname, source)) {
        if (debugFlag && log.isTraceEnabled()) {
          log.trace("Managed class " + classname + " included");
        }
        return true;
      }
    }
    if (debugFlag && log.isTraceEnabled()) {
      log.trace("Managed class " + classname + " not included");
    }
    // With both include lists empty, or no include filter matching, the class is not managed.
    return false;
  }

  /**
   * Returns whether a managed class should be explicitly excluded. This does not depend on the
   * class source.
   * 
   * @param loader the defining {@link ClassLoader}, or null for bootstrap loader
   * @param classname fully qualified class name in dot notation
   * @return true if the class should be excluded, false o/w
   */
  public boolean isManagedClassExcluded(ClassLoader loader, String classname) {
    // Consults only the identity exclude list, so exclusions made by ClassFilter instances, which
    // need the source, are not reported here.
    for (ClassIdentityFilter filter : excludeIdentityFilters) {
      if (filter.matches(loader, classname)) {
        if (debugFlag && log.isTraceEnabled()) {
          log.trace("Managed class " + classname + " excluded");
        }
        return true;
      }
    }
    return false;
  }
}
