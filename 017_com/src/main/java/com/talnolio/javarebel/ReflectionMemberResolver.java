/*
 * Decides which class in a type's hierarchy declares a field, static method, virtual method or
 * constructor, and whether a caller class may access it. Each resolver walks the list from
 * getTypeHierarchy front to back. For a class that has a class-file entry from RebelClassUtil it
 * reads the recorded class description, and otherwise it asks Java reflection. A matching
 * declaration usually ends the walk, giving a ResolvedMember3 when it is accessible and null when
 * not. A NoClassDefFoundError during the walk becomes ClassResolutionException.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to resolve, and analyse java reflection target members.
 */
public final class ReflectionMemberResolver {
  private static final RebelLogger log = RebelLogger.getInstance("Core");

  /**
   * Compares the text before the last dot of both names. For example, a.b.C and a.b.D both give
   * a.b and match, and nested a.b.C$D also gives a.b. When a name has no dot, the two match only
   * if neither has one, so two default-package classes count as one package.
   */
  public static boolean isSamePackage(final Class a, final Class b) {
    int idxa = a.getName().lastIndexOf('.');
    int idxb = b.getName().lastIndexOf('.');
    if (idxa >= 0 && idxb >= 0) {
      return a.getName().substring(0, idxa).equals(b.getName().substring(0, idxb));
    }
    return (idxa == idxb);
  }

  /**
   * Feeds the class's own modifiers, read through ReflectionHelper3, to isModifierAccessible.
   */
  public static boolean isClassAccessible(final Class from, final Class clazz) {
    return isModifierAccessible(from, clazz, ReflectionHelper3.getModifiers(clazz));
  }

  /**
   * Coarse check for types: public, protected or same-package passes, so only a type that is
   * neither public nor protected and sits in another package is refused.
   */
  public static boolean isModifierAccessible(final Class from, final Class clazz, final int modifiers) {
    // public 
    if (Modifier.isPublic(modifiers)) return true;
    // same package
    if (isSamePackage(from, clazz)) return true;
    // protected
    if (Modifier.isProtected(modifiers)) return true;
    return false;
  }

  /**
   * Public always passes. Protected passes when isSubClass is set and from is clazz or a subclass.
   * Anything but private passes within the same package, which also covers protected. Private
   * passes only when isSubClass is set and from == clazz. Example: a protected member of p.A seen
   * from q.B, which extends p.A, passes by the second rule.
   */
  public static boolean isMemberAccessible(final int modifiers, final Class from, final Class clazz, final boolean isSubClass) {
    // public 
    if (Modifier.isPublic(modifiers)) return true;
    // protected
    if (isSubClass && Modifier.isProtected(modifiers) && clazz.isAssignableFrom(from))return true;
    // package
    if (!Modifier.isPrivate(modifiers)) {
      if (isSamePackage(from, clazz)) return true;
    }
    // private
    if (isSubClass && Modifier.isPrivate(modifiers) && from == clazz) return true;
    
    return false;
  }

  /**
   * Lazily cached Object class, taken as the component type of an Object array and appended to
   * interface hierarchies.
   */
  static Class objectComponentClass;
  
  static List getTypeHierarchy(final Class clazz, final boolean includeInterfaces) {
    final List result = new ArrayList();
    Class c = clazz;
    List classesToVisit = null;
    if (includeInterfaces) {
      classesToVisit = new ArrayList(3);
    }
    while (c != null) {
      if (includeInterfaces) {
        classesToVisit.clear();
        classesToVisit.add(c);
        while (classesToVisit.size() > 0) {
          Class cls = (Class)classesToVisit.remove(0);
          result.add(cls);
          final Class[] interfaces = cls.getInterfaces();
          for (int i = 0; i < interfaces.length; i++) {
            classesToVisit.add(interfaces[i]);
          }
        }
      } else {
        result.add(c);  
      }
      c = c.getSuperclass();
    }
    if (clazz.isInterface()) {
      Class objectClass = objectComponentClass;
      if (objectClass == null) {
        objectClass = new Object[0].getClass().getComponentType();
        objectComponentClass = objectClass;
      }
      result.add(objectClass);
    }
    return result;
  }

