/*
 * Decides quickly whether a permission can be granted. The constructor collects absolute path
 * prefixes from the war directory and from the class path and web sources configured for it.
 * checkPermission grants a FilePermission whose name starts with one of those prefixes. It grants
 * accessDeclaredMembers only when a Class.getDeclared... frame in the current stack is called from
 * a fixed package prefix. Every other case, and any error, returns false.
 */
package org.zeroturnaround.javarebel.integration.gae;

import java.io.File;
import java.io.FilePermission;
import java.security.Permission;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.MiscIntegrationFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;

public class GAEHelper {
  
  private static final Logger log = LoggerFactory.getLogger("GAE");
  
  private final String[] allowedPathPrefixes;
  
  public GAEHelper(File warDir) {
    Set<String> prefixes = new HashSet<String>();
    prefixes.add(warDir.getAbsolutePath());
    addRebelSources(prefixes, RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(warDir));
    addRebelSources(prefixes, RebelXmlIntegrationFactory.getInstance().getRebelWebSources(warDir));
    log.info("Following path prefixes will be used for fast permission checks: {}", prefixes);
    // The set drops duplicate paths; the array is built once, so each check only loops over plain
    // strings.
    this.allowedPathPrefixes = prefixes.toArray(new String[0]);
  }
  
  private static void addRebelSources(Set<String> prefixes, RebelSource[] sources) {
    // A null source array adds nothing.
    if (sources != null) {
      for (int i = 0; i < sources.length; i++) {
        prefixes.add(sources[i].getDir().getAbsolutePath());
      }
    }
  }
  
  public boolean checkPermission(Permission perm) {
    StopWatch stopWatch = log.createStopWatch("GAEHelper#checkPermission");
    try {
      
      if (perm instanceof RuntimePermission && "accessDeclaredMembers".equals(perm.getName())) {
        StackTraceElement stackTrace[] = MiscIntegrationFactory.getInstance().getCurrentStackTrace(10);
        if (areDeclaredMembersAccessedByJavaRebel(stackTrace)) {
          return true;
        } else {
          return false;
        }
      } else if (perm instanceof FilePermission) {
        for (int i = 0; i < allowedPathPrefixes.length; i++) {
          // This is a plain prefix test on the name as given: a prefix /app also matches
          // /app2/file, and no path normalization is done.
          if (perm.getName().startsWith(allowedPathPrefixes[i])) {
            return true;
          }
        }
      }
      
      return false;
      
    } catch(Throwable t) {
      log.error(t);
      return false;
    } finally {
      stopWatch.stop();
    }
  }
  
  private static boolean areDeclaredMembersAccessedByJavaRebel(StackTraceElement stackTrace[]) {
    // At most ten frames are scanned, matching the depth of ten asked for above. A match needs
    // frame i to be Class.getDeclared... and frame i + 1, its caller, to start with the fixed
    // prefix.
    int len = Math.min(stackTrace.length, 10);
    for (int i = 0; i < len; i++) {
      StackTraceElement stackElement = stackTrace[i];
      if ("java.lang.Class".equals(stackElement.getClassName()) &&
          stackElement.getMethodName().startsWith("getDeclared")) {
        StackTraceElement nextStackElement = stackTrace[i + 1];
        if (nextStackElement.getClassName().startsWith("com.talnolio.javarebel")) {
          return true;
        }
      }
    }
    return false;
  }
}
