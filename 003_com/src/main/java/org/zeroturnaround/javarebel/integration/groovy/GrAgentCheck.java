/*
 * Scans the JVM's startup arguments for any that mention gragent.jar, answering true at the first
 * match and false otherwise.
 */
package org.zeroturnaround.javarebel.integration.groovy;

import java.util.Iterator;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class GrAgentCheck {
  public static boolean isGroovyDebugAgentEnabled() {
    try {
      for (Iterator i = MiscUtil.getVmArguments().iterator(); i.hasNext();) {
        // String.valueOf turns a null entry into "null" instead of throwing.
        String arg = String.valueOf(i.next());
        if (arg.contains("gragent.jar")) { //$NON-NLS-1$
          return true;
        }
      }
    } catch (NoClassDefFoundError e) {
      // MiscUtil is not available in this JRebel version
    }
    return false;
  }
}
