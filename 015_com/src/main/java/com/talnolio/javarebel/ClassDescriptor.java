/*
 * Abstract per-class metadata tied to a reload module: subclasses supply the class structure
 * (modifiers, supertypes, member tables, lambdas and dependency sets), while this base holds the
 * name, the owning module and a flag fixed at construction. forClass goes from a Class through its
 * loader's module group to the stored descriptor. resolveDelegate lazily finds, through the module
 * registry, the descriptor that a remapped source name points to.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadModule;
import com.talnolio.reload.ReloadModuleGroup;

import java.util.List;
import java.util.Set;

public abstract class ClassDescriptor {

  protected final String className;

  protected final ReloadModule context;

  /**
   * Evaluated once per instance when the descriptor is built, so it records the reload state at
   * creation time and does not follow later changes.
   */
  protected final boolean beforeReload = RebelFlags.isRedefineClass() && ReloadState.beforeReload();

  /**
   * Written lazily by resolveDelegate or preset by a subclass. It is volatile so a value stored by
   * one thread is visible to others, but two threads can still both run the lookup.
   */
  protected volatile ClassDescriptor delegate;

  ClassDescriptor(String name, ReloadModule context) {
    this.className = name;
    this.context = context;
  }

  public abstract int getModifiers();

  public abstract String getSourceFile();

  public abstract List<String> getInterfaces();

  public abstract int getVersion();

  public abstract String getSuperName();

  public abstract MethodTable getMethods();

  public abstract FieldTable getFields();

  public abstract LambdaTable getLambdas();

  public abstract boolean isInner();

  public abstract List<String> getInnerClassNames();

  public abstract String getEnclosingMethod();

  public abstract String getSignature();

  public abstract Language getSourceInfo();

  public final String getClassName() {
    return className;
  }

  public final ReloadModule getContext() {
    return context;
  }

  public final boolean isBeforeReload() {
    return beforeReload;
  }

  /**
   * Returns null when the class's loader has no module group; otherwise it returns whatever the
   * group holds for the binary name.
   */
  public static ClassDescriptor forClass(final Class<?> c) {
    ReloadModuleGroup g = ModuleRegistry.getModuleGroup(c.getClassLoader());
    if (g != null) {
      return g.getDefinition(c.getName());
    } else {
      return null;
    }
  }

  /*
   * Gets the class descriptor for a different version/remapped class
   */
  public final ClassDescriptor resolveDelegate() {
    // A miss leaves delegate null, so the remapping and the registry lookup run again on every
    // later call until one succeeds.
    if (delegate == null) {
      VersionRemapper vr = new VersionRemapper(className, context);
      String dname = vr.map(getSourceFile());
      if (MethodNames.hasMethodSuffix(dname)) {
        ReloadModule m2 = ModuleRegistry.findModuleByName(dname);
        if (m2 != null) {
          delegate = m2.getContainer().getDefinition(dname);
        }
      }
    }
    return delegate;
  }

  public abstract Set<MethodRef> getOverriddenMethods();

  public abstract Set<MethodRef> getCalledMethods();

  public abstract Set<String> getChangedNames();

  public boolean hasOverriddenMethod(Class<?> clazz, String name, String desc) {
    // Class.getName uses dots, so the name is rewritten to slash form before the key is built,
    // e.g. java.util.List becomes java/util/List. The lookup relies on MethodRef equality.
    return getOverriddenMethods().contains(new MethodRef(clazz.getName().replace('.', '/'), name, desc));
  }

  public boolean hasCalledMethod(Class<?> clazz, String name, String desc) {
    return getCalledMethods().contains(new MethodRef(clazz.getName().replace('.', '/'), name, desc));
  }
}