  public static Class loadClassByName(final ClassLoaderProvider provider, final String _class) throws ClassResolutionException {
    // Class-file names use slashes, so a/b/C is looked up as a.b.C.
    String classname = _class.replace('/','.');
    try {
      return provider.getClassLoader().loadClass(classname);
    } catch (ClassNotFoundException e) {
      throw new ClassResolutionException();
    } catch (NoClassDefFoundError e) {
      throw new ClassResolutionException();
    }
  }

  /**
   * is_static doubles as includeInterfaces, because interface fields are always static, so only
   * static lookups need to search interfaces.
   */
  public static ResolvedMember3 resolveField(final Class from, final Class clazz, final String name, final String desc, final boolean is_static) throws ClassResolutionException {
    final Class sourceClass = clazz;
    try {
      List hierarchy = getTypeHierarchy(clazz, is_static);
      while (!hierarchy.isEmpty()) {
        Class target = (Class)hierarchy.remove(0);
        // A class the caller cannot see is passed over, and the walk moves on.
        if (isClassAccessible(from, target)) {
          ClassFileEntry entry = RebelClassUtil.getRebelClass(target);
          if (entry != null) {
            // Tracked classes are read in their latest version. A match that is inaccessible or of
            // the other staticness does not end the walk, so the next class is tried.
            FieldDescriptor info = entry.getLatestClass().getField(name, desc);
            if (info != null) {
              if (Modifier.isStatic(info.getAccess()) == is_static) {
                if (isMemberAccessible(info.getAccess(), from, target, true)) {
                  return new ResolvedMember3(true, info.getAccess(), target);
                }
              }
            }
          } else {
            try {
              Field f = target.getDeclaredField(name);
              int modifiers = f.getModifiers();
              // Reflection finds the field by name alone, so the descriptor is compared
              // separately. A type or staticness mismatch lets the walk continue, but an
              // inaccessible match ends it with null.
              if (desc.equals(TypeDescriptor.getDescriptor(f.getType()))) {
                if (Modifier.isStatic(modifiers) == is_static) {
                  if (isMemberAccessible(modifiers, from, target, true)) {
                    return new ResolvedMember3(false, modifiers, target);
                  }
                  // The trace string is only built when tracing is on.
                  if (log.isTraceEnabled()) log.traceCrypt("field " + target.getName() + "." + name + desc + ": original member not accessible from " + from.getName());
                  return null;
                }
              }
            } catch (NoSuchFieldException e) {
              // field not found at this level, continue with superclass
            }
          }
        }
      }
    } catch (NoClassDefFoundError e) {
      throw new ClassResolutionException();
    }
    if (log.isTraceEnabled()) log.traceCrypt("field " + sourceClass.getName() + "." + name + desc + ": no target candidate found from " + from.getName());
    return null;
  }

