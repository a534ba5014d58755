/*
 * Filters resource files so that a path relative to its root is accepted only once across roots,
 * unless the current root is marked rebel. setRoot is called before each root's files are checked;
 * clear forgets every recorded path and the root. Canonical paths already accepted are let through
 * again.
 */
package org.zeroturnaround.javarebel.spring;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

class LocalSessionFactoryBeanHelper$DuplicatePathFilter implements LocalSessionFactoryBeanHelper$PathFilter {

  private final Set fullPaths  = new HashSet();
  private final Set relativePaths  = new HashSet();
  private File root;
  private boolean isRebel;
  /**
   * Identity string plus the given name, used only to tell filters apart in trace messages.
   */
  private final String id;
  public LocalSessionFactoryBeanHelper$DuplicatePathFilter(String name) {
    id = MiscUtil.identityToString(this)+" "+name;
  }

  public boolean acceptFile(File f) {
    // With no root set there is nothing to compare against, so every file is accepted.
    if (root == null) {
      LocalSessionFactoryBeanHelper.getLog().trace("PathFilter: ("+id+") (root == null) accept file "+f.getAbsolutePath());
      return true;
    }
    
    String fullPath;
    try {
      fullPath = f.getCanonicalPath();
    }
    catch (IOException e) {
      LocalSessionFactoryBeanHelper.getLog().error(e);
      // A file whose canonical path cannot be resolved is accepted rather than dropped.
      return true;
    }
    if (fullPaths.contains(fullPath)) {
      LocalSessionFactoryBeanHelper.getLog().trace("PathFilter: ("+id+") accept, because fullpath already exists "+fullPath);
      return true;
    }
    
    // URI.relativize returns the file URI unchanged when it is not under root, so such files are
    // keyed by their full path.
    String relativePath = root.toURI().relativize(f.toURI()).getPath();
    boolean added = relativePaths.add(relativePath);
    // Example: root A accepts A/x.xml and records relative path x.xml; after setRoot(B, false),
    // B/x.xml finds x.xml already recorded and is rejected, but with setRoot(B, true) it is
    // accepted.
    boolean result = added || isRebel;
    if (result) {
      LocalSessionFactoryBeanHelper.getLog().trace("PathFilter: ("+id+") accept, because added || isRebel "+f.getAbsolutePath() + " "+added+" "+ isRebel);
      fullPaths.add(fullPath);
    } else {
      LocalSessionFactoryBeanHelper.getLog().trace("PathFilter ("+id+") filtered out duplicate resource: "+fullPath);
    }
    return result;
  }

  public void clear(){
    fullPaths.clear();
    relativePaths.clear();
    root = null;
    isRebel = false;
  }
  public void setRoot(File root, boolean isRebel) {
    this.root = root;
    this.isRebel = isRebel;
  }
}
