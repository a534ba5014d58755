/*
 * Implements the Configuration contract by reading settings from ConfigProperties and PluginConfig
 * and by keeping lists of class loader and class filters. Loader and name exclusions are passed to
 * ExcludedLoaders and ExcludedNames, while loader filters stay in a static list that every
 * instance shares. The managed-class filters are per instance and live in four lists that
 * isManagedClass checks, exclude lists first. All lists are CopyOnWriteArrayList, so a check
 * iterates over a snapshot and a filter added during that check does not disturb it.
 */
package com.talnolio.javarebel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassFilter;
import org.zeroturnaround.javarebel.ClassIdentityFilter;
import org.zeroturnaround.javarebel.ClassLoaderFilter;
import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public abstract class BaseConfiguration implements Configuration {
  final static RebelLogger log = RebelLogger.getInstance("Core-SDK");
  
  @Override
  public String getProperty(String key) {
    return ConfigProperties.getString(key);
  }
  
  @Override
  public boolean getBoolean(String key) {
    return ConfigProperties.getSettings().getBoolean(key);
  }
  
  @Override
  public String getProductName() {
    return PluginConfig.getProductName();
  }
  
  @Override
  public boolean isPluginEnabled(String pluginId) {
    return PluginManager.isPluginEnabled(pluginId);
  }
  
  /**
   * Picks 10000 when PluginConfig reports the resource cache on and 1000 otherwise; for example,
   * with the cache on, callers get 10000.
   */
  @Override
  public int getCheckInterval() {
    return PluginConfig.isResourceCache() ? 10000 : 1000;
  }
  
  /**
   * Static, unlike the managed filter lists below, so a filter added through any instance affects
   * isClassLoaderExcluded on every instance.
   */
  final static List<ClassLoaderFilter> excludeLoaderFilters = new CopyOnWriteArrayList<ClassLoaderFilter>();
  
  @Override
  public void addExcludeFilter(ClassLoader classLoader) {
    ExcludedLoaders.add(classLoader);
    if (log.isInfoEnabled()) {
      log.info("Added exclude filter for entire " + MiscUtil.identityToString(classLoader));
    }
  }
  
  @Override
  public void addExcludeFilter(String classNamePrefix) {
    ExcludedNames.add(classNamePrefix);
    if (log.isInfoEnabled()) {
      log.info("Added exclude filter for '" + classNamePrefix + "'");
    }
  }
  
  @Override
  public void addExcludeFilter(ClassLoaderFilter classLoaderFilter) {
    excludeLoaderFilters.add(classLoaderFilter);
    if (log.isInfoEnabled()) {
      log.info("Added exclude filter " + MiscUtil.identityToString(classLoaderFilter));
    }
  }
  
  /**
   * Returns true on the first filter in insertion order that matches and records that loader in
   * ExcludedLoaders. An empty filter list gives false. This method does not itself consult
   * ExcludedLoaders or the filters added by loader.
   */
  @Override
  public boolean isClassLoaderExcluded(ClassLoader classLoader) {
    // When not enabled, every class loader counts as excluded.
    if (!PluginConfig.isActive()) {
      return true;
    }
    
    // Holds the GuardFacade counter while foreign filter code runs; the finally block releases it
    // even if matches throws, so enter and exit stay balanced.
    GuardFacade.enter();
    try {
      for (ClassLoaderFilter clf : excludeLoaderFilters) {
        if (clf.matches(classLoader)) {
          if (log.isTraceEnabled()) {
            log.trace("Class loader '" + MiscUtil.identityToString(classLoader) + "' rejected by " + MiscUtil.identityToString(clf));
          }
          ExcludedLoaders.add(classLoader); return true;
        } 
      } 
    } finally { GuardFacade.exit(); } 
    return false;
  }
  
  private final List<ClassIdentityFilter> includeIdentityFilters = new CopyOnWriteArrayList<ClassIdentityFilter>();
  private final List<ClassIdentityFilter> excludeIdentityFilters = new CopyOnWriteArrayList<ClassIdentityFilter>();
  private final List<ClassFilter> includeClassFilters = new CopyOnWriteArrayList<ClassFilter>();
  private final List<ClassFilter> excludeClassFilters = new CopyOnWriteArrayList<ClassFilter>();
  private final static boolean verbose = false;
  
  /**
   * Empties only the four per-instance lists; loaders registered through ManagedIncludedLoaders,
   * ManagedExcludedLoaders, ExcludedLoaders or ExcludedNames, and the static loader filters, are
   * left in place.
   */
  @Override
  public void clearManagedFilters() {
    includeIdentityFilters.clear();
    excludeIdentityFilters.clear();
    includeClassFilters.clear();
    excludeClassFilters.clear();
  }
  
  @Override
  public void addIncludeManagedFilter(ClassLoader classLoader) {
    ManagedIncludedLoaders.add(classLoader);
    if (log.isInfoEnabled()) {
      log.info("Added include managed filter for entire " + MiscUtil.identityToString(classLoader));
    }
  }
  
  @Override
  public void addExcludeManagedFilter(ClassLoader classLoader) {
    ManagedExcludedLoaders.add(classLoader);
    if (log.isInfoEnabled()) {
      log.info("Added exclude managed filter for entire " + MiscUtil.identityToString(classLoader));
    }
  }
  
  @Override
  public void addIncludeManagedFilter(ClassIdentityFilter classIdFilter) {
    includeIdentityFilters.add(classIdFilter);
    if (log.isInfoEnabled())
      log.info("Added include managed filter " + MiscUtil.identityToString(classIdFilter)); 
  }
  
  @Override
  public void addExcludeManagedFilter(ClassIdentityFilter classIdFilter) {
    excludeIdentityFilters.add(classIdFilter);
    if (log.isInfoEnabled())
      log.info("Added exclude managed filter " + MiscUtil.identityToString(classIdFilter)); 
  }
  
  @Override
  public void addIncludeManagedFilter(ClassFilter classIdFilter) {
    includeClassFilters.add(classIdFilter);
    if (log.isInfoEnabled())
      log.info("Added include managed filter " + MiscUtil.identityToString(classIdFilter)); 
  }
  
  @Override
  public void addExcludeManagedFilter(ClassFilter classIdFilter) {
    excludeClassFilters.add(classIdFilter);
    if (log.isInfoEnabled())
      log.info("Added exclude managed filter " + MiscUtil.identityToString(classIdFilter)); 
  }
  
  // Exclude filters take precedence over include filters.
  @Override
  public boolean isManagedClass(ClassLoader classLoader, String className, Resource classFile) {
    for (ClassIdentityFilter cif : excludeIdentityFilters) {
      if (cif.matches(classLoader, className)) {
        return false;
      } 
    } 
    for (ClassFilter cf : excludeClassFilters) {
      if (cf.matches(classLoader, className, classFile)) {
        return false;
      } 
    } 
    for (ClassIdentityFilter cif : includeIdentityFilters) {
      if (cif.matches(classLoader, className)) {
        return true;
      } 
    } 
    for (ClassFilter cf : includeClassFilters) {
      if (cf.matches(classLoader, className, classFile)) {
        return true;
      } 
    } 
    return false;
  }
  
  /**
   * Checks only the exclude identity filters, so a class rejected by an exclude ClassFilter can
   * still give false here while isManagedClass also gives false.
   */
  @Override
  public boolean isManagedClassExcluded(ClassLoader classLoader, String className) {
    for (ClassIdentityFilter cif : excludeIdentityFilters) {
      if (cif.matches(classLoader, className)) {
        return true;
      } 
    } 
    return false;
  }
}
