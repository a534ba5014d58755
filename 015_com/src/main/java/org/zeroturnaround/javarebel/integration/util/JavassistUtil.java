package org.zeroturnaround.javarebel.integration.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtBehavior;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.AccessFlag;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Static helpers over the bundled Javassist. Most lookups turn NotFoundException and runtime
 * errors into false or null instead of throwing.
 */
public final class JavassistUtil {

  public static void init() {
  }

  public static boolean hasClass(ClassPool pool, String className) {
    try {
      // getOrNull gives null for an unknown class, and a RuntimeException while loading also reads
      // as absent.
      return pool.getOrNull(className) != null;
    } catch (RuntimeException e1) {
      return false;
    }
  }

  /**
   * Checks whether class has specific method.
   * 
   * @param clazz
   *          - class for loading method.
   * @param mehodName
   *          - methodName.
   * @return <code>true</code> if exist else false.
   */
  public static boolean hasDeclaredMethod(CtClass clazz, String mehodName) {
    try {
      // Lookup is by name only, so any overload matches.
      return (clazz != null) && clazz.getDeclaredMethod(mehodName) != null;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e1) {
      return false;
    }
  }

  public static boolean hasDeclaredMethod(ClassPool pool, CtClass clazz, String mehodName, String... params) {
    try {
      // params are fully qualified type names resolved through the pool. One unresolvable name
      // gives false. A null clazz also gives false through the RuntimeException catch.
      return clazz.getDeclaredMethod(mehodName, pool.get(params)) != null;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e1) {
      return false;
    }
  }

  /**
   * Checks whether class has specific method.
   * 
   * @param pool
   *          - classPool for loading method.
   * @param className
   *          - the name of the class.
   * @param methodName
   *          - methodName.
   * @return <code>true</code> if exist else false.
   */
  public static boolean hasDeclaredMethod(ClassPool pool, String className, String methodName) {
    try {
      CtClass clazz = pool.get(className);
      return (clazz != null) && clazz.getDeclaredMethod(methodName) != null;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e1) {
      return false;
    }
  }

  public static boolean hasDeclaredMethod(ClassPool pool, String className, String methodName, String[] params) {
    try {
      CtClass clazz = pool.get(className);
      return (clazz != null) && clazz.getDeclaredMethod(methodName, pool.get(params)) != null;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e1) {
      return false;
    }
  }

  public static boolean hasDeclaredConstructor(ClassPool pool, String className, String... params) {
    try {
      CtClass clazz = pool.get(className);
      // An empty params list looks up the no-argument constructor.
      return clazz != null && clazz.getDeclaredConstructor(pool.get(params)) != null;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e1) {
      return false;
    }
  }

  public static boolean hasDeclaredConstructor(CtClass clazz, String... params) {
    try {
      return clazz != null && clazz.getDeclaredConstructor(clazz.getClassPool().get(params)) != null;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e1) {
      return false;
    }
  }

  public static CtConstructor getDeclaredConstructor(ClassPool pool, String className, String... params) {
    try {
      return getDeclaredConstructor(pool.get(className), params);
    } catch (NotFoundException e) {
      return null;
    } catch (RuntimeException e1) {
      return null;
    }
  }

  public static CtConstructor getDeclaredConstructor(CtClass clazz, String... params) {
    try {
      // Gives null for a null class, a missing constructor or an unresolvable parameter type.
      return (clazz == null) ?
              null :
              clazz.getDeclaredConstructor(clazz.getClassPool().get(params));
    } catch (NotFoundException e) {
      return null;
    } catch (RuntimeException e1) {
      return null;
    }
  }

  /**
   * Checks whether method exists within class hierarchy.
   * 
   * @param clazz
   * @param methodName
   * @return <code>true</code> if method exists
   */
  public static boolean hasMethod(CtClass clazz, String methodName) {
    try {
      // Matches by name only, whatever the signature.
      for (CtMethod m : clazz.getMethods()) {
        if (methodName.equals(m.getName())) {
          return true;
        }
      }
      return false;
    } catch (RuntimeException e) {
      return false;
    }

  }

  public static boolean hasMethod(CtClass clazz, String methodName, String methodSignature) {
    try {
      // methodSignature is a JVM descriptor such as "(Ljava/lang/String;)V".
      return clazz.getMethod(methodName, methodSignature) != null;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e1) {
      return false;
    }
  }

