package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.RebelFlags;
import com.talnolio.javarebel.ReloadableClassTransformer;
import com.talnolio.jrebelbase.ClassMeta;
import com.talnolio.jrebelbase.ReloadableObject;
import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadModule;

import java.lang.reflect.Type;

public class ClassForwarder {

  public static boolean isAssignableFrom(Class<?> target, Class<?> source) {
    if (source == null) {
      throw new NullPointerException();
    }

    // Before any reload, or for a class whose ClassMeta reports no loader, the plain JDK check is
    // the answer.
    if (ReloadState.beforeReload() || ClassMeta.forClass(source).getLoader() == null) {
      return target.isAssignableFrom(source);
    }

    Class<?> curSource = ReloadVersions.getCurrentClass(source);
    Class<?> curTarget = ReloadVersions.getCurrentClass(target);
    if (curTarget.isAssignableFrom(curSource)) {
      // assignable in the current versions
      return true;
    }

    // assignable from test is going to fail, try cast compatibility
    ReloadModule module = ModuleRegistry.getModuleForClass(curSource);
    // No module, or a module that is its container's last changeset, leaves nothing to convert
    // against, so the answer is false.
    if (module == null || module == module.getContainer().getLastChangeset()) {
      return false;
    }

    // check whether the target class can be converted for this version of the source class
    Class<?> curTargetConverted = CastConverter.convertClass(curTarget, curSource);
    // A null from convertClass means no conversion exists for this version of the source class.
    return curTargetConverted != null && curTargetConverted.isAssignableFrom(curSource);
  }

  public static Object cast(Class<?> c, Object argument) throws ClassCastException {
    // Before reload, or with class-cast checking off, a failed cast throws straight to the caller.
    if (ReloadState.beforeReload() || !RebelFlags.isCheckClassCast()) {
      return c.cast(CastConverter.convertArgument(argument, c));
    }

    try {
      return c.cast(CastConverter.convertArgument(argument, c));
    }
    catch (ClassCastException ex) {
      // checkClassCastException runs only after the first cast fails. If it returns rather than
      // throwing, the conversion and cast are tried once more, and a second failure propagates.
      CastConverter.checkClassCastException(c, argument);
      return c.cast(CastConverter.convertArgument(argument, c));
    }
  }

  public static ClassLoader getClassLoader(Class<?> c) {
    return c.getClassLoader();
  }

  public static ClassLoader getOriginClassLoader(ClassLoader cl) {
    return (ClassLoader)ReloadVersions.getOrigin(cl);
  }

  /**
   * A null target throws while a null object gives false; otherwise the runtime class of o is
   * tested through isAssignableFrom.
   */
  public static boolean isInstance(Class<?> target, Object o) {
    if (target == null)
      throw new NullPointerException();
    if (o == null)
      return false;

    return isAssignableFrom(target, o.getClass());
  }

  public static Class<?> getSuperclass(Class<?> target) {
    Class<?> superClass = ReloadVersions.getCurrentClass(target).getSuperclass();
    // When the current version's superclass is VersionedObject or ReloadableObject, Object is
    // returned in its place; any other superclass, including null, passes through.
    return superClass != VersionedObject.class && superClass != ReloadableObject.class ? superClass : Object.class;
  }

  public static Type getGenericSuperclass(Class<?> target) {
    Type superClass = ReloadVersions.getCurrentClass(target).getGenericSuperclass();
    // The same substitution for the generic form; a parameterized superclass is never equal to
    // either class and passes through.
    return superClass != VersionedObject.class && superClass != ReloadableObject.class ? superClass : Object.class;
  }

  public static String getName(Class<?> target) {
    // Names keep their version suffix before any reload, and for array classes while the
    // transformer is enabled; otherwise the suffix is removed.
    if (ReloadState.beforeReload() || (target.isArray() && ReloadableClassTransformer.enabled)) {
      return target.getName();
    }
    else {
      return ModuleRegistry.stripVersionSuffix(target.getName());
    }
  }

  /**
   * Reverses suffix stripping inside a descriptor. For each argument class whose name carries a
   * version suffix, every L-form of the stripped name is replaced by the versioned one, first with
   * dots and then with slashes, so binary and internal spellings are both covered. Classes whose
   * name is unchanged by stripping are skipped.
   */
  public static String getTypeSignature(String desc, Class<?>[] args) {
    for (Class<?> cl : args) {
      // restore versioned names in the signature string
      String originalName = cl.getName();
      String strippedName = ModuleRegistry.stripVersionSuffix(originalName);
      if (!originalName.equals(strippedName)) {
        String originalType = "L" + originalName + ";";
        String strippedType = "L" + strippedName + ";";
        desc = desc.replace(strippedType, originalType);
        desc = desc.replace(strippedType.replace('.', '/'), originalType.replace('.', '/'));
      }
    }

    return desc;
  }

  public static Class<?>[] getInterfaces(Class<?> target) {
    // Interfaces come from the current version of the class, not from target itself.
    return ReloadVersions.getCurrentClass(target).getInterfaces();
  }

}
