/*
 * Keeps the superclass name and the directly listed interface names read from a class file, for
 * hierarchy walks.
 */
package com.talnolio.javarebel;

class ClassInfo5 {

  private final String superName;
  private final String[] interfaces;

  ClassInfo5(ClassReader reader) {
    superName = reader.getSuperName();
    interfaces = reader.getInterfaces();
  }

  public String getSuperName() {
    return superName;
  }

  public String[] getInterfaces() {
    return interfaces;
  }

}
