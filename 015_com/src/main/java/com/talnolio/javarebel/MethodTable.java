/*
 * Holds a class's regular and bridge method lists, either filled once from a MethodCollector or
 * left empty. Lookups scan a list linearly and share one matching routine. The static helpers find
 * a class's table through its loader's module group and return null when there is no group.
 * Equality and hashing cover both lists.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadModuleGroup;

import java.util.List;
import java.util.Collections;

public class MethodTable {

  /**
   * isLarge becomes true from 201 methods upward; bridge methods are not counted.
   */
  private static final int MAX_SIZE = 200;

  protected final List<MethodInfo2> methods = new CopiedList<MethodInfo2>();
  protected final List<MethodInfo2> bridgeMethods = new CopiedList<MethodInfo2>();

  final ClassDescriptor owner;

  MethodTable(ClassDescriptor owner) {
    this.owner = owner;
  }

  MethodTable(final ClassDescriptor owner, final MethodCollector mc) {
    this.owner = owner;
    methods.addAll(mc.methods);
    bridgeMethods.addAll(mc.bridgeMethods);
  }

  public static String join(String methodName, String methodDescription) {
    // For example, join("run", "()V") gives run>()V.
    return methodName + '>' + methodDescription;
  }

  private MethodInfo2 find(String description, String name, List<MethodInfo2> methods) {
    for (MethodInfo2 m : methods) {
      // && binds tighter than ||, so the descriptor must match, and then either the name matches
      // exactly or ReflectionCallRewriter.matchesPrimitiveDescriptor accepts it for a non-static
      // method. The first such entry wins.
      if (m.getDescriptor().equals(description) && (m.getName().equals(name) || ReflectionCallRewriter.matchesPrimitiveDescriptor(name, m.getName()) && !m.isStatic())) {
        return m;
      }
    }
    return null;
  }

  public MethodInfo2 findMethod(String description, String name) {
    return find(description, name, methods);
  }

  public MethodInfo2 getMethod(int i) {
    return methods.get(i);
  }

  public MethodInfo2 findBridge(String description, String name) {
    return find(description, name, bridgeMethods);
  }

  public MethodInfo2 getBridge(int i) {
    return bridgeMethods.get(i);
  }

  public List<MethodInfo2> getMethods() {
    return Collections.unmodifiableList(methods);
  }

  public List<MethodInfo2> getBridgeMethods() {
    return Collections.unmodifiableList(bridgeMethods);
  }

  public boolean isEmpty() {
    // Empty only when both lists are empty; methodCount can be zero while bridge methods still
    // exist.
    return (methods.isEmpty() && bridgeMethods.isEmpty());
  }

  public int methodCount() {
    return methods.size();
  }

  public int bridgeCount() {
    return bridgeMethods.size();
  }

  public boolean isLarge() {
    return (methodCount() > MAX_SIZE);
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    final MethodTable other = (MethodTable) obj;
    return other.methods.equals(methods) && other.bridgeMethods.equals(bridgeMethods);
  }

  @Override
  public int hashCode() {
    // XOR of the two list hashes, so swapping the contents of the two lists gives the same hash,
    // while equals still tells them apart.
    return methods.hashCode() ^ bridgeMethods.hashCode();
  }

  // static API

  public static MethodInfo2 findMethodIn(Class<?> clazz, String description, String name) {
    MethodTable mt = forClass(clazz);
    if (mt != null) {
      return mt.findMethod(description, name);
    } else {
      return null;
    }
  }

  public static MethodInfo2 getMethodIn(Class<?> clazz, int i) {
    // Unlike a failed lookup in findMethodIn, an out-of-range index is not handled here and
    // surfaces from the list access.
    MethodTable mt = forClass(clazz);
    if (mt != null) {
      return mt.getMethod(i);
    } else {
      return null;
    }
  }

  public static MethodTable forClass(Class<?> clazz) {
    ReloadModuleGroup g = ModuleRegistry.getModuleGroup(clazz.getClassLoader());
    if (g != null) {
      return g.getClassSpec(clazz.getName());
    } else {
      return null;
    }
  }
}
