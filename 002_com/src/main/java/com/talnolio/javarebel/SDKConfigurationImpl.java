/*
 * Implements the SDK configuration on top of PluginConfig settings and the plugin manager, and
 * holds the filters that decide which class loaders are excluded and which classes are managed.
 * Loader-exclusion filters sit in a static list shared by all instances, while managed-class
 * filters are per instance. The lists are CopyOnWriteArrayList, so lookups iterate a snapshot
 * while filters may be added from other threads. isManagedClass gives exclusions precedence over
 * inclusions.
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

public class SDKConfigurationImpl implements Configuration, PropertyProvider {

  static final Logger2 log = Logger2.getLogger("Core-SDK");
  
  @Override
  public String getProperty(String name) {
    return PluginConfig.getSetting(name);
  }

  @Override
  public boolean getBoolean(String name) {
    return PluginConfig.getBooleanSetting(name);
  }

  @Override
  public boolean getBoolean(String name, boolean missingValue) {
    // Passes missingValue on to the PluginConfig overload as the fallback for this setting.
    return PluginConfig.getSetting(name, missingValue);
  }

  @Override
  public String getProductName() {
    return PluginConfig.getProductName();
  }

  @Override
  public boolean isPluginEnabled(String pluginId) {
    return PluginManager.isPluginEnabled(pluginId);
  }
  
  @Override
  public int getCheckInterval() {
    return PluginConfig.getReloadCheckInterval();
  }

  //
  // Filter API
  //
  
  static final List<ClassLoaderFilter> loaderFilters = new CopyOnWriteArrayList<ClassLoaderFilter>();
  
  @Override
  public void addExcludeFilter(ClassLoader cl) {
    // Whole-loader exclusions go to ExcludedLoaderFilter rather than into loaderFilters.
    ExcludedLoaderFilter.exclude(cl);
    if (log.isInfoEnabled()) {
      log.info("Added exclude filter for entire " + MiscUtil.identityToString(cl));
    }
  }
  
  @Override
  public void addExcludeFilter(String classLoaderClass) {
    ExcludedLoaderNameFilter.exclude(classLoaderClass);
    if (log.isInfoEnabled()) {
      log.info("Added exclude filter for '" + classLoaderClass + "'");
    }
  }

  @Override
  public void addExcludeFilter(ClassLoaderFilter filter) {
    // Added filters are consulted in insertion order by isClassLoaderExcluded; duplicates are not
    // checked, so the same filter can be added twice.
    loaderFilters.add(filter);
    if (log.isInfoEnabled()) {
      log.info("Added exclude filter " + MiscUtil.identityToString(filter));
    }
  }
  
  @Override
  public boolean isClassLoaderExcluded(ClassLoader loader) {
    if (!RebelFlags.isDebuggerIntegration()) {
      // without debugger integration every class loader is excluded
      return true;
    }

    // Enter and exit are paired by the finally block, so the guard is left even when a filter
    // throws.
    NestedActivityGuard.enter();

    try {
      // The first matching filter decides; e.g. when filters A and B both match, only A is logged
      // as the excluder. With no filters registered, no loader is excluded.
      for (ClassLoaderFilter filter : loaderFilters) {
        if (filter.matches(loader)) {
          // A matching loader is recorded in ExcludedLoaderFilter. It is logged only on first
          // recording, but true is returned every time.
          if (ExcludedLoaderFilter.exclude(loader)) {
            if (log.isInfoEnabled()) {
              log.info("Class loader '{}' exclude by {}",
                      MiscUtil.identityToString(loader), MiscUtil.identityToString(filter));
            }
          }
          return true;
        }
      }
      return false;
    } finally {
      NestedActivityGuard.exit();
    }
  }

  // managed class filters by identity
  private final List<ClassIdentityFilter> includeIdentityFilters = new CopyOnWriteArrayList<ClassIdentityFilter>();
  private final List<ClassIdentityFilter> excludeIdentityFilters = new CopyOnWriteArrayList<ClassIdentityFilter>();

  // ... by identity and resource
  private final List<ClassFilter> includeFilters = new CopyOnWriteArrayList<ClassFilter>();
  private final List<ClassFilter> excludeFilters = new CopyOnWriteArrayList<ClassFilter>();

  private static final boolean verboseFiltering = false;

  @Override
  public void clearManagedFilters() {
    // Only the four per-instance lists are cleared; loaders registered through
    // ManagedIncludedLoaderFilter or ManagedExcludedLoaderFilter are kept.
    this.includeIdentityFilters.clear();
    this.excludeIdentityFilters.clear();
    this.includeFilters.clear();
    this.excludeFilters.clear();
  }

  @Override
  public void addIncludeManagedFilter(ClassLoader loader) {
    // Whole-loader managed filters go to static registries, not this instance's lists, so
    // isManagedClass here does not consult them.
    ManagedIncludedLoaderFilter.register(loader);
    if (log.isInfoEnabled()) {
      log.info("Added include managed filter for entire " + MiscUtil.identityToString(loader));
    }
  }

  @Override
  public void addExcludeManagedFilter(ClassLoader loader) {
    ManagedExcludedLoaderFilter.register(loader);
    if (log.isInfoEnabled()) {
      log.info("Added exclude managed filter for entire " + MiscUtil.identityToString(loader));
    }
  }

  @Override
  public void addIncludeManagedFilter(ClassIdentityFilter filter) {
    includeIdentityFilters.add(filter);
    if (log.isInfoEnabled()) {
      log.info("Added include managed filter " + MiscUtil.identityToString(filter));
    }
  }

  @Override
  public void addExcludeManagedFilter(ClassIdentityFilter filter) {
    excludeIdentityFilters.add(filter);
    if (log.isInfoEnabled()) {
      log.info("Added exclude managed filter " + MiscUtil.identityToString(filter));
    }
  }

  @Override
  public void addIncludeManagedFilter(ClassFilter filter) {
    includeFilters.add(filter);
    if (log.isInfoEnabled()) {
      log.info("Added include managed filter " + MiscUtil.identityToString(filter));
    }
  }

  @Override
  public void addExcludeManagedFilter(ClassFilter filter) {
    excludeFilters.add(filter);
    if (log.isInfoEnabled()) {
      log.info("Added exclude managed filter " + MiscUtil.identityToString(filter));
    }
  }

  /**
   * Runs four passes: identity excludes, resource-aware excludes, identity includes, then
   * resource-aware includes. A class matched by both an exclude and an include filter is
   * unmanaged, and so is a class matched by none; e.g. with all lists empty every call returns
   * false.
   */
  @Override
  public boolean isManagedClass(ClassLoader loader, String className, Resource resource) {
    // negatives take precedence
    for (ClassIdentityFilter filter : this.excludeIdentityFilters) {
      if (filter.matches(loader, className)) return false;
    }

    for (ClassFilter filter : this.excludeFilters) {
      if (filter.matches(loader, className, resource)) return false;
    }

    // positive checks
    for (ClassIdentityFilter filter : this.includeIdentityFilters) {
      if (filter.matches(loader, className)) return true;
    }

    for (ClassFilter filter : this.includeFilters) {
      if (filter.matches(loader, className, resource)) return true;
    }

    return false;
  }

  /**
   * Looks only at identity exclude filters and ignores the resource-aware ones, so it can return
   * false for a class that isManagedClass would reject.
   */
  @Override
  public boolean isManagedClassExcluded(final ClassLoader loader, final String className) {
    // check if class is in exclude managed filter
    for (ClassIdentityFilter filter : this.excludeIdentityFilters) {
      if (filter.matches(loader, className)) return true;
    }
    return false;
  }

@Override
public Resource getClassResource(ClassLoader cl, String className) {
	ClassLoaderRegistration reg = ClassLoaderRegistry.getRuntime(cl);
	// A loader without a runtime registration yields null without any lookup.
	if (reg == null) return null;
	
	Resource r = null;
	try {
		// A StacklessRuntimeException from the lookup is swallowed and reported as null, the same
		// as a missing resource.
		r = reg.findResourceFor(className);
	} catch (StacklessRuntimeException e) {
		// ignored
	}
	return r;
}
}
