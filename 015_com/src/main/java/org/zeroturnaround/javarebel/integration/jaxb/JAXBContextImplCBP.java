/*
 * Rewrites a JAXB context implementation so that every public instance call first lets a
 * `JaxbContextReloader` rebuild the context when bean classes have been reloaded. It adds a
 * `__reloader` field built from `this` and a `jrConstructorArgs` field that each constructor fills
 * at its end. It also makes the class implement `JrContext` and generates `jrGetBeanClasses` and
 * `jrNewInstance`, so the reloader can construct a fresh context from the same arguments and copy
 * its state across. Inherited public methods get delegating overrides that carry the same check.
 */
package org.zeroturnaround.javarebel.integration.jaxb;

import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor.CachingPolicy;
import org.zeroturnaround.javarebel.util.VersionStats;

public class JAXBContextImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("java.util.Set");
    classPool.importPackage(VersionStats.class.getName());
    // The initializer runs as each instance is built. `create` returns `null` for objects that are
    // not a `JrContext`, and the `null` test in `addReloadCheck` covers that case.
    ctClass.addField(CtField.make("private final " + JaxbContextReloader.class.getName() + " __reloader = "
        + JaxbContextReloader.class.getName() + ".create(this);", ctClass));
    ctClass.addField(CtField.make("private Object[] jrConstructorArgs;", ctClass));
    CBPs.process(classPool, ctClass).insertAfterLeafCtors("VersionStats.reportPackageImplVersion(\"metro-jaxb\", getClass());");
    // for methods in this class
    Set<String> methodsWithReloadCheck = new HashSet<String>();
    for (CtMethod method : ctClass.getDeclaredMethods()) {
      if ((Modifier.isPublic(method.getModifiers()) && !Modifier.isStatic(method.getModifiers()))) {
        try {
          addReloadCheck(ctClass, method);
        } catch (CannotCompileException e) {
          // A method that cannot take the inserted check is logged and left without it. It is
          // still recorded below, so no delegator is generated for it later.
          LoggerFactory.getLogger("JAXB").info("skip reload checks {}.{} becasue of: {}", ctClass.getName(), method.getName(), e.getMessage());
        }
        methodsWithReloadCheck.add(method.getName() + method.getSignature());
      }
    }
    // add check in superclass methods
    CtClass superClass = ctClass.getSuperclass();
    // Walks up the chain and stops at `Object`. Because this class's own methods and nearer
    // superclasses are recorded first, only the nearest declaration of each signature gets a
    // delegator. Final methods are skipped because they cannot be overridden.
    while (superClass != null && !Object.class.getName().equals(superClass.getName())) {
      for (CtMethod method : superClass.getDeclaredMethods()) {
        int modifiers = method.getModifiers();
        if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
          String methodId = method.getName() + method.getSignature();
          if (!methodsWithReloadCheck.contains(methodId)) {
            // The delegator is a new method in the processed class that calls the superclass
            // version. Adding the check to it makes inherited calls pass through the reload check
            // too.
            CtMethod delegator = CtNewMethod.delegator(method, ctClass);
            addReloadCheck(ctClass, delegator);
            ctClass.addMethod(delegator);
            methodsWithReloadCheck.add(methodId);
          }
        }
      }
      superClass = superClass.getSuperclass();
    }
    // get required info from constructors
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (CtConstructor constructor : constructors) {
      // `$args` is an `Object[]` of this constructor's arguments, with primitives boxed. Storing
      // it at the normal end of each constructor lets `jrNewInstance` replay the construction
      // later.
      constructor.insertAfter("jrConstructorArgs = $args;");
    }
    ctClass.addInterface(classPool.get(JrContext.class.getName()));
    // implement the reloader get methods
    ctClass.addMethod(CtNewMethod.make("public Set jrGetBeanClasses() {" + "  return beanInfoMap.keySet();" + "} ", ctClass));
    // add method creating a fresh instance from the recorded constructor arguments
    String logic = "";
    // Builds an if/else chain that picks a constructor by argument count alone. For constructors
    // `(A)` and `(B, C)` it yields `"if (jrConstructorArgs.length == 1) { return new
    // X((A)jrConstructorArgs[0]); } else if (jrConstructorArgs.length == 2) {...}"`. Between two
    // constructors with the same count, the first listed wins.
    for (CtConstructor constructor : constructors) {
      CtClass[] parameterTypes = constructor.getParameterTypes();
      if (logic.length() > 0) {
        logic += " else ";
      }
      logic += "if (jrConstructorArgs.length == " + constructor.getParameterTypes().length + ") {";
      logic += "  return new " + ctClass.getName() + "(";
      for (int i = 0; i < parameterTypes.length; i++) {
        logic += "    " + createConstructorParameterExpression(parameterTypes, i);
        if (i < parameterTypes.length - 1) {
          logic += ", ";
        }
      }
      logic += "  );";
      logic += "}";
    }
    // When no branch matches the recorded count, the generated method throws
    // `IllegalArgumentException` naming that count and the class's simple name.
    ctClass.addMethod(CtNewMethod.make("public " + JrContext.class.getName() + " jrNewInstance()"
        + " throws Exception {  "
        + logic
        + "  throw new IllegalArgumentException(\"Constructor with \""
        + " + jrConstructorArgs.length + \" args not found in " + ctClass.getSimpleName() + "\");" + "} ", ctClass));
  }

  /**
   * Boolean and int parameters are unboxed from their stored wrapper. Every other parameter
   * becomes a cast to the type name, e.g. index 2 of type `String` gives
   * `"(java.lang.String)jrConstructorArgs[2]"`.
   */
  private static String createConstructorParameterExpression(CtClass[] parameterTypes, int i) {
    if (parameterTypes[i].isPrimitive()) {
      if (CtClass.booleanType == parameterTypes[i]) {
        return "((Boolean)jrConstructorArgs[" + i + "]).booleanValue()";
      }
      if (CtClass.intType == parameterTypes[i]) {
        return "((Integer)jrConstructorArgs[" + i + "]).intValue()";
      }
    }
    return "(" + parameterTypes[i].getName() + ")jrConstructorArgs[" + i + "]";
  }

  /**
   * The check goes at the very start of the method, so a rebuild finishes before the original body
   * reads any fields.
   */
  private void addReloadCheck(CtClass ctClass, CtMethod method) throws CannotCompileException {
    method.insertBefore("if (__reloader != null)"
        + "  __reloader.checkAndReload();");
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool classPool, ClassLoader classLoader) {
    // Reports the `NEVER` policy to the cache-aware base class for every class pool and loader.
    return CachingPolicy.NEVER;
  }
}
