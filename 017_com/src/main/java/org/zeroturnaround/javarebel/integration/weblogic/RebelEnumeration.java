/*
 * Joins enumerations in two phases. First it drains each enumeration in the given list, in order.
 * Then it drains the original enumeration, dropping every JrSource whose relative path has already
 * been returned or seen. Callers must call hasMoreElements before each nextElement, because that
 * call moves rebelActive forward and prefetches nextNonRebelElement.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.weblogic.JrSource;

/**
 * RebelEnumeration provides filtering for the Weblogic code in order to remove duplicate entries and ensure Rebel-loaded classes override the same
 * classes found on the classpath
 */
public class RebelEnumeration implements Enumeration {
  private static final Logger log = LoggerFactory.getLogger("WebLogic");
  /**
   * Holds the enumerations not yet started; each one is removed as it becomes active. This is a
   * copy, so the caller's list is left unchanged.
   */
  private final LinkedList rebelPaths;
  private final Enumeration origPaths;
  private Enumeration rebelActive;
  private boolean readingRebelPaths;
  /**
   * Relative paths already yielded; used to drop later duplicates.
   */
  private HashSet existingPaths;
  private Object nextNonRebelElement;

  public RebelEnumeration(List rebelPaths, Enumeration origPaths) {
    this.rebelPaths = new LinkedList(rebelPaths);
    this.origPaths = origPaths;
    this.existingPaths = new HashSet();
    // With an empty list, the enumeration starts directly in the original phase.
    this.readingRebelPaths = !this.rebelPaths.isEmpty();
  }
  /**
   * Skips empty enumerations recursively until one has an element or the list runs out.
   */
  private boolean hasMoreRebelElements() {
    if (this.rebelActive != null && this.rebelActive.hasMoreElements()) {
      return this.rebelActive.hasMoreElements();
    } else if (!this.rebelPaths.isEmpty()) {
      this.rebelActive = (Enumeration) this.rebelPaths.removeFirst();
      if (this.rebelActive.hasMoreElements()) {
        return true;
      } else {
        this.rebelActive = null;
        return hasMoreRebelElements();
      }
    }
    return false;
  }

  public boolean hasMoreElements() {
    if (this.readingRebelPaths) {
      StopWatch stopWatch = log.createStopWatch("RebelEnumeration#hasMoreRebelElements");
      try {
        if (hasMoreRebelElements()) {
          return true;
        } else {
          // Once the rebel phase ends it never resumes.
          this.readingRebelPaths = false;
        }
      } finally {
        stopWatch.stop();
      }
    }
    return hasMoreNonRebelElements();
  }

  private boolean hasMoreNonRebelElements() {
    if (this.nextNonRebelElement != null) {
      return true;
    }
    Object element = null;
    // Stops at the first acceptable element or when the original enumeration runs out.
    while (this.origPaths.hasMoreElements() && element == null) {
      element = this.origPaths.nextElement();
      if (isAcceptableNonRebelElement(element)) {
        this.nextNonRebelElement = element;
      } else {
        if (log.isTraceEnabled()) {
          if (element instanceof JrSource) {
            log.trace("Skipping providing element: " + ((JrSource) element).jrGetRelativePath());
          }
        }
        element = null;
      }
    }
    return nextNonRebelElement != null;
  }

  private boolean isAcceptableNonRebelElement(Object object) {
    if (object instanceof JrSource) {
      // HashSet.add returns false for a path already present. If a rebel enumeration yielded
      // "a/B.class", an original "a/B.class" is dropped, and so is a repeat within the original
      // enumeration.
      return existingPaths.add(((JrSource) object).jrGetRelativePath());
    } else {
      return true;
    }
  }

  public Object nextElement() {
    Object nextElement = getNextElement();
    if (this.readingRebelPaths && (nextElement instanceof JrSource)) {
      existingPaths.add(((JrSource) nextElement).jrGetRelativePath());
    }
    return nextElement;
  }

  private Object getNextElement() {
    if (this.readingRebelPaths) {
      // Depends on a preceding hasMoreElements returning true, which sets rebelActive.
      return this.rebelActive.nextElement();
    } else {
      Object nextElement = this.nextNonRebelElement;
      // Clearing the field makes the next hasMoreElements fetch a new element.
      this.nextNonRebelElement = null;
      return nextElement;
    }
  }


}
