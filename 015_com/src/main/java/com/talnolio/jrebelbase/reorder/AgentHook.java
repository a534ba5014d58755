/*
 * Callback interface through which the reorder bootstrap starts an agent's init method and runs
 * that agent's class transformation.
 */
package com.talnolio.jrebelbase.reorder;

import java.security.ProtectionDomain;

public interface AgentHook {

  void _jrloadClassAndStartAgent(String className, String methodname, String optionsString) throws Throwable;

  byte[] _jr$transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
      ProtectionDomain protectionDomain, byte[] classfileBuffer, boolean canRetransform);

}
