/*
 * Rewrites the JAXB context implementation class with Javassist so that it can be rebuilt after
 * its bean classes reload. It injects a reloader created from this, records each constructor's
 * arguments, and makes the class implement JrContext: bean classes come from beanInfoMap, and
 * jrNewInstance replays the recorded arguments through a constructor. Public instance methods,
 * plus delegating overrides added for inherited ones, first call checkAndReload, so a pending
 * rebuild runs before the context is used.
 */
package org.zeroturnaround.jrebel.jaxb.java6.cbp;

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
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.jaxb.java6.reload.JaxbContextReloader;
import org.zeroturnaround.jrebel.jaxb.java6.reload.JrContext;

/**
 * Makes the JAXB context reloadable through {@link JaxbContextReloader}: every public method
 * checks for a pending reload before running.
 */
public class JAXBContextImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source name Set and VersionStats by their short names.
    cp.importPackage("java.util.Set");
    cp.importPackage(VersionStats.class.getName());
    // Add reloader instance variable.
    ctClass.addField(
        CtField.make("private final " + JaxbContextReloader.class.getName() + " __reloader = " + JaxbContextReloader.class.getName() + ".create(this);", ctClass));

    // Holds the arguments of the constructor call that built this instance; jrNewInstance replays
    // them.
    ctClass.addField(CtField.make("private Object[] jrConstructorArgs;", ctClass));

    CBPs.process(cp, ctClass).insertAfterLeafCtors("VersionStats.reportPackageImplVersion(\"metro-jaxb\", getClass());");

    // Add checks to all public methods.
    Set<String> existingMethods = new HashSet<String>();
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers())) {
        addReloadCheck(m);
        // Keys join the name and the JVM signature, so foo with (I)V becomes foo(I)V and overloads
        // stay distinct.
        existingMethods.add(m.getName() + m.getSignature());
      }
    }

    // Add all ancestor methods. 
    for (CtClass c = ctClass.getSuperclass(); c != null && !Object.class.getName().equals(c.getName()); c = c.getSuperclass()) {
      for (CtMethod m : c.getDeclaredMethods()) {
        int modifiers = m.getModifiers();
        // Final methods cannot be overridden, so they get no delegate; adding the key lets the
        // nearest superclass declaration win over farther ones.
        if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
          String key = m.getName() + m.getSignature();
          if (!existingMethods.contains(key)) {
            CtMethod delegate = CtNewMethod.delegator(m, ctClass);
            addReloadCheck(delegate);
            ctClass.addMethod(delegate);
            existingMethods.add(key);
          }
        }
      }

    }

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (CtConstructor ct : constructors) {
      // $args is the call's argument array with primitives boxed, stored after the constructor
      // body runs.
      ct.insertAfter("jrConstructorArgs = $args;");
    }

    ctClass.addInterface(cp.get(JrContext.class.getName()));
    // Relies on the target class having a beanInfoMap field whose keys are the bean classes.
    ctClass.addMethod(CtNewMethod.make("public Set jrGetBeanClasses() {  return beanInfoMap.keySet();} ", ctClass));
    String body = "";
    //jrNewInstance 
    for (CtConstructor ct : constructors) {
      CtClass[] paramTypes = ct.getParameterTypes();
      if (body.length() > 0) {
        body += " else ";
      }
      // Each constructor gets one branch keyed by argument count: with constructors of 2 and 4
      // parameters the body reads if (length == 2) {...} else if (length == 4) {...}, and the
      // first constructor with a given count wins.
      body += "if (jrConstructorArgs.length == " + ct.getParameterTypes().length + ") {";
      body += "  return new " + ctClass.getName() + "(";
      for (int i = 0; i < paramTypes.length; i++) {
        body += "    " + createConstructorParameterExpression(paramTypes, i);
        if (i < paramTypes.length - 1) {
          body += ", ";
        }
      }
      body += "  );";
      body += "}";
    }
    // A count that matches no constructor falls through to the IllegalArgumentException.
    ctClass.addMethod(CtNewMethod.make("public " + JrContext.class.getName() + " jrNewInstance() throws Exception {  " + body
        + "  throw new IllegalArgumentException(\"Constructor with \" + jrConstructorArgs.length + \" args not found in " + ctClass.getSimpleName() + "\");" + "} ", ctClass));

  }

  private static String createConstructorParameterExpression(CtClass[] paramTypes, int i) {
    // Boolean and int arguments are unboxed and other types are cast, so an int at index 0 becomes
    // ((Integer)jrConstructorArgs[0]).intValue().
    if (paramTypes[i].isPrimitive()) {
      if (CtClass.booleanType == paramTypes[i]) {
        return "((Boolean)jrConstructorArgs[" + i + "]).booleanValue()";
      }
      if (CtClass.intType == paramTypes[i]) {
        return "((Integer)jrConstructorArgs[" + i + "]).intValue()";
      }
    }
    return "(" + paramTypes[i].getName() + ")jrConstructorArgs[" + i + "]";
  }

  private void addReloadCheck(CtMethod m) throws CannotCompileException {
    // The null check covers calls made before the field initializer runs, such as calls from a
    // superclass constructor.
    m.insertBefore("if (__reloader != null) " + " __reloader.checkAndReload();");
  }

}
