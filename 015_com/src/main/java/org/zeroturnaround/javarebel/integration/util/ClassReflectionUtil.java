package org.zeroturnaround.javarebel.integration.util;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Utilities for class/interface/super(single-inheritance) structure traversal
 * via its reflection data.
 */
public abstract class ClassReflectionUtil {

  /**
   * Calculates a set of all classes and their interfaces in hierarchy for the passed
   * search point.
   * <p>
   * If you need additional interface or class filters, just use
   * {@link Set#retainAll(java.util.Collection)} on the result to get the set of
   * your interest.
   * @param cls the starting point
   * @return the set of hierarchy
   * <ul>
   * <li>the set of all reachable junctions <code>J</code>, such that:
   *   <ul>
   *   <li><code>for all j in J, j instanceof Class</code></li>
   *   <li><code>for all j in J, for all k in J, (j == k || !j.equals(k))</code></li>
   *   <li><code>for x := cls, while x != null: x &isin; J; x := x.{@link Class#getSuperclass() getSuperclass}()</code></li>
   *   <li><code>for all x in byproducts, for all y: (reachable(x, y) &rarr; y &isin; J)</code>;<br/>
   *     where <code>reachable(x, y) &equiv; (x.isInterface() && y.isInterface() && x.extends(y))
   *        || (x instanceof Class && y.isInterface() && x.implements(y))</code></li>
   *   </ul></ul>
   */
  public static Set<Class<?>> getClassHierarchy(Class<?> cls) {
    // With a single starting class, the result is that class's chain of superclasses plus every
    // interface reachable from it.
    return getClassHierarchies(Collections.<Class<?>> singleton(cls));
  }

  /**
   * Calculates a set of all classes, passed to it and their interfaces in hierarchy.
   * <p>
   * If you need additional interface or class filters, just use
   * {@link Set#retainAll(java.util.Collection)} on the result to get the set of
   * your interest.
   * @param cls the starting points array
   * @return the set of hierarchy
   * <ul>
   * <li>empty if there were no classes</li>
   * <li>otherwise the set of all reachable junctions <code>J</code>, such that:
   *   <ul>
   *   <li><code>for all j in J, j instanceof Class</code></li>
   *   <li><code>for all j in J, for all k in J, (j == k || !j.equals(k))</code></li>
   *   <li><code>for all c in cls, for x := c, while x != null: x &isin; J; x := x.{@link Class#getSuperclass() getSuperclass}()</code></li>
   *   <li><code>for all x in byproducts, for all y: (reachable(x, y) &rarr; y &isin; J)</code>;<br/>
   *     where <code>reachable(x, y) &equiv; (x.isInterface() && y.isInterface() && x.extends(y))
   *        || (x instanceof Class && y.isInterface() && x.implements(y))</code></li>
   *   </ul></ul>
   */
  public static Set<Class<?>> getClassHierarchies(Class<?>... cls) {
    // Called with no arguments, this returns an empty set.
    return getClassHierarchies(Arrays.asList(cls));
  }

  /**
   * Calculates a set of all classes, contained in the given collection and their interfaces in hierarchy.
   * <p>
   * If you need additional interface or class filters, just use
   * {@link Set#retainAll(java.util.Collection)} on the result to get the set of
   * your interest.
   * @param classes the starting points collection
   * @return the set of hierarchy
   * <ul>
   * <li>empty if there were no classes</li>
   * <li>otherwise the set of all reachable junctions <code>J</code>, such that:
   *   <ul>
   *   <li><code>for all j in J, j instanceof Class</code></li>
   *   <li><code>for all j in J, for all k in J, (j == k || !j.equals(k))</code></li>
   *   <li><code>for all c in cls, for x := c, while x != null: x &isin; J; x := x.{@link Class#getSuperclass() getSuperclass}()</code></li>
   *   <li><code>for all x in byproducts, for all y: (reachable(x, y) &rarr; y &isin; J)</code>;<br/>
   *     where <code>reachable(x, y) &equiv; (x.isInterface() && y.isInterface() && x.extends(y))
   *        || (x instanceof Class && y.isInterface() && x.implements(y))</code></li>
   *   </ul></ul>
   */
  public static Set<Class<?>> getClassHierarchies(Collection<? extends Class<?>> classes) {
    final Deque<Class<?>> todo = new ArrayDeque<Class<?>>(classes);
    final Set<Class<?>> result = new HashSet<Class<?>>();
    while (!todo.isEmpty()) {
      Class<?> nextCls = todo.removeFirst();
      // The same type can be queued twice before it is first added. For example, two starting
      // classes may both queue a shared interface. The set makes the second pass add nothing new.
      result.add(nextCls);
      Class<?> supr = nextCls.getSuperclass();
      // Interfaces, Object and primitives have no superclass, which ends that chain.
      if (supr != null && !result.contains(supr)) {
        todo.add(supr);
      }
      // Only direct interfaces are returned here. Superinterfaces are reached when each interface
      // is taken from the queue.
      Class<?>[] intfs = nextCls.getInterfaces();
      if (intfs != null) {
        for (int i = 0; i < intfs.length; i++) {
          Class<?> intf = intfs[i];
          if (!result.contains(intf)) {
            todo.add(intf);
          }
        }
      }
    }
    return result;
  }

  /**
   * Returns an aggregate set of the interfaces contained in the passed collection.
   * If the passed collection contains a {@code null} element, it is ignored.
   *
   * @param classes the collection of {@link Class} objects to examine.
   * @return a set of the interfaces of all the elements in the collection
   * or {@code null} if the whole collection is {@code null}.
   */
  public static Set<Class<?>> getInterfaces(Collection<Class<?>> classes) {
    if (classes == null) return null;
    Set<Class<?>> intfs = new HashSet<Class<?>>();
    // Only direct interfaces are collected, not inherited ones. For ArrayList this gives List,
    // RandomAccess, Cloneable and Serializable, but not Collection.
    for (Class<?> cls : classes) {
      if (cls != null) {
        intfs.addAll(Arrays.asList(cls.getInterfaces()));
      }
    }
    return intfs;
  }

}
