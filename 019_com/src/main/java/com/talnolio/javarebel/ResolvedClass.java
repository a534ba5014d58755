/*
 * Pairs a resolved class name with loading through a ClassLoaderContext.
 */
package com.talnolio.javarebel;

public interface ResolvedClass {

  String getName();

  Class<?> loadClass(ClassLoaderContext context) throws ClassNotFoundException;

}