  public static CtClass getFirstExistingClass(ClassPool pool, String... classes) {
    // Names are tried in order and the first one the pool resolves wins, so preferred names go
    // first. Runtime errors are not caught here.
    for (String className : classes) {
      try {
        return pool.get(className);
      } catch (NotFoundException e) {
        // try the next one
      }
    }
    return null;
  }

  /**
   * Find first existing field from given list and return it.
   * 
   * @param clazz
   *          class that should contain field
   * @param fieldNames
   *          name of the field to find
   * @return Field on <code>clazz</code>
   */
  public static CtField getFirstExistingField(CtClass clazz, String... fieldNames) {
    if (clazz == null) {
      return null;
    }

    // Only fields declared on clazz itself are tried. Their order sets preference.
    for (String mn : fieldNames) {
      try {
        return clazz.getDeclaredField(mn);
      } catch (NotFoundException e) {
        // next one please
      }
    }

    return null;
  }

  /**
   * Find first existing method from given list and return it.
   * 
   * @param clazz
   *          class that should contain given method
   * @param methodNames
   *          name of the method to find
   * @return CtMethod returned if found. null otherwise.
   */
  public static CtMethod getFirstExistingMethod(CtClass clazz, String... methodNames) {
    if (clazz == null) {
      return null;
    }
    // Lookup is by name only, so the first overload found is returned.
    for (String mn : methodNames) {
      try {
        return clazz.getDeclaredMethod(mn);
      } catch (NotFoundException e) {
        // next one please
      }
    }

    return null;
  }

  public static CtMethod getFirstExistingMethod(CtMethod method, ClassPool pool, CtClass clazz, String methodName, Class<?>... params) {
    // A method already found passes through unchanged, so calls can be chained as fallbacks: m =
    // getFirstExistingMethod(m, ...). Class objects become names through Class.getName. Any
    // failure leaves the result null.
    if (method == null) {
      try {
        String[] paramsArray = new String[params.length];
        for (int i = 0; i < paramsArray.length; i++) {
          paramsArray[i] = params[i].getName();
        }
        return getFirstExistingMethod(null, pool, clazz, methodName, paramsArray);
      } catch (Exception ignore) {
      }
    }
    return method;
  }

  public static CtMethod getFirstExistingMethod(CtMethod method, ClassPool pool, CtClass clazz, String methodName, String... params) {
    // Same fallback chain with type names. Any exception, including one from a null clazz, returns
    // the incoming null.
    if (method == null) {
      try {
        return clazz.getDeclaredMethod(methodName, pool.get(params));
      } catch (Exception ignore) {
      }
    }
    return method;
  }

  public static boolean hasDeclaredField(CtClass clazz, String fieldName) {
    try {
      clazz.getDeclaredField(fieldName);
      return true;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e1) {
      return false;
    }
  }

  public static boolean hasDeclaredField(ClassPool pool, String className, String fieldName) {
    try {
      CtClass clazz = pool.get(className);
      return (clazz != null) && clazz.getDeclaredField(fieldName) != null;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e1) {
      return false;
    }
  }

  public static CtField getDeclaredField(CtClass clazz, String fieldName) {
    try {
      // Only NotFoundException maps to null; a null clazz throws.
      return clazz.getDeclaredField(fieldName);
    } catch (NotFoundException e) {
      return null;
    }
  }

  public static boolean hasMethodOnField(CtClass clazz, String fieldName, String methodName, String... params) {
    try {
      // getField also finds inherited fields. The method must be declared on the field's type
      // itself.
      return clazz.getField(fieldName).getType().getDeclaredMethod(methodName, clazz.getClassPool().get(params)) != null;
    } catch (NotFoundException e) {
      return false;
    } catch (RuntimeException e1) {
      return false;
    }
  }

  public static boolean implementsInterface(CtClass clazz, String ifaceName) throws NotFoundException {
    try {
      // Checks directly implemented interfaces and, recursively, their super-interfaces, then the
      // superclass chain up to but not including Object. NotFoundException from an unresolvable
      // type propagates. Runtime errors are logged and read as false.
      for (CtClass iface : clazz.getInterfaces()) {
        if (iface.getName().equals(ifaceName) || implementsInterface(iface, ifaceName)) {
          return true;
        }
      }
      CtClass superClass = clazz.getSuperclass();
      if (superClass != null && !superClass.getName().equals(Object.class.getName())) {
        return implementsInterface(superClass, ifaceName);
      }
      return false;
    } catch (RuntimeException e) {
      LoggerFactory.getLogger("Javassit").warn("Checking {} failed with: {}", clazz.getName(), e.getMessage());
      return false;
    }
  }

