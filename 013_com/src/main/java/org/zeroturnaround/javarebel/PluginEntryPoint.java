package org.zeroturnaround.javarebel;

/**
 *  JRebel plugins have to implement this interface during <code>Plugin</code> initialization.
 *  Implementers are interested in the time of initialization to allow any <code>Plugin</code>
 *  to initialize the JRebel system.  
 */
public interface PluginEntryPoint
{
  /**
   * This method is called during early initialization of JRebel as a java agent.
   * Implementations can initialize and configure the agent all it needs prior to any classes are actually loaded.
   */
  void preinit();
}
