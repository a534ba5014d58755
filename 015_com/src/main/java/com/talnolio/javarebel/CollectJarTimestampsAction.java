/*
 * Defers FileUtils.collectJarTimestamps for one file and filter to privileged execution; run
 * returns the same map, typed as Object because the action is a raw PrivilegedAction.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;
import java.util.Map;

final class CollectJarTimestampsAction implements PrivilegedAction {

  final File file;
  final PathFilter2 filter;

  CollectJarTimestampsAction(File file, PathFilter2 filter) {
    this.file = file;
    this.filter = filter;
  }

  public Map<String,Long> collectJarTimestamps() {
    return FileUtils.collectJarTimestamps(file, filter);
  }

  @Override
  public Object run() {
    return collectJarTimestamps();
  }
}