  /**
   * @param clazz
   * @param methodName
   * @param parameterTypes
   *          fully qualified names
   * @return CtMethod if found. otherwise - null
   */
  public static CtMethod getDeclaredMethod(CtClass clazz, String methodName, String... parameterTypes) {
    try {
      return clazz.getDeclaredMethod(methodName, clazz.getClassPool().get(parameterTypes));
    } catch (NotFoundException e) {
      return null;
    }
  }

  /**
   * Get method from CtClass by descriptor.
   * 
   * @param clazz
   *          The clazz that should contain given method
   * @param methodName
   *          name of the method
   * @param descriptor
   *          signature of the method. See {@link CtMethod#getSignature()};
   * @return The CtMethod with specified descriptor
   * @throws NotFoundException
   *           When no method with given signature in clazz
   */
  public static CtMethod getDeclaredMethodByDescriptor(CtClass clazz, String methodName, String descriptor) throws NotFoundException {
    // Uses a prefix match, so a descriptor without a return type such as "(I)" matches "(I)V". The
    // first declared match wins.
    for (CtMethod method : clazz.getDeclaredMethods(methodName)) {
      if (method.getSignature().startsWith(descriptor)) {
        return method;
      }
    }
    throw new NotFoundException(methodName);
  }

  public static CtMethod getDeclaredMethod(CtClass clazz, String methodName) {
    try {
      return clazz.getDeclaredMethod(methodName);
    } catch (NotFoundException e) {
      return null;
    }
  }

  public static CtMethod getDeclaredMethod(CtClass clazz, String methodName, Class<?>... params) {
    String[] paramsArray = new String[params.length];
    for (int i = 0; i < params.length; i++) {
      paramsArray[i] = params[i].getName();
    }
    return getDeclaredMethod(clazz, methodName, paramsArray);
  }

  /**
   * Make instrumentor that takes care about method calls replacement and warns if instrumentation is ignored.
   * 
   * @param className
   *          source class
   * @param methodName
   *          target method
   */
  public static ExprEditor strictMethodCallReplacer(String className, String methodName) {
    return new ValidatingMethodCallReplaceEditor(className, methodName, 1);
  }

  /**
   * Checks whether given method will be visible for next defined class where method could be used.
   * 
   * @param clazz
   *          an class where method is declared
   * @param methodName
   *          target method
   * @return true if method will be visible for next defined class
   */
  public static boolean isMethodVisible(CtClass clazz, String methodName) {
    // Walks clazz and then its superclasses. A method declared on clazz counts whatever its
    // modifiers; on a superclass only a non-private one counts. A null clazz or an unresolvable
    // superclass gives false.
    CtClass current = clazz;
    if (current != null) {
      try {
        while (current != null) {
          try {
            // next class is defined in same package
            int m = current.getDeclaredMethod(methodName).getModifiers();
            if (current == clazz || !Modifier.isPrivate(m))
              return true;
          } catch (NotFoundException e) {
          }
          current = current.getSuperclass();
        }
      } catch (NotFoundException ex) {
      }
    }
    return false;
  }

  public static boolean isFieldVisible(CtClass clazz, String fieldName) {
    // Same walk as isMethodVisible, for fields.
    CtClass current = clazz;
    if (current != null) {
      try {
        while (current != null) {
          try {
            // next class is defined in same package
            int m = current.getDeclaredField(fieldName).getModifiers();
            if (current == clazz || !Modifier.isPrivate(m))
              return true;
          } catch (NotFoundException e) {
          }
          current = current.getSuperclass();
        }
      } catch (NotFoundException ex) {
      }
    }
    return false;
  }

  /**
   * Remove the final modifier from the specified field.
   */
  public static void removeFinalModifer(CtClass clazz, String fieldName) {
    try {
      CtField f = clazz.getDeclaredField(fieldName);
      // Clears only the FINAL bit. A missing field is ignored.
      f.setModifiers(f.getModifiers() & ~Modifier.FINAL);
    } catch (NotFoundException e) {
      // nop
    }
  }

  public static void makeFieldPublic(CtClass clazz, String fieldName) {
    try {
      CtField f = clazz.getDeclaredField(fieldName);
      // Modifier.setPublic also clears the private and protected bits.
      f.setModifiers(Modifier.setPublic(f.getModifiers()));
    } catch (NotFoundException e) {
      // nop
    }
  }

