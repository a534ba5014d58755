/*
 * Makes JAXBContextImpl reloadable: adds a __reloader field set from
 * JaxbContextReloader.create(this), reports the package version after leaf constructors, and
 * prefixes every public instance method, declared or inherited and not final, with a reload check.
 * It also adds the JrContext interface, exposing the beanInfoMap keys and the reloader; create
 * returns null for objects that are not JrContext, so that interface is what makes the field
 * non-null.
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
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.jaxb.ibm.reload.JaxbContextReloader;
import org.zeroturnaround.jrebel.jaxb.ibm.reload.JrContext;

public class JAXBContextImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util.Set");
    cp.importPackage(VersionStats.class.getName());
    
    // The initializer runs once per instance during construction, and the instance already
    // implements JrContext because the interface is added to the same class further down.
    CtField field = CtField.make("private final " + JaxbContextReloader.class.getName() 
        + " __reloader = " + JaxbContextReloader.class.getName() + ".create(this);", ctClass);
    ctClass.addField(field);

    CBPs.process(cp, ctClass).insertAfterLeafCtors("VersionStats.reportPackageImplVersion(\"metro-jaxb\", getClass());");
    
    Set<String> existingMethods = new HashSet<String>();
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers())) {
        // Declared methods are checked in place; their name plus descriptor is recorded so
        // inherited ones with the same signature get no delegator.
        addReloadCheck(m);
        existingMethods.add(m.getName() + m.getSignature());
      }
    }
    // Add reload-checking delegators for inherited public methods that are not overridden
    CtClass c = ctClass.getSuperclass();
    // Walking from the nearest superclass upward means the closest declaration of a signature gets
    // the delegator and any further-up duplicate is skipped by existingMethods; final methods are
    // skipped because they cannot be overridden.
    while (c != null && !Object.class.getName().equals(c.getName())) {
      for (CtMethod m : c.getDeclaredMethods()) {
        int modifiers = m.getModifiers();
        if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
          String key = m.getName() + m.getSignature();
          if (!existingMethods.contains(key)) {
            // The delegator calls the superclass implementation, so behaviour is unchanged apart
            // from the reload check.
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
    
    // The body reads beanInfoMap directly, so compiling it fails if the class has no such field.
    ctClass.addMethod(CtNewMethod.make("public Set jrGetBeanClasses() {" +
                                       "  return beanInfoMap.keySet();" +
                                       "} ", ctClass));

    ctClass.addMethod(CtNewMethod.make("public " + JaxbContextReloader.class.getName() + " jrGetReloader() {" +
                                       "  return __reloader;" +
                                       "} ", ctClass));
    
  }
  
  private void addReloadCheck(CtMethod m) throws CannotCompileException {
    // The null test covers calls made before the field initializer has run, such as from a
    // superclass constructor.
    m.insertBefore("if (__reloader != null) " +
                   " __reloader.checkAndReload();");
  }

}
