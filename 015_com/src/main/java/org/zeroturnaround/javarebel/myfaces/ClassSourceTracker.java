/*
 * Keeps, per servlet context, a set of class names recorded as coming from a jar. The set lives in
 * a context attribute named after this class. recordJarClasses creates the tracker on first use
 * and adds names to it. isClassFromJar reads it back and answers false when nothing was ever
 * recorded for that context.
 */
package org.zeroturnaround.javarebel.myfaces;

import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * Utility for tracking which classes come from jar
 */
public class ClassSourceTracker {

  private static final Logger log = LoggerFactory.getLogger("MyFaces");
  private static final String SC_ATTRIBUTE_NAME = ClassSourceTracker.class.getName();

  private Set<String> jarClasses = new HashSet<String>();

  /**
   * Record classes as jar classes
   */
  public static void recordJarClasses(RebelServletContext sc, Set<String> classes, String packageName) {
    log.trace("Recording {} classes as JAR classes (found in {})", classes.size(), packageName);
  
    ClassSourceTracker cst = (ClassSourceTracker) sc.getAttribute(SC_ATTRIBUTE_NAME);
    if (cst == null) {
      cst = new ClassSourceTracker();
      sc.setAttribute(SC_ATTRIBUTE_NAME, cst);
    }
    // Duplicate names are absorbed by the set, so recording the same package twice leaves the
    // result unchanged.
    cst.jarClasses.addAll(classes);
  }

  /**
   * Returns if given class is jar class
   */
  public static boolean isClassFromJar(RebelServletContext sc, String name) {
    ClassSourceTracker cst = (ClassSourceTracker) sc.getAttribute(SC_ATTRIBUTE_NAME);
    return cst != null && cst.jarClasses.contains(name);
  }

}