  /**
   * Walks only the superclass chain. With proxygen unset, the caller's access is never checked and
   * any static match is returned; with it set, both the class and the member must be accessible.
   */
  public static ResolvedMember3 resolveStaticMethod(final Class from, final Class clazz, final String name, final String desc, final boolean proxygen) throws ClassResolutionException {
    final Class sourceClass = clazz;
    if (proxygen && !isClassAccessible(from, clazz)) {
      if (log.isTraceEnabled()) log.traceCrypt("static " + clazz.getName() + "." + name + desc + ": class not accessible from " + from.getName());
      return null;
    }
    List hierarchy = getTypeHierarchy(clazz, false);
    try {
      while (!hierarchy.isEmpty()) {
        Class target = (Class)hierarchy.remove(0);
        ClassFileEntry entry = RebelClassUtil.getRebelClass(target);
        if (entry != null) {
          // Tracked classes are read in their latest version and reported with proxied set. An
          // instance method of the same signature is passed over, and the walk goes on to the
          // superclass.
          MethodInfo info = entry.getLatestClass().findMethod(name, desc);
          if (info != null) {
            if (Modifier.isStatic(info.getAccess())) {
              if (!proxygen || isMemberAccessible(info.getAccess(), from, target, true)) {
                return new ResolvedMember3(true, info.getAccess(), target);
              }
              if (log.isTraceEnabled()) log.traceCrypt("static " + target.getName() + "." + name + desc + ": proxy member not accessible from " + from.getName());
              return null;
            }
          }
        } else {
          try {
            Method m = findDeclaredMethod(target, name, desc);
            final int modifiers = m.getModifiers();
            if (Modifier.isStatic(modifiers)) {
              if (!proxygen || isMemberAccessible(modifiers, from, target, true)) {
                return new ResolvedMember3(false, modifiers, target);
              }
              if (log.isTraceEnabled()) log.traceCrypt("static " + target.getName() + "." + name + desc + ": original member not accessible from " + from.getName());
              return null;
            }
          } catch (NoSuchMethodException e) {
            // method not found at this level, continue with superclass
          }
        }
      }
    } catch (NoClassDefFoundError e) {
      throw new ClassResolutionException();
    }
    if (log.isTraceEnabled()) log.traceCrypt("static " + sourceClass.getName() + "." + name + desc + ": no target candidate found from " + from.getName());
    return null;
  }

  /**
   * Compares a tracked method's access in getClassInfo with the latest class, returning true when
   * exactly one of the two is public or protected, for example public before and private now. A
   * method missing from either version, or an untracked class, gives false.
   */
  private static boolean hasProxyMismatch(Class clazz, String name, String desc) {
    ClassFileEntry proxy = RebelClassUtil.getRebelClass(clazz);
    if (proxy != null) {
      MethodInfo mDiff = proxy.getClassInfo().findMethod(name, desc);
      MethodInfo mNow = proxy.getLatestClass().findMethod(name, desc);
      if (mDiff != null && mNow != null) {
        boolean publicOrProtectedDiff = Modifier.isPublic(mDiff.getAccess()) || Modifier.isProtected(mDiff.getAccess());
        boolean publicOrProtectedNow = Modifier.isPublic(mNow.getAccess()) || Modifier.isProtected(mNow.getAccess());
        if (publicOrProtectedDiff != publicOrProtectedNow) return true; 
      }
    }
    return false;
  }
  
  /**
   * Needs the class to be accessible, then walks superclasses and interfaces. Tracked classes are
   * read through getClassInfo, and a match is refused when its visibility has since changed
   * according to hasProxyMismatch. Both branches report proxied as false. A static match is
   * skipped, while an inaccessible instance match ends the walk with null.
   */
  public static ResolvedMember3 resolveVirtualMethod(final Class from, final Class clazz, final String name,final String desc) throws ClassResolutionException {
    final Class sourceClass = clazz;
    if (!isClassAccessible(from, clazz)) {
      if (log.isTraceEnabled()) log.traceCrypt("virtual " + clazz.getName() + "." + name + desc + ": class not accessible from " + from.getName());
      return null;
    }
    List hierarchy = getTypeHierarchy(clazz, true);
    try {
      while (!hierarchy.isEmpty()) {
        Class target = (Class)hierarchy.remove(0);
        ClassFileEntry entry = RebelClassUtil.getRebelClass(target);
        if (entry != null) {
          MethodInfo info = entry.getClassInfo().findMethod(name, desc);
          if (info != null) {
            if (!Modifier.isStatic(info.getAccess())) {
              if (isMemberAccessible(info.getAccess(), from, target, true) && !hasProxyMismatch(target,name,desc)) {
                return new ResolvedMember3(false, info.getAccess(), target);
              }
              if (log.isTraceEnabled()) log.traceCrypt("virtual " + target.getName() + "." + name + desc + ": proxy member not accessible from " + from.getName());
              return null;
            }
          }
        } else {
          try {
            Method m = findDeclaredMethod(target, name, desc);
            final int modifiers = m.getModifiers();
            if (!Modifier.isStatic(modifiers)) {
              if (isMemberAccessible(modifiers, from, target, true)) {
                return new ResolvedMember3(false, modifiers, target);
              }
              if (log.isTraceEnabled()) log.traceCrypt("virtual " + target.getName() + "." + name + desc + ": original member not accessible from " + from.getName());
              return null;
            }
          } catch (NoSuchMethodException e) {
            // method not found at this level, continue with superclass
          }
        }
      }
    } catch (NoClassDefFoundError e) {
      throw new ClassResolutionException();
    }
    if (log.isTraceEnabled()) log.traceCrypt("virtual " + sourceClass.getName() + "." + name + desc + ": no target candidate found from " + from.getName());
    return null;
  }

