/*
 * Records the methods found for one class, each appended with its list position as its index, plus
 * a set of marked keys made from a name and a descriptor. Lookup by name and descriptor is linear
 * and needs an exact descriptor match. LambdaList.score reads method replacements through
 * findMethod. The static helpers map a loaded Class to its MethodInfos through the module of its
 * class loader, giving null when there is none.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

/**
 * Methods recorded for a class, plus a set of marked name and descriptor keys.
 */
public final class MethodInfos {

  private final List<ChangeListener2> methods = CollectionUtil.synchronizedList(new ArrayCollection<ChangeListener2>());
  private final Set<String> markedKeys = CollectionUtil.synchronizedSet(new HashSetBase(1));
  final LambdaRegistry owner;

  MethodInfos(LambdaRegistry owner) {
    this.owner = owner;
  }

  /**
   * Exact descriptor equality only; unlike the field search in ClassInfo, no compatible-descriptor
   * rule is applied.
   */
  private ChangeListener2 findMethod(String name, String descriptor, List<ChangeListener2> methods) {
    for (ChangeListener2 fi : methods) {
      if (fi.getName().equals(name)) {
        if (fi.getDescriptor().equals(descriptor)) {
          return fi;
        }
      }
    }
    return null;
  }

  public ChangeListener2 findMethod(String name, String descriptor) {
    return findMethod(name, descriptor, methods);
  }

  public ChangeListener2 getMethod(int index) {
    return methods.get(index);
  }

  public ChangeListener2 addMethod(String name, String descriptor, int access) {
    // Filtered members are not recorded and return null.
    if (ReloadFilters.isJaveleonMember(name, access)) {
      return null;
    }
    ChangeListener2 fi;
    // The index is the list size before the append, so it equals the new entry's position.
    fi = new ChangeListener2(name, descriptor, access, methods.size());
    methods.add(fi);
    return fi;
  }

  public void markKey(String name, String mods) {
    // Name and descriptor are joined with no separator, e.g. markKey("run", "()V") stores
    // "run()V"; isMarked builds the same form from a reflected Method.
    markedKeys.add(name + mods);
  }

  private boolean hasKey(String name, String mods) {
    return markedKeys.contains(name + mods);
  }

  public boolean isMarked(Method m) {
    return hasKey(m.getName(), TypeDescriptor.getMethodDescriptor(m));
  }

  public List<ChangeListener2> getMethods() {
    return CollectionUtil.unmodifiableList(methods);
  }

  public boolean isEmpty() {
    return methods.isEmpty();
  }

  public int size() {
    return methods.size();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o instanceof MethodInfos) {
      MethodInfos info = (MethodInfos) o;
      // Only the method lists are compared; the marked keys and the owner are not.
      return info.methods.equals(methods);
    }
    return false;
  }

  public static ChangeListener2 findMethod(Class<?> c, String name, String descriptor) {
    MethodInfos info = forClass(c);
    return info != null ? info.findMethod(name, descriptor) : null;
  }

  public static MethodInfos forClass(Class<?> cls) {
    ReloadModuleGroup module = ReloadRegistry.getLoaderModule(cls.getClassLoader());
    if (module == null) {
      return null;
    }
    return module.getResourceSourceForName(cls.getName());
  }
}
