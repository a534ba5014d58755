/*
 * Holds one process-wide redefiner and forwards the static redefine calls to its abstract methods.
 * setInstance stores the instance and then runs ClassRedefinerTest, whose results back canRedefine
 * and canRetransform.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.capability.ClassRedefinerTest;

/**
 * Generic way how to redefine classes.
 */
public abstract class ClassRedefiner {

  /**
   * Stays null until setInstance is called, and isInstalled reports exactly that.
   */
  private static ClassRedefiner classRedefiner = null;

  /**
   * Sets class redefiner.
   */
  public static void setInstance(ClassRedefiner cr) {
    classRedefiner = cr;
    ClassRedefinerTest.runTests();
  }

  public static boolean canRedefine() {
    return ClassRedefinerTest.canRedefine();
  }

  public static boolean canRetransform() {
    return ClassRedefinerTest.canRetransform();
  }

  public static boolean isInstalled() {
    return classRedefiner != null;
  }

  protected abstract void doRedefine(Class clazz, byte[] bytecode);

  protected abstract void doRedefineChecked(Class clazz, byte[] bytecode) throws Exception;

  public static void redefine(Class clazz, byte[] bytecode) {
    // Both redefine entry points throw IllegalStateException until setInstance has been given a
    // non-null redefiner.
    if (classRedefiner == null) {
      throw new IllegalStateException("ClassRedefiner not set");
    }
    
    classRedefiner.doRedefine(clazz, bytecode);
  }

  public static void redefineWithChecks(Class clazz, byte[] bytecode) throws Exception {
    if (classRedefiner == null) {
      throw new IllegalStateException("ClassRedefiner not set");
    }
    
    classRedefiner.doRedefineChecked(clazz, bytecode);
  }
}
