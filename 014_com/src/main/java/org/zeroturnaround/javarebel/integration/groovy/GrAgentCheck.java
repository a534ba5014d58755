/*
 * Reports whether any JVM startup argument, read from the runtime MXBean, contains gragent.jar;
 * gives false when none does or the management classes cannot be loaded.
 */
package org.zeroturnaround.javarebel.integration.groovy;

import java.lang.management.ManagementFactory;
import java.util.Iterator;

public class GrAgentCheck {
  public static boolean isGroovyDebugAgentEnabled()
  {
    try {
      for (Iterator i = ManagementFactory.getRuntimeMXBean().getInputArguments().iterator();
        i.hasNext();)
      {
        Object obj = i.next();
        if (String.valueOf(obj).contains("gragent.jar"))
          return true;
      }
    }
    catch (NoClassDefFoundError e)
    {
    }
    return false;
  }
}
