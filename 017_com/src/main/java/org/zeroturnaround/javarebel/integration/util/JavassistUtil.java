/*
 * Static helpers that probe classes through a Javassist ClassPool and CtClass. They check whether
 * classes, methods, constructors and fields exist, walk the superclass chain for interface and
 * visibility checks, and change field or local-variable modifiers. Most probe methods turn
 * NotFoundException, and often RuntimeException, into false or null. This lets callers test for
 * optional APIs across library versions without handling exceptions. Parameter lists are given as
 * class names and resolved through the pool, so an unresolvable parameter type reads the same as a
 * missing member.
 */
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;

/**
 * Utility class to query classes, methods and fields through Javassist.
 */
public final class JavassistUtil {

  /**
   * Intentionally empty; calling it has no effect beyond loading this class.
   */
  public static void init() {
  }

  /**
   * Takes a ClassPool and ckecks whether a class with the given classpath is
   * accessible.
   * 
   * @param pool
   *          The ClassPool to look for the class.
   * @param path
   *          Fully qualified classname
   * @return If the path points to a class accessible by the ClassPool true is
   *         returned.
   */
  public static boolean hasClass(ClassPool pool, String path) {
    try {
      // getOrNull signals absence with null. Any RuntimeException raised by the pool is also
      // treated as "not accessible".
      return pool.getOrNull(path) != null;
    } catch (RuntimeException e) {
    }
    return false;
  }

  public static boolean hasDeclaredMethod(CtClass ctClass, String methodName) {
    try {
      // A null ctClass yields false instead of throwing. The name-only lookup matches any overload
      // with that name.
      return ctClass != null && ctClass.getDeclaredMethod(methodName) != null;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e) {
      return false;
    }
  }

  public static boolean hasDeclaredMethod(ClassPool pool, CtClass ctClass, String methodName, String[] params) {
    try {
      // pool.get(params) throws NotFoundException when any parameter type name cannot be resolved,
      // which yields false. A null ctClass ends up in the RuntimeException branch.
      CtMethod declaredMethod = ctClass.getDeclaredMethod(methodName, pool.get(params));
      return declaredMethod != null;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e) {
      return false;
    }
  }

  public static boolean hasDeclaredMethod(ClassPool pool, String className, String methodName) {
    try {
      CtClass ctClass = pool.get(className);
      return ctClass != null && ctClass.getDeclaredMethod(methodName) != null;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e) {
      return false;
    }
  }

  public static boolean hasDeclaredMethod(ClassPool pool, String className, String methodName, String[] params) {
    try {
      CtClass ctClass = pool.get(className);
      return ctClass != null && ctClass.getDeclaredMethod(methodName, pool.get(params)) != null;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e) {
      return false;
    }
  }

  public static boolean hasDeclaredConstructor(ClassPool pool, String className, String[] params) {
    try {
      CtClass ctClass = pool.get(className);
      return ctClass != null && ctClass.getDeclaredConstructor(pool.get(params)) != null;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Returns null when the class, any parameter type, or the constructor cannot be found.
   */
  public static CtConstructor getDeclaredConstructor(ClassPool pool, String className, String[] params) {
    try {
      CtClass ctClass = pool.get(className);
      if (ctClass == null) {
        return null;
      }
      return ctClass.getDeclaredConstructor(pool.get(params));
    } catch (NotFoundException e) {
      return null;
    } catch (RuntimeException e) {
      return null;
    }
  }

  public static boolean hasMethod(CtClass ctClass, String name, String desc) {
    try {
      // desc is a JVM descriptor such as "(Ljava/lang/String;)V". Javassist's getMethod also
      // searches superclasses, unlike the declared-only checks above.
      return (ctClass.getMethod(name, desc)) != null;
    } catch (NotFoundException e) {
    } catch (RuntimeException e) {
    }
    return false;
  }

  /**
   * Order matters: the first name the pool resolves is returned. For example, {"a.New", "a.Old"}
   * yields a.Old only when a.New is absent. Only NotFoundException moves on to the next name.
   */
  public static CtClass getFirstExistingClass(ClassPool pool, String[] paths) {
    for (String path : paths) {
      try {
        return pool.get(path);
      } catch (NotFoundException e) {
        continue;
      }
    }
    return null;
  }

  /**
   * Same first-match rule as getFirstExistingClass, but only for fields declared directly on
   * ctClass.
   */
  public static CtField getFirstExistingField(CtClass ctClass, String[] names) {
    if (ctClass == null) {
      return null;
    }
    for (String name : names) {
      try {
        return ctClass.getDeclaredField(name);
      } catch (NotFoundException e) {
        continue;
      }
    }
    return null;
  }

  /**
   * A non-null existsMethod is returned untouched, so callers can chain calls for alternative
   * signatures and stop at the first hit. Class objects are turned into names with getName before
   * the String-based lookup.
   */
  public static CtMethod getFirstExistingMethod(CtMethod existsMethod, ClassPool pool, CtClass ctClass, String methodName, Class<?>[] params) {
    if (existsMethod == null) {
      try {
        String[] paramsName = new String[params.length];
        for (int i = 0; i < paramsName.length; i++) {
          paramsName[i] = params[i].getName();
        }
        return getFirstExistingMethod(null, pool, ctClass, methodName, paramsName);
      } catch (Exception e) {
        // Any failure, including null params, leaves the result as the incoming null.
        return existsMethod;
      }
    }
    return existsMethod;
  }

  public static CtMethod getFirstExistingMethod(CtMethod existsMethod, ClassPool pool, CtClass ctClass, String methodName, String[] paramsName) {
    if (existsMethod == null) {
      try {
        return ctClass.getDeclaredMethod(methodName, pool.get(paramsName));
      } catch (Exception e) {
        return existsMethod;
      }
    }
    return existsMethod;
  }

  /**
   * A null ctClass ends up in the RuntimeException branch and gives false.
   */
  public static boolean hasDeclaredField(CtClass ctClass, String fieldName) {
    try {
      ctClass.getDeclaredField(fieldName);
      return true;
    } catch (NotFoundException e) {
    } catch (RuntimeException e) {
    }
    return false;
  }

  /**
   * Only NotFoundException is absorbed here. A null ctClass still throws.
   */
  public static CtField getDeclaredField(CtClass ctClass, String fieldName) {
    try {
      return ctClass.getDeclaredField(fieldName);
    } catch (NotFoundException e) {
    }
    return null;
  }

  public static boolean hasMethodOnField(CtClass ctClass, String fieldName, String methodName, String[] params) {
    try {
      // getField also finds inherited fields. The method, however, must be declared directly on
      // the field's declared type, and its parameter names are resolved through ctClass's own
      // pool.
      return ctClass.getField(fieldName).getType().getDeclaredMethod(methodName, ctClass.getClassPool().get(params)) != null;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e) {
    }
    return false;
  }

  public static boolean implementsInterface(CtClass ctClass, String name) throws NotFoundException {
    CtClass[] interfaces = ctClass.getInterfaces();
    for (CtClass interface1 : interfaces) {
      if (interface1.getName().equals(name) || implementsInterface(interface1, name))
        return true;
    }
    // If ctClass is int or there are no more superclasses then ctClass.getSuperclass() returns null here.
    CtClass superclass = ctClass.getSuperclass();
    if (superclass != null) {
      String superClassName = superclass.getName();
      // Stop at Object, it implements no interfaces.
      if (superClassName.equals(Object.class.getName())) {
        return false;
      } else {
        return implementsInterface(superclass, name);
      }
    }
    return false;
  }

  /**
   * Also returns null when a parameter type name cannot be resolved, because pool.get throws
   * NotFoundException.
   */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String methodName, String[] paramNames) {
    try {
      return ctClass.getDeclaredMethod(methodName, ctClass.getClassPool().get(paramNames));
    } catch (NotFoundException e) {
      return null;
    }
  }

  /**
   * Name-only lookup; with several overloads, Javassist returns one of them.
   */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String destMethodName) {
    try {
      return ctClass.getDeclaredMethod(destMethodName);
    } catch (NotFoundException e) {
      return null;
    }
  }

