package com.talnolio.xrebel.util.cbp;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/**
 * Makes the processed class or interface extend the given interface (once).
 */
public class InterfaceAddingCBP extends JavassistClassBytecodeProcessor {

  private final Class<?> iface;

  public InterfaceAddingCBP(Class<?> iface) {
    this.iface = iface;
  }

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass clazz) throws CannotCompileException, NotFoundException {
    addInterface(pool, clazz);
  }

  protected void addInterface(ClassPool pool, CtClass clazz) throws NotFoundException, CannotCompileException {
    CtClass type = pool.get(iface.getName());
    for (CtClass existing : clazz.getInterfaces()) {
      if (existing.getName().equals(type.getName())) {
        return;
      }
    }
    clazz.addInterface(type);
  }
}
