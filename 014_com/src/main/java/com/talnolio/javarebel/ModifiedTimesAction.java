/*
 * Privileged wrapper for FileUtils2.getModifiedTimes; run calls collectModifiedTimes with the
 * stored base directory and filter, and the raw type makes the caller cast.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;
import java.util.Map;

final class ModifiedTimesAction implements PrivilegedAction {

  final File file;
  final PatternFilter filter;

  ModifiedTimesAction(File file, PatternFilter filter) {
    this.file = file;
    this.filter = filter;
  }

  public Map<String, Long> getModifiedTimes() {
    return FileUtils2.collectModifiedTimes(file, filter);
  }

  public Object run() {
    return getModifiedTimes();
  }
}