  /**
   * Marks method as synthetic.
   * 
   * @param m
   *          The affected method
   */
  public static void makeMethodSynthetic(CtMethod m) {
    m.setModifiers(m.getModifiers() | AccessFlag.SYNTHETIC);
  }

  /**
   * Creates copy of method parameter in defined local variable.
   * 
   * @param index
   *          The index of target parameter
   * @param varName
   *          name of the local variable, where parameters value should be copied
   */
  public static void addLocalForParameter(CtMethod m, int index, String varName) throws NotFoundException,
                                                                                CannotCompileException {
    // index is 1-based to match Javassist's $1, $2 ($0 is this). For index 2 the local takes the
    // type of getParameterTypes()[1] and gets "varName = $2;". Inserting at the start captures the
    // value before the body can reassign the parameter.
    m.addLocalVariable(varName, m.getParameterTypes()[index - 1]);
    m.insertBefore(varName + " = $" + index + ";");
  }

  /**
   * Creates copy of method parameter reference in defined local variable.
   * 
   * @param typeOfParam
   *          reference type of the param
   * @param varName
   *          name of the local variable where parameters value should be copied
   */
  public static void addLocalForParameter(CtMethod m, String typeOfParam, String varName) throws NotFoundException,
                                                                                          CannotCompileException {
    // Uses the first parameter whose type name equals typeOfParam exactly, so subtypes do not
    // match. If none matches it throws NotFoundException.
    for (int i = 0; i < m.getParameterTypes().length; i++) {
      if (typeOfParam.equals(m.getParameterTypes()[i].getName())) {
        addLocalForParameter(m, i + 1, varName);
        return;
      }
    }
    throw new NotFoundException("Param from class '" + typeOfParam + "'not found:");
  }

  /**
   * Wrappes given method with StopWatch code
   * 
   * @param method
   * @param loggerName
   * @param stopWatchName
   * @throws CannotCompileException
   * @throws NotFoundException
   */
  public static void createMethodStopWatch(CtMethod method, String loggerName, String stopWatchName) throws CannotCompileException,
                                                                                                    NotFoundException {
    // Does nothing when the logger is disabled, so no timing code is added. A null method is also
    // ignored.
    if (!LoggerFactory.getLogger(loggerName).isEnabled() || method == null) {
      return;
    }

    CtClass clazz = method.getDeclaringClass();

    // The original body moves to a private copy named "__" + name (run becomes __run). The
    // original method then only times a call to that copy.
    String originalMethodName = "__" + method.getName();
    CtMethod copy = CtNewMethod.copy(method, originalMethodName, clazz, null);
    // & binds before |, so public and protected are masked off first and then private is set.
    copy.setModifiers(copy.getModifiers() & (~(AccessFlag.PUBLIC | AccessFlag.PROTECTED)) | AccessFlag.PRIVATE);

    clazz.addMethod(copy);

    // create body
    CtClass returnCtClass = method.getReturnType();
    String prefixCall = CtClass.voidType.equals(returnCtClass) ? "" : "return"; // void
                                                                                // methods
                                                                                // cannot
                                                                                // return
    StringBuilder body = new StringBuilder();
    body.append("{ ");
    body.append(" org.zeroturnaround.javarebel.StopWatch jrStopWatch = ");
    body.append("      org.zeroturnaround.javarebel.LoggerFactory.getLogger(\"" + loggerName + "\").createStopWatch(\"" + stopWatchName
                + "\");");
    body.append("  try {");
    // $$ forwards all original arguments. The finally stops the watch on both normal return and
    // exception.
    body.append("   " + prefixCall + " " + originalMethodName + "($$); ");
    body.append(" } finally { ");
    body.append("   jrStopWatch.stop(); ");
    body.append(" }");
    body.append("}");
    method.setBody(body.toString());
  }

