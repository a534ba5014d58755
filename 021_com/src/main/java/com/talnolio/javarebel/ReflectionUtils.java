/*
 * Resolves type descriptors to Class objects and answers access questions: which class in a
 * hierarchy declares a method or field a caller may use, whether a constructor exists, and which
 * constructor and method signatures a class exposes. For classes the RebelRuntime reports as
 * reloadable, answers come from the runtime's descriptor of the original members; for others they
 * come from Java reflection. When a needed class cannot be loaded, the lookup logs to the "Core"
 * logger and throws RebelCheckedException. Signatures are returned as MethodInfo entries holding
 * access flags, name, descriptor and exception types.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public abstract class ReflectionUtils {

  /**
   * Descriptor of a no-argument method returning the class loaded as P, built once in the static
   * initializer.
   */
  public final static String ACCESSOR_SIGNATURE;

  private static Class reflectionProxyClass;
  private static Class classInfoProviderClass;

  static {
    // Both classes are loaded here; loadClassOrThrow turns a missing class into
    // NoClassDefFoundError, which makes initialization of ReflectionUtils fail.
    JavaType.getInternalName(reflectionProxyClass == null
        ? (reflectionProxyClass = loadClassOrThrow("com.talnolio.javarebel.bG"))
        : reflectionProxyClass);
    ACCESSOR_SIGNATURE = "()L"
                         + JavaType
                             .getInternalName(classInfoProviderClass == null
                                 ? (classInfoProviderClass = loadClassOrThrow("com.talnolio.javarebel.P"))
                                 : classInfoProviderClass) + ";";
  }

  /**
   * Gives the internal names of exception types, as stored in MethodInfo entries.
   */
  private static String[] toDescriptors(Class[] classes) {
    String[] result = new String[classes.length];
    for (int i = classes.length - 1; i >= 0; i--) {
      result[i] = JavaType.getInternalName(classes[i]);
    }
    return result;
  }

  /**
   * Any ClassNotFoundException becomes an unchecked RebelRuntimeException, so callers catching
   * ClassNotFoundException do not see it from here.
   */
  public static Class[] resolveClasses(JavaType[] types, ClassLoader classLoader) {
    Class[] result = new Class[types.length];
    for (int i = 0; i < types.length; i++) {
      try {
        result[i] = resolveClass(types[i], classLoader);
      }
      catch (ClassNotFoundException e) {
        throw new RebelRuntimeException(e);
      }
    }
    return result;
  }

  public static Class resolveClass(JavaType type, ClassLoader cl) throws ClassNotFoundException {
    // object type
    if (type.getSort() == 10) {
      return cl.loadClass(type.getClassName());
    }
    // array type
    if (type.getSort() == 9) {
      // An array resolves its element type first and wraps it once per dimension; for int[][] the
      // element int becomes int[] and then int[][].
      Class cls = resolveClass(type.getElementType(), cl);
      for (int i = 0; i < type.getDimensions(); i++) {
        cls = Array.newInstance(cls, 0).getClass();
      }
      return cls;
    }
    // void
    if (type.getSort() == 0) {
      return Void.TYPE;
    }
    else {
      // Remaining sorts are primitives, looked up by name; an unknown name yields null.
      return primitiveByName(type.getClassName());
    }
  }

  private final static Class[] PRIMITIVE_TYPES = {boolean.class, byte.class, char.class,
      short.class, int.class, long.class, float.class, double.class};

  public static Class primitiveByName(String name) {
    // No primitive name is longer than seven characters, so longer names skip the scan.
    if (name.length() <= 8) {
      for (int i = 0; i < PRIMITIVE_TYPES.length; i++) {
        Class c = PRIMITIVE_TYPES[i];
        if (c.getName().equals(name)) {
          return c;
        }
      }
    }
    return null;
  }

  /** Lists the given class and its superclasses, from subtype to supertype, each optionally
   * followed by its interfaces. */
  public static LinkedList collectSupertypes(boolean includeInterfaces, Class subtype) {
    LinkedList result = new LinkedList();
    Class superclass = subtype;
    while (superclass != null) {
      if (includeInterfaces) {
        // With interfaces, each class is followed by a breadth-first walk of its interfaces; an
        // interface reached along several paths is added each time, since the list does no
        // duplicate check.
        LinkedList todo = new LinkedList();
        todo.add(superclass);
        while (todo.size() > 0) {
          Class type = (Class) todo.removeFirst();
          result.add(type);
          Class[] intfs = type.getInterfaces();
          for (int k = 0; k < intfs.length; k++) {
            todo.add(intfs[k]);
          }
        }
      }
      else {
        result.add(superclass);
      }
      superclass = superclass.getSuperclass();
    }
    return result;
  }

  private static boolean samePackage(Class class1, Class class2) {
    // Classes in the default package never count as the same package, because no '.' is found.
    int classDivider = class1.getName().lastIndexOf('.');
    if (classDivider == -1)
      return false;
    int callerClassDivider = class2.getName().lastIndexOf('.');
    if (callerClassDivider == -1)
      return false;
    return class1.getName().substring(0, classDivider).equals(
      class2.getName().substring(0, callerClassDivider));
  }

  /** Verifies that the constructor exists
   * 
   * @param rebel
   * @param owner
   *          slash-separated
   * @param desc
   * @return true iff the constructor exists in the owner class
   * @throws RebelCheckedException
   *           if a needed class does not exist */
  public static boolean constructorExists(RebelRuntime rebel, String owner, String desc)
      throws RebelCheckedException {
    try {
      // owner arrives slash-separated and is turned into a dotted name for loadClass.
      Class owner_ = rebel.getClassLoader().loadClass(owner.replace('/', '.'));
      // Reloadable classes are checked against the runtime's original constructors, looked up with
      // a MethodInfo built with access 0 and no exception list.
      if (rebel.isReloadable(owner_)) {
        return rebel.findDescriptor(owner_).getOriginalConstructors(rebel).containsKey(
          new MethodInfo(0, "<init>", desc, null));
      }

      Class[] paramTypes = resolveClasses(JavaType.getArgumentTypes(desc), rebel.getClassLoader());
      try {
        // getConstructor only finds public constructors, so a non-public one gives false here.
        owner_.getConstructor(paramTypes);
        return true;
      }
      catch (NoSuchMethodException e) {
      }
      return false;
    }
    catch (NoClassDefFoundError e) {
      RebelLogger
          .echo("JavaRebel: A non-fatal exception has occured, it may mean that this dependency is missing - "
                + e.getMessage());
      RebelLogger.getInstance("Core").error(e);
    }
    catch (ClassNotFoundException e) {
      RebelLogger
          .echo("JavaRebel: A non-fatal exception has occured, it may mean that this dependency is missing - "
                + e.getMessage());
      RebelLogger.getInstance("Core").error(e);
    }
    // Reached only after a logged loading failure; a false answer returns earlier.
    throw new RebelCheckedException();
  }

  public static Method findDeclaredMethod(Class owner, String name, Class[] paramTypes,
      Class returnType) throws NoSuchMethodException {
    // Only methods declared by owner itself are searched, and both parameter types and return type
    // must match exactly.
    Method[] methods = owner.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      Method m = methods[i];
      if (m.getName().equals(name)) {
        if (Arrays.equals(m.getParameterTypes(), paramTypes) && m.getReturnType().equals(
          returnType))
          return m;
      }
    }
    // The message reads like "void com.x.A.run(int, java.lang.String)".
    throw new NoSuchMethodException(returnType.getName() + " " + owner.getName() + "." + name
                                    + formatParamTypes(paramTypes));
  }

  private static String formatParamTypes(Class[] classes) {
    StringBuffer sb = new StringBuffer();
    sb.append("(");
    if (classes != null) {
      for (int i = 0; i < classes.length; i++) {
        if (i > 0)
          sb.append(", ");
        Class c = classes[i];
        sb.append((c == null) ? "null" : c.getName());
      }
    }
    sb.append(")");
    return sb.toString();
  }

  public static Class findMethodOwner(RebelRuntime rebel, Class callerClass, String owner,
      String name, String desc) throws RebelCheckedException {
    try {
      Class owner_ = rebel.getClassLoader().loadClass(owner.replace('/', '.'));
      try {

        // For a reloadable owner the original method is accepted if public, protected and static,
        // or if the caller shares the package; otherwise the reflective walk below still runs.
        if (rebel.isReloadable(owner_)) {
          MethodInfo signature = (MethodInfo) rebel.findDescriptor(owner_)
              .getOriginalMethods(rebel).get(new MethodInfo(0, name, desc, null));
          if (signature != null) {
            if (Modifier.isPublic(signature.getAccess())
                || (Modifier.isStatic(signature.getAccess()) && Modifier.isProtected(signature
                    .getAccess())) || samePackage(callerClass, owner_)) {
              return owner_;
            }
          }
        }

        Class[] paramTypes = resolveClasses(JavaType.getArgumentTypes(desc), rebel.getClassLoader());
        Class returnType = resolveClass(JavaType.getReturnType(desc), rebel.getClassLoader());
        Class superclass = owner_;
        // Walks from owner_ up through its superclasses, searching only classes that are public or
        // in the caller's package; the first one declaring an accessible matching method wins.
        while (superclass != null) {
          if (Modifier.isPublic(superclass.getModifiers())
              || samePackage(callerClass, superclass)) {
            try {
              Method m = findDeclaredMethod(superclass, name, paramTypes, returnType);
              int acc = MethodModifiers.getMethodModifiers(m.getModifiers(), m);
              // Accessible means public, protected and static, or not private within the caller's
              // package; a protected instance method in another package is not accepted.
              if (Modifier.isPublic(acc)
                  || (Modifier.isStatic(acc) && Modifier.isProtected(acc))
                  || !Modifier.isPrivate(acc) && samePackage(callerClass, superclass)) {
                return superclass;
              }
            }
            catch (NoSuchMethodException e) {}
          }
          superclass = superclass.getSuperclass();
        }
        // null means no accessible declaration was found; a class that fails to load ends in
        // RebelCheckedException instead.
        return null;
      }
      catch (NoClassDefFoundError e) {
        RebelLogger
            .echo("JavaRebel: A non-fatal exception has occured, it may mean that this dependency is missing - "
                  + e.getMessage());
        RebelLogger.getInstance("Core").error(e);
      }
    }
    catch (ClassNotFoundException e) {
      RebelLogger
          .echo("JavaRebel: A non-fatal exception has occured, it may mean that this dependency is missing - "
                + e.getMessage());
      RebelLogger.getInstance("Core").error(e);
    }
    throw new RebelCheckedException();
  }

  public static Class findFieldOwner(Class callerClass, Class initClass, String name,
      Class fieldClass, boolean includeInterfaces) throws RebelCheckedException {
    try {
      // Candidates come in collectSupertypes order, so a field in a subclass is found before one
      // in a superclass.
      LinkedList todo = collectSupertypes(includeInterfaces, initClass);

      while (todo.size() > 0) {
        Class c = (Class) todo.removeFirst();
        if (Modifier.isPublic(c.getModifiers()) || samePackage(callerClass, c))
          try {
            Field f = c.getDeclaredField(name);
            int modifiers = f.getModifiers();
            // The field type is compared by identity, so a field whose type is a subtype or
            // supertype of fieldClass does not match.
            if (f.getType() == fieldClass
                && (Modifier.isPublic(modifiers) || (Modifier.isStatic(modifiers) && Modifier
                    .isProtected(modifiers)) || !Modifier.isPrivate(modifiers)
                    && samePackage(callerClass, c)))
              return c;
          }
          catch (NoSuchFieldException e) {}
      }
      return null;
    }
    catch (NoClassDefFoundError e) {
      RebelLogger
          .echo("JavaRebel: A non-fatal exception has occured, it may mean that this dependency is missing - "
                + e.getMessage());
      RebelLogger.getInstance("Core").error(e);
    }

    throw new RebelCheckedException();
  }

  public static Set getConstructorSignatures(RebelRuntime rebel, Class owner) {
    if (rebel.isReloadable(owner)) {
      // The key set is copied, so the caller can change the result without touching the runtime's
      // map.
      return new HashSet(rebel.findDescriptor(owner).getOriginalConstructors(rebel).keySet());
    }
    else {
      Set result = new HashSet();
      Constructor[] consturctors = owner.getDeclaredConstructors();
      for (int i = 0; i < consturctors.length; i++) {
        result.add(new MethodInfo(consturctors[i].getModifiers(), "<init>", JavaType
            .getConstructorDescriptor(consturctors[i]), toDescriptors(consturctors[i]
            .getExceptionTypes())));
      }
      return result;
    }
  }

  public static Set getMethodSignatures(RebelRuntime rebel, Class domain) {
    Set result = new HashSet();
    if (rebel.isReloadable(domain)) {
      // Reloadable classes answer from their original methods minus static ones, and their
      // superclasses are not visited.
      HashSet methodSignatures = new HashSet(rebel.findDescriptor(domain).getOriginalMethods(rebel).keySet());
      for (Iterator it = methodSignatures.iterator(); it.hasNext();) {
        MethodInfo signature = (MethodInfo) it.next();
        if (Modifier.isStatic(signature.getAccess())) {
          it.remove();
        }
      }
      return methodSignatures;
    }
    // Recursion reaches the topmost superclass first, so each class is processed after its
    // ancestors and can replace inherited entries.
    if (domain.getSuperclass() != null) {
      result.addAll(getMethodSignatures(rebel, domain.getSuperclass()));
    }
    Method[] methods = domain.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      Method m = methods[i];
      int acc = MethodModifiers.getMethodModifiers(m.getModifiers(), m);
      MethodInfo signature = new MethodInfo(acc, m.getName(), JavaType
          .getMethodDescriptor(m), toDescriptors(m.getExceptionTypes()));
      // Each declared method first removes an entry equal to it, then is added back only if not
      // final, private or static; so a final override drops the method from the set.
      result.remove(signature);
      if (!Modifier.isFinal(acc) && !Modifier.isPrivate(acc) && !Modifier.isStatic(acc)) {
        result.add(signature);
      }
    }
    return result;
  }

  public static Set filterOverridable(Set methodSignatures) {
    Set result = new HashSet(methodSignatures);
    // Iterates over a copy so entries can be removed from result during the loop; the input set is
    // left unchanged.
    for (Iterator it = new HashSet(result).iterator(); it.hasNext();) {
      MethodInfo signature = (MethodInfo) it.next();
      // Drops names starting with three underscores and abstract or native methods; finalize and
      // runFinalizer are dropped below.
      if (signature.getName().startsWith("___") || Modifier.isAbstract(signature.getAccess())
          || Modifier.isNative(signature.getAccess())) {
        result.remove(signature);
      }
      else if (signature.getName().equals("finalize")) {
        result.remove(signature);
      }
      else if (signature.getName().equals("runFinalizer")) {
        result.remove(signature);
      }
    }
    return result;
  }

  private static Class loadClassOrThrow(String name) {
    try {
      // Class.forName uses the class loader of ReflectionUtils.
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
