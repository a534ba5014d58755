/*
 * Prepares the context class to be subclassed and instantiated without arguments. The final
 * modifier is cleared from the class and from each method that getMethods returns. An existing
 * no-argument constructor is made public, or one is added if there is none.
 */
package org.zeroturnaround.jrebel.jaxb.java6.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.bytecode.AccessFlag;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JAXBContextImplCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("JAXB");

  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    cc.setModifiers(cc.getModifiers() & ~AccessFlag.FINAL);
    for (CtMethod method : cc.getMethods()) {
      method.setModifiers(method.getModifiers() & ~AccessFlag.FINAL);
    }

    boolean found = false;
    CtConstructor[] constructors = cc.getDeclaredConstructors();
    for (CtConstructor ctConstructor : constructors) {
      // Only a no-argument constructor matters here; clearing PRIVATE and PROTECTED before setting
      // PUBLIC leaves exactly one access flag on it.
      if (ctConstructor.getParameterTypes().length != 0) {
        continue;
      }
      
      LoggerFactory.getInstance().productPrefix("JAXB").trace("JAXBContextImpl already has a default constructor, making it public");
      ctConstructor.setModifiers(ctConstructor.getModifiers() & ~AccessFlag.PRIVATE);
      ctConstructor.setModifiers(ctConstructor.getModifiers() & ~AccessFlag.PROTECTED);
      ctConstructor.setModifiers(ctConstructor.getModifiers() | AccessFlag.PUBLIC);
      found = true;
      break;
    }

    if (!found) {
      log.trace("Creating a default constructor for JAXBContextImpl");
      // defaultConstructor builds a public no-argument constructor that calls the superclass's
      // no-argument constructor.
      cc.addConstructor(CtNewConstructor.defaultConstructor(cc));
    }
  }
}
