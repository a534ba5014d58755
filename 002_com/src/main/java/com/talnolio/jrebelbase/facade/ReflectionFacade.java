/*
 * Reflection replacements that answer in terms of the current version of a reloaded class while
 * reporting original names. Most entry points first check ReloadState.beforeReload() and fall back
 * to the plain java.lang.Class result, so behaviour changes only after a reload. Type questions
 * such as assignability, instance checks and casts resolve both sides through
 * VersionFacade.getCurrentClass, while name and signature queries map back to original names.
 * convertTypesForGetMethod rewrites parameter types before a method lookup by walking ClassChange
 * metadata through findMethodOwner. Superclasses inserted by the reload runtime are reported as
 * Object.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.ClassChange;
import com.talnolio.javarebel.ResolvedMethod;
import com.talnolio.javarebel.NameUtil;
import com.talnolio.javarebel.RebelFlags;
import com.talnolio.javarebel.TypeDescriptor;
import com.talnolio.jrebelbase.SharedStateObject;
import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.meta.ClassMeta;
import com.talnolio.reload.ReloadSupport;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Arrays;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

public class ReflectionFacade {

  /**
   * Bit 0x4000 is the JVM enum access flag, which Class.getModifiers carries for enum classes;
   * isEnum tests it together with a direct Enum superclass.
   */
  private static final int ENUM_FLAG = 16384;

  public static boolean isAssignableFrom(Class<?> superClass, Class<?> subClass) {
    return isAssignableFromInternal(superClass, subClass);
  }

  /**
   * A null subClass throws NullPointerException. After a reload, a subclass with reload info has
   * both sides replaced by their current versions before the check, so an old subclass version is
   * judged against the current hierarchy.
   */
  public static boolean isAssignableFromInternal(Class<?> superClass, Class<?> subClass) {
    if (subClass == null) {
      throw new NullPointerException();
    }
    if (!ReloadState.beforeReload() && ClassMeta.forClass(subClass).hasReloadInfo()) {
      Class<?> currentSubclass = VersionFacade.getCurrentClass(subClass);
      Class<?> currentSuper = VersionFacade.getCurrentClass(superClass);
      if (currentSuper.isAssignableFrom(currentSubclass)) {
        return true;
      }
      else {
        return false;
      }
    }
    else {
      return superClass.isAssignableFrom(subClass);
    }
  }

  /**
   * With class-cast checking enabled after a reload, a failed cast gets one retry after
   * ValueConverter.checkClassCastException has examined the pair. A second ClassCastException
   * propagates to the caller.
   */
  public static Object cast(Class<?> clazz, Object obj) throws ClassCastException {
    if (!ReloadState.beforeReload() && RebelFlags.isCheckClassCast()) {
      // On a failed cast, check the class cast exception and try once more.
      try {
        return castInternal(clazz, obj);
      } catch (ClassCastException e) {
        ValueConverter.checkClassCastException(clazz, obj);
        return castInternal(clazz, obj);
      }
    } else {
      return castInternal(clazz, obj);
    }
  }

  /**
   * Null objects, objects seen before a reload and objects already compatible with clazz go
   * straight to Class.cast.
   */
  private static Object castInternal(Class<?> clazz, Object obj) {
    if (obj == null || ReloadState.beforeReload() || clazz.isInstance(obj)) {
      return clazz.cast(obj);
    }
    Class<?> castClass = VersionFacade.getCurrentClass(clazz);
    Object castObj = null;
    Class<?> compareClass = null;
    boolean clzResolved = false;
    if (obj instanceof VersionedBase) {
      VersionedBase base = (VersionedBase)obj;
      VersionedBase cur = base._jr$gICu();
      // An instance whose current view is already the current version can be cast without
      // conversion.
      if (cur._jr$iCur()) { // Already the current version
        castObj = cur;
        compareClass = cur.getClass();
        clzResolved = true;
      }
    }
    if (!clzResolved) {
      // Otherwise the origin object's class is advanced to its current version and the object is
      // converted to that class.
      compareClass = VersionFacade.getOrigin(obj).getClass();
      compareClass = VersionFacade.getCurrentClass(compareClass);
      // Still not the current version. Have to convert in order to cast.
      castObj = ValueConverter.convertArgument(obj, compareClass);
    }

    // Can we cast to current view type
    castClass.cast(castObj);

    // We can satisfy cast with current object
    if (compareClass == clazz) {
      // castClass.cast above throws ClassCastException when the object does not fit the current
      // version of the target. The converted object is returned only when its class is clazz
      // itself; otherwise obj is converted directly to clazz.
      return castObj;
    }

    // Object was not in current view. We need to convert
    return ValueConverter.convertArgument(obj, clazz);
  }

  public static ClassLoader getOriginClassLoader(ClassLoader loader) {
    return (ClassLoader) VersionFacade.getOrigin(loader);
  }

  public static boolean isInstance(Class<?> clazz, Object obj) {
    if (clazz == null) {
      throw new NullPointerException();
    }
    return obj != null && isAssignableFrom(clazz, obj.getClass());
  }

  /**
   * Asks the current version for its superclass, so a superclass changed by a reload is the one
   * reported.
   */
  public static Class<?> getSuperclass(Class<?> clazz) {
    Class<?> superClazz = VersionFacade.getCurrentClass(clazz).getSuperclass();
    // Hide super classes added by javarebel
    if (superClazz == VersionedBase.class || superClazz == SharedStateObject.class) {
      superClazz = Object.class;
    }
    return superClazz;
  }

  public static Type getGenericSuperclass(Class<?> clazz) {
    Type superClazz = VersionFacade.getCurrentClass(clazz).getGenericSuperclass();
    // Hide super classes added by javarebel
    if (superClazz == VersionedBase.class || superClazz == SharedStateObject.class) {
      superClazz = Object.class;
    }
    return superClazz;
  }

  /**
   * On IBM or OpenJ9 JVMs, as flagged by JavaFeatures.ENABLED, arrays keep their runtime name
   * instead of going through ReloadSupport.
   */
  public static String getName(Class<?> clazz) {
    if (ReloadState.beforeReload() || (JavaFeatures.ENABLED && clazz.isArray())) {
      return clazz.getName();
    }
    else {
      return ReloadSupport.getOriginalName(clazz);
    }
  }

  public static String getOriginalName(Class<?> clazz) {
    return clazz.getName();
  }

  /**
   * Each type parameter whose runtime name differs from its original name has both the dotted and
   * the slash-separated 'L...;' forms of the original replaced with the runtime name. This makes
   * the signature name the loaded classes.
   */
  public static String getTypeSignature(String signature, Class<?>[] typeParameters) {
    if (ReloadState.beforeReload() || signature == null) {
      return signature;
    }
    for (Class<?> tp : typeParameters) {
      String tpName = tp.getName();
      String tpOriginName = ReloadSupport.getOriginalName(tp);
      if (!tpName.equals(tpOriginName)) {
        String newDesc = 'L' + tpName + ';';
        String origDesc = 'L' + tpOriginName + ';';
        signature = signature.replace(origDesc, newDesc).replace(origDesc.replace('.', '/'), newDesc.replace('.', '/'));
      }
    }
    return signature;
  }

  public static Class<?>[] getInterfaces(Class<?> clazz) {
    return VersionFacade.getCurrentClass(clazz).getInterfaces();
  }

  public static Class<?>[] convertTypesForGetMethod(Class<?> clazz, String name, Class<?>[] parameterTypes) {
    // Null arguments and array classes are left as they are
    // Skip special cases before reloading
    if (ReloadState.beforeReload() || name == null ||
        parameterTypes == null || clazz.isArray()) {
      return parameterTypes;
    }
    // Null value in parameters omit conversion and super simple cases
    for (int i = 0; i < parameterTypes.length; i++) {
      if (parameterTypes[i] == null) {
        return parameterTypes;
      }
    }
    // Don't process if there is no reloaded classes involved
    if (!anyReloaded(parameterTypes)) {
      return parameterTypes;
    }
    // And actual processing will happen here.
    Class<?>[] originClasses = toOriginClasses(parameterTypes);
    // Only a reloaded class that has a reload module gets the owner search; any other class just
    // receives the origin classes.
    if (ReloadSupport.getModule(clazz) != null && isReloaded(clazz)) {
      String desc = buildDescriptor(originClasses);
      UnknownClasses unknownClasses = new UnknownClasses();
      Class<?> methodOwner = findMethodOwner(clazz, name, desc, true, unknownClasses);
      // We can't fix it, might the case that the type don't exists yet.
      Class<?>[] convertedTypes;
      if (methodOwner == null) {
        convertedTypes = originClasses;
      }
      else {
        // Let's convert types to reloaded ones
        convertedTypes = ValueConverter.convertParamTypes(parameterTypes, methodOwner);
        // Failure to handle methods searched in interfaces
        if (methodOwner.isInterface() && hasSpecialClass(convertedTypes)) {
          // If fix would result in search of methods where the
          // owner could not been scanned, we assume we can't fix it.
          // Note that this handles both the interfaces the class
          // may implement or any super type having methods with
          // given name.
          if (unknownClasses.unknownClass != null) {
            // getMethod on the unscanned class with the origin types decides the case. If a
            // declaring class is found, the origin types already resolve, so they are returned
            // instead of the converted ones.
            Class<?> m = findDeclaringClass(unknownClasses.unknownClass, name, originClasses);
            if (m != null) {
              return originClasses;
            }
          }
          // Each unscanned interface is tried the same way, and the first one that declares the
          // method makes the origin classes win.
          for (Class<?> c : unknownClasses.interfaces) {
            Class<?> m = findDeclaringClass(c, name, originClasses);
            if (m != null) {
              return originClasses;
            }
          }
        }
      }
      return convertedTypes;
    }
    else {
      return originClasses;
    }
  }

  /**
   * Excluded names are dropped and the rest are mapped to their origin classes. For example, three
   * entries with one excluded leave index at 2, so Arrays.copyOf trims the array to length 2.
   */
  public static Class<?>[] getPermittedSubclasses(Class<?>[] permittedSubclasses, Class<?> clazz) {
    // Skip if not loaded yet or no permitted subclasses
    if (!VmBooted.booted || permittedSubclasses == null ||
        permittedSubclasses.length == 0 ||
        ClassMeta.forClass(clazz) == null) {
      return permittedSubclasses;
    }
    Class<?>[] convertedSubs = new Class<?>[permittedSubclasses.length];
    int index = 0;
    for (int i = 0; i < permittedSubclasses.length; i++) {
      String subName = permittedSubclasses[i].getName();
      if (!NameUtil.isExcludedName(subName)) {
        convertedSubs[index++] = VersionFacade.getOriginClass(permittedSubclasses[i]);
      }
    }
    return index == convertedSubs.length ? convertedSubs : Arrays.copyOf(convertedSubs, index);
  }

  public static boolean isVMAnonymousClass(Class<?> clazz) {
    // Hidden classes, and before Java 15 classes whose names contain '/'
    return VmAccess.isHidden(clazz) || (EnvironmentUtil.getJavaVersion() < 15 && clazz.getName().indexOf('/') > -1);
  }

  /**
   * Requiring a direct Enum superclass as well as the flag means an enum constant with a body is
   * not counted, because its class extends the enum type rather than Enum.
   */
  public static boolean isEnum(Class<?> clazz) {
    return (clazz.getModifiers() & ENUM_FLAG) != 0 && clazz.getSuperclass() == Enum.class;
  }

  /**
   * The security manager is disabled around getMethod and re-enabled in finally, even when the
   * lookup throws. A missing method yields null.
   */
  private static Class<?> findDeclaringClass(Class<?> clazz, String name, Class<?>[] paramTypes) {
    IntegrationFactory.getInstance().disableSecurityManager();
    try {
      return clazz.getMethod(name, paramTypes).getDeclaringClass();
    } catch (NoSuchMethodException e) {
      return null;
    } finally {
      // Always enable
      IntegrationFactory.getInstance().enableSecurityManager();
    }
  }

  /**
   * A class counts as reloaded if either it or its origin class is reloaded.
   */
  private static boolean isReloaded(Class<?> clazz) {
    return (VmAccess.isReloaded(clazz)
        || VmAccess.isReloaded(VersionFacade.getOriginClass(clazz)));
  }

  private static boolean anyReloaded(Class<?>[] parameterTypes) {
    for (int i = 0; i < parameterTypes.length; i++) {
      if (isReloaded(parameterTypes[i])) {
        return true;
      }
    }
    return false;
  }

  private static boolean hasSpecialClass(Class<?>[] parameterTypes) {
    for (int i = 0; i < parameterTypes.length; i++) {
      if (NameUtil.isVersionedName(parameterTypes[i].getName())) {
        return true;
      }
    }
    return false;
  }

  private static Class<?>[] toOriginClasses(Class<?>[] parameterTypes) {
    Class<?>[] revisionClasses = new Class<?>[parameterTypes.length];
    for (int i = 0; i < parameterTypes.length; i++) {
      revisionClasses[i] = VersionFacade.getOriginClass(parameterTypes[i]);
    }
    return revisionClasses;
  }

  /**
   * Depth-first search for the first class whose public method has this name and a descriptor
   * starting with the parameter descriptor. It checks the class's own methods, then the superclass
   * chain, then the interfaces. A class without ClassChange info ends its branch and is recorded
   * in unknownClasses: interfaces are all kept, but only the last non-interface is kept.
   */
  private static Class<?> findMethodOwner(Class<?> c, String name, String descriptor, boolean checkSuperClass, UnknownClasses unknownClasses) {
    if (c == null || c.getClassLoader() == null) {
      // Nothing to search for missing classes or the bootstrap classloader
      return null;
    }
    ClassChange info = ClassChange.getClassInfo(c);
    if (info == null) {
      if (c.isInterface()) {
        unknownClasses.interfaces.add(c);
      }
      else {
        unknownClasses.unknownClass = c;
      }
      return null;
    }
    for (ResolvedMethod member : info.getMethods().getMembers()) {
      if (!Modifier.isPublic(member.access)) {
        continue;
      }
      // Static methods match only on the starting class and its superclasses, because the
      // interface recursion passes false.
      if (Modifier.isStatic(member.access) && !checkSuperClass) {
        continue;
      }
      if (name.equals(member.getName())) {
        String desc = member.getDescriptor();
        // The descriptor built by buildDescriptor ends at ')', so this prefix match accepts any
        // return type.
        if (desc.startsWith(descriptor)) {
          return c;
        }
      }
    }
    Class<?> match;
    if (!c.isInterface()) {
      // Check super class
      match = findMethodOwner(c.getSuperclass(), name, descriptor, true, unknownClasses);
      if (match != null) {
        return match;
      }
    }
    // Check interfaces
    for (Class<?> i : c.getInterfaces()) {
      match = findMethodOwner(i, name, descriptor, false, unknownClasses);
      if (match != null) {
        return match;
      }
    }
    return null;
  }

  /**
   * Produces only the parameter part of a method descriptor: "(", then each type's descriptor,
   * then ")", with no return type.
   */
  private static String buildDescriptor(Class<?>[] parameterTypes) {
    StringBuilder buf = new StringBuilder("(");
    for (Class<?> type : parameterTypes) {
      buf.append(TypeDescriptor.getDescriptor(type));
    }
    buf.append(')');
    return buf.toString();
  }
}
