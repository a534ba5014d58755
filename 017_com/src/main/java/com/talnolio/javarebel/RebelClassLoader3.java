/*
 * The operations a class-defining loader offers: defining classes, defining internal classes,
 * finding loaded classes and exposing its ClassCatalog.
 */
package com.talnolio.javarebel;

import java.security.ProtectionDomain;

public interface RebelClassLoader3 {
	Class defineRebelClass(String name, byte[] bytes, ProtectionDomain domain);
	Class defineInternalClass(String name, byte[] bytes, ProtectionDomain domain);
	Class findLoaded(String name);
	ClassCatalog getRebelRuntime();
}
