/*
 * Contract for an agent's transformer: start an agent's entry method by class, method and
 * argument, and transform class bytes for a loader and module.
 */
package com.talnolio.jrebelbase.reorder;

import java.security.ProtectionDomain;

public interface JRebelTransformer {

  public void _jrLoadClassAndStartAgent(String className, String methodName, String arg) throws Throwable;

  public byte[] _jrTransform(Object module, ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer, boolean shared);
}