  /**
   * Checks whether the body of a method calls a specific method.
   */
  public static boolean callsMethod(CtMethod method, final String methodName) throws CannotCompileException {
    // A one-element array lets the anonymous editor set the flag. The editor replaces nothing, so
    // the body is left as it was. Calls match by method name only.
    final boolean[] mc = new boolean[] { false };
    method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals(methodName)) {
          mc[0] = true;
        }
      }
    });
    return mc[0];
  }

  @SuppressWarnings("unchecked")
  public static void importUsedPackage(ClassPool pool, CtClass ctClass) {
    Set<String> importedPackages = new HashSet<String>();
    Iterator<String> iterator = pool.getImportedPackages();
    while (iterator.hasNext()) {
      importedPackages.add(iterator.next());
    }
    // Seeding null and "" makes add return false for them, so those never reach importPackage. The
    // set also keeps each package imported once.
    importedPackages.add(null);
    importedPackages.add("");
    for (String clazz : ctClass.getRefClasses()) {
      // java.* classes are skipped, and so are names without a dot.
      if (clazz.startsWith("java."))
        continue;

      int lastDot = clazz.lastIndexOf('.');
      if (lastDot == -1)
        continue;

      String pckg = clazz.substring(0, lastDot);
      if (importedPackages.add(pckg))
        pool.importPackage(pckg);
    }
  }

  /**
   * Check all signatures in method and import required classes
   * 
   * @param pool
   * @param behavior
   * @throws NotFoundException
   */
  public static void importSignatureUsedPackage(ClassPool pool, CtBehavior behavior) throws NotFoundException {
    Set<String> importedPackages = new HashSet<String>();
    Iterator<String> iterator = pool.getImportedPackages();
    while (iterator.hasNext()) {
      importedPackages.add(iterator.next());
    }
    // Same seeding, so types without a package are never imported.
    importedPackages.add(null);
    importedPackages.add("");
    for (CtClass parameterType : behavior.getParameterTypes()) {
      if (importedPackages.add(parameterType.getPackageName())) {
        pool.importPackage(parameterType.getPackageName());
      }
    }
    if (behavior instanceof CtMethod) {
      if (importedPackages.add(((CtMethod) behavior).getReturnType().getPackageName())) {
        pool.importPackage(((CtMethod) behavior).getReturnType().getPackageName());
      }
    }
    for (CtClass clazz : behavior.getExceptionTypes()) {
      String pckg = clazz.getPackageName();
      if (importedPackages.add(pckg))
        pool.importPackage(pckg);
    }
  }

  /**
   * Extract return type from signature.
   * 
   * Example result:
   * 
   * (Ljava/lang/Object;Ljava/lang/Object;)Lorg/springframework/beans/factory/config/BeanDefinition; =>
   * org.springframework.beans.factory.config.BeanDefinition
   */
  public static String getReturnTypeFromSignature(String signature) {
    // Expects an object return type. The name starts after the last ")L" and stops before the
    // trailing ';'.
    int startPos = signature.lastIndexOf(")L") + 2;
    int endPos = signature.length() - 1; // ;
    return signature.substring(startPos, endPos).replace('/', '.');
  }

  /**
   * Extract parameter types from signature.
   * 
   * Example result: (Lcom/google/common/collect/ImmutableSet;[Lcom/google/common/collect/ImmutableSet;Lcom/google/common/collect/
   * ImmutableSet;)V
   * 
   * gives list of:
   * 
   * Lcom/google/common/collect/ImmutableSet;
   * [Lcom/google/common/collect/ImmutableSet;
   * Lcom/google/common/collect/ImmutableSet;
   */
  public static List<String> getArgumentTypes(String signature) {
    List<String> parameterTypes = new ArrayList<String>();

    // Each parameter is any number of '[' followed by either one primitive letter or 'L' through
    // ';'. "(I[JLjava/lang/String;)V" gives "I", "[J", "Ljava/lang/String;"; "()V" gives an empty
    // list.
    int pos = 1; // skip first ch
    while (signature.charAt(pos) != ')') {
      int start = pos;
      while (signature.charAt(pos) == '[')
        pos++; // skip arrays

      // If no ';' follows, indexOf gives -1, so -1 + 1 = 0 and Math.max keeps pos.
      if (signature.charAt(pos++) == 'L')
        pos = Math.max(pos, signature.indexOf(';', pos) + 1);

      parameterTypes.add(signature.substring(start, pos));
    }

    return parameterTypes;
  }

  /**
   * Replaces every call of the named method (any owner, any signature) with the given code, in which
   * $proceed($$) still performs the original call.
   */
  public static class MethodCallReplaceEditor extends ExprEditor {
    private final String methodName;
    private final String replacement;

    public MethodCallReplaceEditor(String methodName, String replacement) {
      this.methodName = methodName;
      this.replacement = replacement;
    }

    @Override
    public void edit(MethodCall m) throws CannotCompileException {
      if (methodName.equals(m.getMethodName())) {
        replaced();
        m.replace(replacement);
      }
    }

    /**
     * Called before each replacement.
     */
    protected void replaced() {
    }
  }
}
