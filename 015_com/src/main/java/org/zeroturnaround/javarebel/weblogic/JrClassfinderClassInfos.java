/*
 * Declares hooks for getting a class finder, filling and reinitializing class information from it,
 * and recording jar classes, with finders passed as untyped objects.
 */
package org.zeroturnaround.javarebel.weblogic;

public interface JrClassfinderClassInfos {
  Object jrGetCompositeClassFinder();

  void jrPopulateClassInfos(Object paramClassFinder);

  void jrPopulateClassInfos(Object paramClassFinder, Class<?>[] paramArrayOfClass);

  String jrGetClassPath(Object paramClassFinder);

  boolean jrSoftReinitializeClassInfos();

  boolean jrReinitializeClassInfos();

  boolean canReinitializeClassInfos();

  void jrInitHelper(Object paramObject);

  void jrRecordJarClasses(Object paramObject);
}
