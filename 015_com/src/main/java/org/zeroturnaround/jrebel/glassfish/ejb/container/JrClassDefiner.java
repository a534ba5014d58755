/*
 * Contract for defining a class from its bytes in a given loader and protection domain.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import java.security.ProtectionDomain;

public interface JrClassDefiner {

    public Class<?> jrDefineClass(ClassLoader classLoader, String className, byte[] classBytes, ProtectionDomain protectionDomain);

}
