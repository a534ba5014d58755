/*
 * Prepares JAXBContextImpl to be proxied by subclassing. It removes final from the class and from
 * every method that getMethods returns, so a generated subclass can extend the class and override
 * those methods. It then makes sure a public no-argument constructor exists.
 */
package org.zeroturnaround.jrebel.jaxb.endorsed.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JAXBContextImplCBP extends JavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger("JAXB");
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.setModifiers(ctClass.getModifiers() & ~Modifier.FINAL);
    for (CtMethod m : ctClass.getMethods()) {
      m.setModifiers(m.getModifiers() & ~Modifier.FINAL);
    }
 
    boolean hasExistingDefaultConstructor = false;
    // Only zero-parameter constructors count, and the first one found is made public. Clearing
    // private and protected before setting public leaves exactly one access flag. A
    // package-private constructor has none of these flags, so setting public is enough.
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      if (c.getParameterTypes().length != 0) continue;
      hasExistingDefaultConstructor = true;
      LoggerFactory.getInstance().productPrefix("JAXB").trace("JAXBContextImpl already has a default constructor, making it public");
      c.setModifiers(c.getModifiers() & ~Modifier.PRIVATE);
      c.setModifiers(c.getModifiers() & ~Modifier.PROTECTED);
      c.setModifiers(c.getModifiers() | Modifier.PUBLIC);
      break;
    }
    // Without an existing no-argument constructor, a default one is added, which calls the
    // superclass no-argument constructor.
    if (!hasExistingDefaultConstructor) {
      log.trace("Creating a default constructor for JAXBContextImpl");
      ctClass.addConstructor(CtNewConstructor.defaultConstructor(ctClass));
    }
  }
}
