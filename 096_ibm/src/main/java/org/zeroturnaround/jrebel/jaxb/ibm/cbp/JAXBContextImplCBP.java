/*
 * Instruments a context class so that each instance owns a JaxbContextReloader, created by a field
 * initializer, and every public instance method first asks it to check for changes. Inherited
 * public non-final methods get delegating overrides so they are guarded too. The class is then
 * made to implement JrContext, exposing its bean classes and its reloader.
 */
package org.zeroturnaround.jrebel.jaxb.ibm.cbp;

import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.jaxb.ibm.reload.JaxbContextReloader;
import org.zeroturnaround.jrebel.jaxb.ibm.reload.JrContext;

public class JAXBContextImplCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util.Set");
    // As a field initializer, create(this) runs in every constructor. It returns null unless the
    // object is a JrContext, which the interface added below makes it.
    ctClass.addField(CtField.make("private final " + JaxbContextReloader.class.getName() + " __reloader = "
        + JaxbContextReloader.class.getName() + ".create(this);", ctClass));

    // Keys are name plus descriptor, so overloads stay distinct, and a method already declared or
    // already delegated from a nearer superclass is not added twice.
    final Set<String> existingMethods = new HashSet<String>();

    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers())) {
        addReloadCheck(m);
        existingMethods.add(m.getName() + m.getSignature());
      }
    }

    CtClass c = ctClass.getSuperclass();
    while (c != null && !Object.class.getName().equals(c.getName())) {
      for (CtMethod m : c.getDeclaredMethods()) {
        int modifiers = m.getModifiers();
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
      c = c.getSuperclass();
    }

    ctClass.addInterface(cp.get(JrContext.class.getName()));

    // These accessors are added after the loops, so they carry no reload check.
    ctClass.addMethod(CtNewMethod.make("public Set jrGetBeanClasses() { " + " return beanInfoMap.keySet();" + "} ",
            ctClass));
    ctClass.addMethod(CtNewMethod.make("public " + JaxbContextReloader.class.getName() + " jrGetReloader() {"
        + "  return __reloader;" + "} ", ctClass));
  }

  private void addReloadCheck(CtMethod m) throws CannotCompileException {
    // __reloader is still null while a superclass constructor runs, before the field initializer,
    // so the guard keeps such early calls from failing.
    m.insertBefore("if (__reloader != null)  __reloader.checkAndReload();");
  }
}
