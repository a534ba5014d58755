/*
 * Prepares the target class to be subclassed and created without arguments. It adds the JrContext
 * interface with a jrGetBeanClasses method that returns beanInfoMap's key set. It clears final
 * from the class and from every method getMethods reports. It then makes an existing no-argument
 * constructor public or adds a default one.
 */
package org.zeroturnaround.jrebel.jaxb.endorsed.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.jaxb.endorsed.proxy.JrContext;

public class JAXBContextImplCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("JAXB");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util.Set");

    ctClass.addInterface(cp.get(JrContext.class.getName()));
    // The source compiles against the class itself, so beanInfoMap must be a field accessible
    // there.
    CtMethod getBeaClasses = CtNewMethod.make("public Set jrGetBeanClasses() {  return beanInfoMap.keySet();} ", ctClass);    
    ctClass.addMethod(getBeaClasses);

    // Clearing final on the class is what lets another class extend it.
    ctClass.setModifiers(ctClass.getModifiers() & ~Modifier.FINAL);
    for (CtMethod method: ctClass.getMethods()) {
      method.setModifiers(method.getModifiers() & ~Modifier.FINAL);
    } 

    boolean added = false;
    // Only a zero-parameter constructor qualifies; private and protected are cleared before public
    // is set, and the loop stops at the first match.
    for (CtConstructor constructor: ctClass.getDeclaredConstructors()) {
      if (constructor.getParameterTypes().length != 0) {
        continue;
      }
      LoggerFactory.getInstance().productPrefix("JAXB").trace("JAXBContextImpl already has a default constructor, making it public");
      constructor.setModifiers(constructor.getModifiers() & ~Modifier.PRIVATE);
      constructor.setModifiers(constructor.getModifiers() & ~Modifier.PROTECTED);
      constructor.setModifiers(constructor.getModifiers() | Modifier.PUBLIC);
      added = true;
      break;
    }

    // If no zero-parameter constructor was found, a new default constructor is added.
    if (!added) {
      log.trace("Creating a default constructor for JAXBContextImpl");
      ctClass.addConstructor(CtNewConstructor.defaultConstructor(ctClass));
    }
  }
}
