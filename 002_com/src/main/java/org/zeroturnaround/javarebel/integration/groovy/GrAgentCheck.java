/*
 * Reports whether any JVM argument contains gragent.jar. It returns false when nothing matches,
 * when the list is empty, or when a NoClassDefFoundError occurs during the lookup.
 */
package org.zeroturnaround.javarebel.integration.groovy;

import java.util.Iterator;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class GrAgentCheck {


   public static boolean isGroovyDebugAgentEnabled() {
      try {
         Iterator iterator = MiscUtil.getVmArguments().iterator();

         String arg;
         do {
            if(!iterator.hasNext()) {
               return false;
            }

            arg = (String)iterator.next();
         } while(-1 == arg.indexOf("gragent.jar"));

         return true;
      } catch (NoClassDefFoundError e) {
         return false;
      }
   }
}