  /**
   * Constructors are not inherited, so only clazz itself is examined.
   */
  public static ResolvedMember3 resolveConstructor(final Class from,final Class clazz, final String desc) throws ClassResolutionException {
    try {
      ClassFileEntry entry = RebelClassUtil.getRebelClass(clazz);
      if (entry != null) {
        // A missing constructor and an inaccessible one both end in null here.
        MethodInfo info = entry.getClassInfo().getConstructor(desc);
        if (info != null && isMemberAccessible(info.getAccess(), from, clazz, true)) {
          return new ResolvedMember3(false, info.getAccess(), clazz);
        }
        if (log.isTraceEnabled()) log.traceCrypt("constructor " + clazz.getName() + ".<init>" + desc + ": proxy member not accessible from " + from.getName());
        return null;
      } else {
        // Bootstrap classes report a null loader, so the system loader from RebelJarUtil loads the
        // parameter types instead.
        ClassLoader clazzLoader = (clazz.getClassLoader() != null) ? clazz.getClassLoader() : RebelJarUtil.getSystemClassLoader();
        // Parameter types are loaded before the accessibility check, and a parameter class that
        // cannot be found surfaces as ClassResolutionException.
        Class[] types = TypeUtil.loadClasses(TypeDescriptor.getArgumentTypes(desc), clazzLoader);
        if (isClassAccessible(from, clazz))  {
          try {
            Constructor c = clazz.getDeclaredConstructor(types);
            final int modifiers = c.getModifiers();
            if (isMemberAccessible(modifiers, from, clazz, true)) {
              return new ResolvedMember3(false, modifiers, clazz);
            }
            if (log.isTraceEnabled()) log.traceCrypt("constructor " + clazz.getName() + ".<init>" + desc + ": original member not accessible from " + from.getName());
            return null;
          } catch (NoSuchMethodException e) {
            // no such constructor
          }
        }
      }
    } catch (NoClassDefFoundError e) {
      throw new ClassResolutionException();
    } catch (ClassNotFoundException e) {
      throw new ClassResolutionException();
    }

    if (log.isTraceEnabled()) log.traceCrypt("constructor " + clazz.getName() + ".<init>" + desc + ": no target candidate found from " + from.getName());
    return null;
  }

  /**
   * Scans declared methods only, comparing the name and the full descriptor including the return
   * type, so methods that differ only in return type, such as bridge methods, are told apart.
   * Inherited methods are not seen, so callers walk the hierarchy themselves.
   */
  public static Method findDeclaredMethod(final Class clazz, final String name, final String desc) throws NoSuchMethodException {
    Method[] methods = clazz.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      Method method = methods[i];
      if (method.getName().equals(name) && desc.equals(TypeDescriptor.getMethodDescriptor(method))) return method;
    }
    throw new NoSuchMethodException(TypeDescriptor.getReturnType(desc).getClassName() + " " + clazz.getName() + "."+ name + TypeUtil.formatTypeParams(TypeDescriptor.getArgumentTypes(desc)));
  }
}
