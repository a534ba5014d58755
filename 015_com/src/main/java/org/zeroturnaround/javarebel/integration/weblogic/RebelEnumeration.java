/*
 * Enumerates entries from a queue of rebel enumerations first and then from the original entries,
 * skipping original JrSource entries whose relative path was already seen. Each rebel enumeration
 * is paired by position with a source path. When the tracker says a path should not be scanned,
 * its entries are not returned, but their paths are still recorded so the matching original
 * entries are dropped. hasMoreElements must be called before each nextElement, because it moves
 * the rebel queue forward and prefetches the next original entry.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.weblogic.JrScannedPathsTracker;
import org.zeroturnaround.javarebel.weblogic.JrSource;

public class RebelEnumeration implements Enumeration<Object> {
  private static final Logger log = LoggerFactory.getLogger("WebLogic");

  private final LinkedList<Enumeration<?>> rebelEntriesQueue;
  private final Enumeration<?> origEntries;
  private final LinkedList<String> rebelSourcePaths;
  private final JrScannedPathsTracker tracker;

  private Enumeration<?> currentRebelEntries;
  private boolean readingRebelEntries;
  private Set<String> visitedPaths; 
  private Object nextNonRebelElement;

  public RebelEnumeration(List<Enumeration<?>> rebelEntries, Enumeration<?> origEntries, List<String> rebelSourcePaths, JrScannedPathsTracker tracker) {
    this.rebelEntriesQueue = new LinkedList<Enumeration<?>>(rebelEntries);
    this.origEntries = origEntries;
    this.rebelSourcePaths = new LinkedList<String>(rebelSourcePaths);
    this.tracker = tracker;
    this.visitedPaths = new HashSet<String>();
    // With no rebel enumerations the rebel phase is skipped from the start.
    this.readingRebelEntries = ! rebelEntriesQueue.isEmpty();
  }

  private boolean hasMoreRebelElements() {
    if (currentRebelEntries != null && currentRebelEntries.hasMoreElements())
      return currentRebelEntries.hasMoreElements();
    if (!rebelEntriesQueue.isEmpty()) {
      Enumeration<?> curChunkEntries = rebelEntriesQueue.removeFirst();
      // Source paths are removed in step with the enumerations, so the two lists must have the
      // same length and order.
      String curSourcePath = rebelSourcePaths.removeFirst();
      // Without a tracker every source path is scanned.
      boolean shouldCheckEntry = tracker != null ? tracker.jrShouldScan(curSourcePath) : true;
      if (shouldCheckEntry && curChunkEntries.hasMoreElements()) {
        currentRebelEntries = curChunkEntries;
        return true;
      } else {
        // Here we actually need to populate visitedPaths set, so that the
        // original entries with the same paths are skipped later.
        if (!shouldCheckEntry) {
          while (curChunkEntries.hasMoreElements()) {
            Object entry = curChunkEntries.nextElement();
            if (entry instanceof JrSource) {
              visitedPaths.add(((JrSource)entry).jrGetRelativePath());
            }
          }
        }
      }
      // Recursion moves on to the next queued enumeration after one that is empty or not scanned.
      return hasMoreRebelElements();
    }
    return false;
  }

  @Override
  public boolean hasMoreElements() {
    if (readingRebelEntries) {
      StopWatch stopWatch = log.createStopWatch("RebelEnumeration#hasMoreRebelElements");
      try {
        // Once the rebel queue is exhausted, the flag is cleared for good and the original entries
        // take over.
        if (hasMoreRebelElements())
          return true;
        else 
          readingRebelEntries = false;
      } finally {
        stopWatch.stop();
      }
    }
    return hasMoreNonRebelElements();
  }

  private boolean hasMoreNonRebelElements() {
    if (nextNonRebelElement != null)
      return true;
    Object nextNonRebelCandidate = null;
    // Loops until an acceptable entry is found or the originals run out; the accepted entry waits
    // in nextNonRebelElement until nextElement hands it out.
    while (origEntries.hasMoreElements() && nextNonRebelCandidate == null) {
      nextNonRebelCandidate = origEntries.nextElement();
      if (isAcceptableNonRebelElement(nextNonRebelCandidate)) {
        nextNonRebelElement = nextNonRebelCandidate;
      } else {
        if (log.isTraceEnabled() && nextNonRebelCandidate instanceof JrSource)
          log.trace("Skipping providing element: " + ((JrSource)nextNonRebelCandidate).jrGetRelativePath());
        nextNonRebelCandidate = null;
      }
    }
    return nextNonRebelElement != null;
  }
  
  private boolean isAcceptableNonRebelElement(Object nonRebelEntry) {
    if (nonRebelEntry instanceof JrSource) {
      // Set.add returns false for a path already present, so a second entry with path a/B.class is
      // rejected whether the first came from a rebel source or an earlier original.
      return visitedPaths.add(((JrSource)nonRebelEntry).jrGetRelativePath());
    } 
    return true;
  }

  @Override
  public Object nextElement() {
    Object next = getNextElement();
    // Rebel entries record their paths as they are handed out, so later original entries with the
    // same path are skipped.
    if (readingRebelEntries && next instanceof JrSource) {
      String jrRelativePath = ((JrSource)next).jrGetRelativePath();
      visitedPaths.add(jrRelativePath);
    }
    return next;
  }

  private Object getNextElement() {
    if (readingRebelEntries) {
      return currentRebelEntries.nextElement();
    } else {
      // Clearing the prefetched element makes the next hasMoreElements fetch a new one.
      Object tmp = nextNonRebelElement;
      nextNonRebelElement = null;
      return tmp;
    }
  }
}
