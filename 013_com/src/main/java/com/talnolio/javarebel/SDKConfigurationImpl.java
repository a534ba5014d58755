/*
 * Holds which classes are managed for reloading and which directories are monitored.
 * isManagedClass consults two filter lists, exclusions before inclusions, and class resources are
 * looked up through the loader's rebel runtime.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.javarebel.ClassFilter;
import org.zeroturnaround.javarebel.ClassResource;
import org.zeroturnaround.javarebel.Configuration;

/**
 * Minimal Configuration implementation.
 */
public class SDKConfigurationImpl implements Configuration {

  private List includeManagedFilters = new ArrayList();
  
  private List excludeManagedFilters = new ArrayList();
  
  private File[] dirs = new File[0];
  
  /**
   * Adds a folder to watch.
   */
  public void addMonitoredDir(File dir) {
    // Each addition replaces the array with a copy one element longer, so arrays returned earlier
    // keep their old contents.
    File[] tmp = new File[dirs.length +1];
    System.arraycopy(dirs, 0, tmp, 0, dirs.length);
    tmp[dirs.length] = dir;
    dirs = tmp;
  }
  
  public File[] getMonitoredDirs() {
    // Returns the internal array itself, so writing to its elements changes this configuration.
    return dirs;
  }
  
  public void clearManagedFilters() {
    includeManagedFilters.clear();
    excludeManagedFilters.clear();

    // Clearing leaves a WebAppClassFilter bound to this configuration as the only exclusion.
    addExcludeManagedFilter(new WebAppClassFilter(this));
  }

  public void addExcludeManagedFilter(ClassFilter filter) {
    excludeManagedFilters.add(filter);
  }

  public void addIncludeManagedFilter(ClassFilter filter) {
    includeManagedFilters.add(filter);
  }

  /**
   * Determines if given class should be managed.
   */
  public boolean isManagedClass(ClassLoader cl, String className, ClassResource cr) {
    // exclusions take precedence over inclusions
    for (Iterator i = excludeManagedFilters.iterator(); i.hasNext(); ) {
      if (((ClassFilter)i.next()).matches(cl, className, cr)) {
        return false;
      }
    }
    for (Iterator i = includeManagedFilters.iterator(); i.hasNext(); ) {
      if (((ClassFilter)i.next()).matches(cl, className, cr)) {
        return true;
      }
    }
    // A class that no filter matches is not managed, and that includes the case where both lists
    // are empty.
    return false;
  }

  public ClassResource getClassResource(ClassLoader cl, String className) {
    RebelRuntime rt = RebelClassLoaders.getRebelRuntime(cl);
    // A loader that is neither a rebel host nor registered yields no runtime, and so no resource.
    if (rt == null) {
      return null;
    }
    return rt.getClassResource2(className);
  }
}