  public static CtMethod getDeclaredMethod(CtClass ctClass, String destMethodName, Class<?>[] params) {
    String[] names = new String[params.length];
    for (int i = 0; i < params.length; i++) {
      names[i] = params[i].getName();
    }
    return getDeclaredMethod(ctClass, destMethodName, names);
  }

  /**
   * Walks from ctClass upward. A method declared on ctClass itself counts whatever its modifiers.
   * One on a superclass counts unless it is private, so package-private counts too. The walk ends
   * when getSuperclass returns null, or with false when a superclass cannot be resolved.
   */
  public static boolean isMethodVisible(CtClass ctClass, String methodName) {
    CtClass ctClass2 = ctClass;
    while (ctClass2 != null) {
      try {
        int modifiers = ctClass2.getDeclaredMethod(methodName).getModifiers();
        if (ctClass2 != ctClass) {
          if (!Modifier.isPrivate(modifiers)) {
            return true;
          }
        } else {
          return true;
        }
      } catch (NotFoundException e) {
      }
      try {
        ctClass2 = ctClass2.getSuperclass();
      } catch (NotFoundException e) {
        return false;
      }
    }
    return false;
  }

  public static boolean isFieldVisible(CtClass ctClass, String fieldName) {
    CtClass ctClass2 = ctClass;
    while (ctClass2 != null) {
      try {
        int modifiers = ctClass2.getDeclaredField(fieldName).getModifiers();
        if (ctClass2 != ctClass) {
          if (!Modifier.isPrivate(modifiers)) {
            return true;
          }
        } else {
          return true;
        }
      } catch (NotFoundException e) {
      }
      try {
        ctClass2 = ctClass2.getSuperclass();
      } catch (NotFoundException e) {
        return false;
      }
    }
    return false;
  }

  /**
   * Does nothing when the field is not declared on ctClass.
   */
  public static void removeFinalModifer(CtClass ctClass, String fieldName) {
    try {
      CtField field = ctClass.getDeclaredField(fieldName);
      // Remove FINAL flag.
      field.setModifiers(field.getModifiers() & ~Modifier.FINAL);
    } catch (NotFoundException e) {

    }
  }

  public static void makeFieldPublic(CtClass ctClass, String fieldName) {
    try {
      CtField field = ctClass.getDeclaredField(fieldName);
      // Remove PRIVATE and PROTECTED flags.
      field.setModifiers(field.getModifiers() & ~Modifier.PRIVATE & ~Modifier.PROTECTED);
      // Add PUBLIC flag.
      field.setModifiers(field.getModifiers() | Modifier.PUBLIC);
    } catch (NotFoundException e) {

    }
  }

  /**
   * parameterIndex is 1-based, matching Javassist's $1, $2, and so on, which is why the types
   * array is read at index - 1. The copy runs at method entry, so the local keeps the argument's
   * incoming value even if the body later reassigns the parameter.
   */
  public static void addLocalForParameter(CtMethod method, int parameterIndex, String parameterName) throws NotFoundException, CannotCompileException {
    method.addLocalVariable(parameterName, method.getParameterTypes()[parameterIndex - 1]);
    method.insertBefore(parameterName + " = $" + parameterIndex + ";");
  }
}
