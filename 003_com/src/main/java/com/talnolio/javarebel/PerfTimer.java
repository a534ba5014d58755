/*
 * Times nested sections of work as a tree of CallProfileNode objects under one shared rootNode,
 * and is active only when the system property rebel.log.perf is set. startTimer finds or creates
 * the child of the current thread's innermost node and pushes it onto a per-thread stack. stop
 * adds one call and the elapsed nanoseconds to that node and pops the stack. Timers must therefore
 * be stopped in reverse order of starting. When profiling is off, startTimer returns null, so
 * callers must check for null before calling stop.
 */
package com.talnolio.javarebel;

import java.util.LinkedList;

import org.zeroturnaround.javarebel.StopWatch;

public class PerfTimer implements StopWatch {

  /**
   * The start time is taken when the instance is created, which is inside startTimer, so it covers
   * the time until stop.
   */
  private long startNanos = System.nanoTime();

  /**
   * Each thread gets its own LinkedList, with the innermost running node at its head.
   */
  private final static ThreadLocal currentStack = new ThreadLocal();

  private static boolean perfEnabled = System.getProperty("rebel.log.perf") != null;

  static long rootStartTime;
  static CallProfileNode rootNode;

  private CallProfileNode node;

  public static volatile long startedCount = 0;
  public static volatile long totalNanos = 0;
  public static volatile long createdCount = 0;
  public static volatile long lookupCount = 0;
  public static volatile long hitCount = 0;
  public static volatile long missCount = 0;
  public static volatile long errorCount = 0;

  static {
    if (perfEnabled) {
      rootNode = new CallProfileNode("/");
      rootStartTime = System.nanoTime();
      new PerfReporter().start();
    }
  }

  private static CallProfileNode currentNode() {
    LinkedList stack = (LinkedList) currentStack.get();
    // A missing or empty stack means the new timer is attached directly under rootNode.
    if (stack == null || stack.size() == 0) {
      return rootNode;
    } else {
      return (CallProfileNode) stack.getFirst();
    }
  }

  private static void push(CallProfileNode node) {
    LinkedList stack = (LinkedList) currentStack.get();
    if (stack == null) {
      stack = new LinkedList();
      currentStack.set(stack);
    }
    stack.addFirst(node);
  }

  private static void pop(CallProfileNode expected) {
    LinkedList stack = (LinkedList) currentStack.get();
    if (stack == null) {
      stack = new LinkedList();
      currentStack.set(stack);
    }
    // The size check keeps removeFirst from throwing on an empty stack.
    if (stack.size() > 0) {
      stack.removeFirst();
    }
  }

  /**
   * For level 5 the loop yields '|' at index 0, ' ' at 1, '+' at 2 and '-' at 3 and 4, giving "|
   * +--".
   */
  private static String makeIndent(int level) {
    char[] res = new char[level];
    for (int i = 0; i < res.length; i++) {
      if (i <= level - 4) {
        res[i] = (i % 3 == 0) ? '|' : ' ';
      } else if (i <= level - 3) {
        res[i] = '+';
      } else {
        res[i] = '-';
      }
    }
    return new String(res);
  }

  private PerfTimer(CallProfileNode parent, String name) {
    // Reusing the existing child lets repeated timers with the same name under the same parent add
    // up in one node.
    node = (CallProfileNode) parent.children.get(name);
    if (node == null) {
      node = new CallProfileNode(name);
      parent.children.put(name, node);
    }
    push(node);
  }

  public void stop() {
    node.count += 1;
    node.nanos += System.nanoTime() - startNanos;
    pop(node);
  }

  /**
   * Starts a timer with the given name under the current timer. If
   * performance logging is disabled then this method effectively
   * does nothing.
   * 
   * @param name Name of the timer.
   * @return The timer instance, or null if performance logging is disabled
   *         or the timer could not be created.
   */
  public static PerfTimer startTimer(String name) {
    // Exceptions thrown while creating the timer are printed and turned into a null return, so
    // profiling does not make the caller fail.
    if (!perfEnabled) return null;
    try {
      return new PerfTimer(currentNode(), name);
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return null;
  }
}
