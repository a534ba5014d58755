/*
 * Reports whether a Groovy debug agent jar appears among the JVM arguments.
 */
package org.zeroturnaround.javarebel.integration.groovy;

import java.util.List;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class GrAgentCheck
{
  /**
   * Groovy debugger can be attached with gragent.jar.
   */
  public static boolean isGroovyDebugAgentEnabled()
  {
    try
    {
      List<String> vmArguments = MiscUtil.getVmArguments();
      for (String arg : vmArguments)
      {
        if (arg.indexOf("gragent.jar") != -1) // groovy debugger in progress
          return true;
      }
      
      return false;
    }
    catch (NoClassDefFoundError e)
    {
      // If reading the VM arguments fails with NoClassDefFoundError, the agent is treated as
      // absent and the error is not propagated.
      return false;
    } 
  }
}
