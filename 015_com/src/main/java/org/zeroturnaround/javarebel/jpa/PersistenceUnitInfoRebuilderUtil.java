/*
 * Keeps one JrPersistenceUnitInfoRebuilder per thread: set stores it, and get returns it, or null
 * after clear or on threads that never called set.
 */
package org.zeroturnaround.javarebel.jpa;

public class PersistenceUnitInfoRebuilderUtil {

 private final static ThreadLocal<JrPersistenceUnitInfoRebuilder> currentRebuilder = new ThreadLocal<JrPersistenceUnitInfoRebuilder>();

 public static void set(JrPersistenceUnitInfoRebuilder rebuilder) {
    currentRebuilder.set(rebuilder);
 }

 public static void clear() {
   currentRebuilder.set(null);
 }

 public static JrPersistenceUnitInfoRebuilder get() {
   return currentRebuilder.get();
 }

 }
