/*
 * Instruments the JAXB context implementation so that every instance owns a JaxbContextReloader,
 * created from this. Each public instance method checks for reloads before running. Declared
 * methods get the check directly. Public, non-final, non-static methods inherited below Object get
 * overriding delegators with the same check. The class also implements JrContext, exposing the
 * bean classes and the reloader.
 */
package org.zeroturnaround.jrebel.jaxb.java6.cbp;

import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.jaxb.java6.reload.JaxbContextReloader;
import org.zeroturnaround.jrebel.jaxb.java6.reload.JrContext;

public class JAXBContextImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader c, CtClass ctClass) throws Exception {

    pool.importPackage("java.util.Set");
    pool.importPackage(VersionStats.class.getName());

    // The field initializer calls create(this), so each instance gets its own reloader.
    CtField reloader = CtField.make("private final " + JaxbContextReloader.class.getName() + " __reloader = "
        + JaxbContextReloader.class.getName() + ".create(this);", ctClass);
    ctClass.addField(reloader);

    // Appends code to constructors that reports the runtime class's package implementation version
    // under "metro-jaxb".
    CBPs.process(pool, ctClass)
        .insertAfterLeafCtors("VersionStats.reportPackageImplVersion(\"metro-jaxb\", getClass());");

    // Keeps name plus descriptor, so each signature gets exactly one check and an inherited method
    // already declared here is not added again.
    Set<String> superUsed = new HashSet<String>();
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (!Modifier.isPublic(m.getModifiers())) {
        continue;
      }
      if (Modifier.isStatic(m.getModifiers())) {
        continue;
      }
      addReloadCheck(m);
      superUsed.add(m.getName() + m.getSignature());
    }

    CtClass superClass = ctClass.getSuperclass();
    while (true) {
      if (superClass == null || Object.class.getName().equals(superClass.getName())) {
        break;
      }

      for (CtMethod m : superClass.getDeclaredMethods()) {
        int flags = m.getModifiers();
        if (!Modifier.isPublic(flags)) {
          continue;
        }
        if (Modifier.isStatic(flags)) {
          continue;
        }
        // Final methods cannot be overridden, so they keep no check.
        if (Modifier.isFinal(flags)) {
          continue;
        }
        String signature = m.getName() + m.getSignature();
        if (superUsed.contains(signature)) {
          continue;
        }

        // The delegator overrides m in ctClass and calls the superclass version, giving the check
        // a place to run.
        CtMethod overridden = CtNewMethod.delegator(m, ctClass);
        addReloadCheck(overridden);
        ctClass.addMethod(overridden);
        superUsed.add(signature);
      }

      superClass = superClass.getSuperclass();
    }

    ctClass.addInterface(pool.get(JrContext.class.getName()));
    // Exposes the keys of the existing beanInfoMap field as the bean class set.
    ctClass.addMethod(CtNewMethod.make("public Set jrGetBeanClasses() { " + " return beanInfoMap.keySet();"
        + "} ", ctClass));
    ctClass.addMethod(CtNewMethod.make("public " + JaxbContextReloader.class.getName() + " jrGetReloader() {" +
        "  return __reloader;" +
        "} ", ctClass));
  }

  /**
   * The null test covers calls made before the field initializer runs, such as from a superclass
   * constructor.
   */
  private void addReloadCheck(CtMethod m) throws CannotCompileException {
    m.insertBefore("if (__reloader != null) "
        + " __reloader.checkAndReload();");
  }
}
