/*
 * Turns class bytes, a name, a loader and a ProtectionDomain into a Class.
 */
package org.zeroturnaround.jrebel.core.glassfish.ejb.container;

import java.security.ProtectionDomain;

public interface JrClassDefiner {
  public Class<?> jrDefineClass(ClassLoader classLoader, String className, byte[] bufz, ProtectionDomain pd);
}
