package org.zeroturnaround.javarebel.integration.gae;

import java.security.Permission;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;

public class GAEHelper {

  private static final Logger log = LoggerFactory.getLogger("GAE");

  /**
   * Grants access to the getDeclared* methods of Class when they are called by JRebel.
   */
  public static boolean checkPermission(Permission perm) {
    // Started on every call and stopped in finally, so early returns and failures are timed too.
    StopWatch stopWatch = log.createStopWatch("GAEHelper#checkPermission");
    try {
      // Only RuntimePermission "accessDeclaredMembers" can be granted; every other permission gets
      // false.
      if (perm instanceof RuntimePermission) {
        if ("accessDeclaredMembers".equals(perm.getName())) {
          return areDeclaredMembersAccessedByJavaRebel(new Throwable().getStackTrace());
        }
      }
      // NB! Returning false means that the default implementation from SecurityManager is used.
      return false;
    } catch (Throwable t) {
      // Any failure denies nothing extra: false leaves the decision to the original checks.
      log.error(t); // Log, ignore and be safe!
      // NB! Returning false means that the default implementation from SecurityManager is used.
      return false;
    } finally {
      stopWatch.stop();
    }
  }

  /**
   * True only when a Class.getDeclared* frame is directly followed by a
   * com.talnolio.javarebel frame.
   */
  private static boolean areDeclaredMembersAccessedByJavaRebel(StackTraceElement[] stackTrace) {
    // Only the top of the stack is inspected, at most 10 elements
    int n = Math.min(stackTrace.length-1, 10); // -1 just to be sure there is one more element for further indexes anyway

    // i+1 stays in bounds: a 5-element trace gives n=4, so the last read is index 4. An empty
    // trace gives n=-1 and false.
    for (int i=0; i<n; i++) {
      StackTraceElement ste = stackTrace[i];
      if (Class.class.getName().equals(ste.getClassName()) &&
          ste.getMethodName().startsWith("getDeclared") &&
          stackTrace[i+1].getClassName().startsWith("com.talnolio.javarebel")) {
        // Caller must be Class and JavaRebel calling.
        return true;
      }
    }
    return false;
  }

}
