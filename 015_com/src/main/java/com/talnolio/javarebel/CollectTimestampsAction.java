/*
 * Defers FileUtils.collectTimestamps for one file and filter to privileged execution; run returns
 * that map unchanged, typed as Object because the action is a raw PrivilegedAction.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;
import java.util.Map;

final class CollectTimestampsAction implements PrivilegedAction {

  final File file;
  final PathFilter2 filter;

  CollectTimestampsAction(File file, PathFilter2 filter) {
    this.file = file;
    this.filter = filter;
  }

  public Map<String,Long> collectTimestamps() {
    return FileUtils.collectTimestamps(file, filter);
  }

  @Override
  public Object run() {
    return collectTimestamps();
  }
}
