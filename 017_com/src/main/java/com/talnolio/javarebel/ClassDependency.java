/*
 * Mutable holder for one class's name, superclass, access flags, source file, interfaces,
 * enclosing class and inner classes; most of these are filled in through setters after
 * construction, and toString condenses them into one debug line.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the inheritance dependencies of a class.
 */
public final class ClassDependency {

  public final String name;
  private String superName;
  public final int accessFlags;

  /**
   * True when the constructor received a non-null superName; it is fixed at construction and does
   * not follow later setSuperName calls.
   */
  public final boolean hasOuter;

  private String sourceFile;

  private List interfaces = new ArrayList();

  private String enclosingClass;
  
  private List innerClasses = new ArrayList();

  /**
   * The superName argument only decides hasOuter; the superName field stays null until
   * setSuperName is called.
   */
  public ClassDependency(String name, String superName, int accessFlags) {
    this.name = name;
    this.hasOuter = superName != null;
    this.accessFlags = accessFlags;
  }

  public String getName() {
    return name;
  }

  public void setSourceFile(String fileName) {
    this.sourceFile = fileName;
  }
  
  public String getSourceFile() {
    return sourceFile;
  }

  public void setSuperName(String superName) {
    this.superName = superName;
  }

  public String getSuperName() {
    return this.superName;
  }

  /**
   * Returns the live list, so a caller that adds to it changes this object; the list setters
   * likewise keep the caller's list instead of copying it.
   */
  public List getInterfaces() {
    return interfaces;
  }

  public void setInterfaces(List interfaces) {
    this.interfaces = interfaces;
  }

  public String getEnclosingClass() {
    return enclosingClass;
  }

  public void setEnclosingClass(String enclosingClass) {
    this.enclosingClass = enclosingClass;
  }

  public List getInnerClasses() {
    return innerClasses;
  }

  public void setInnerClasses(List innerClasses) {
    this.innerClasses = innerClasses;
  }

  public String toString() {
    return this.name + " extends " + this.superName + " @ " 
      + this.sourceFile + " with " + this.accessFlags + " and outer " 
      + this.hasOuter + " enclosing " + this.enclosingClass 
      + " inners " + this.innerClasses.size();
  }
  
}
