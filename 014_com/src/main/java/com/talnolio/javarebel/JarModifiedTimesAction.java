/*
 * Privileged wrapper for FileUtils2.getJarModifiedTimes; run calls readJarModifiedTimes, whose
 * RuntimeException for an unreadable jar passes through doPrivileged. The raw type makes the
 * caller cast.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;
import java.util.Map;

final class JarModifiedTimesAction implements PrivilegedAction {

  final File file;
  final PatternFilter filter;

  JarModifiedTimesAction(File file, PatternFilter filter) {
    this.file = file;
    this.filter = filter;
  }

  public Map<String, Long> getJarModifiedTimes() {
    return FileUtils2.readJarModifiedTimes(file, filter);
  }

  public Object run() {
    return getJarModifiedTimes();
  }
}
