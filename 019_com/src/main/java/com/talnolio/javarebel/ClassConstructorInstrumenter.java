/*
 * Runs as a Javassist processor over every constructor that calls a superclass constructor and
 * takes a Class as its first parameter. In each such constructor it inserts code at the start that
 * replaces that argument ($1) with VersionUtils.getCurrentClass($1), so the rest of the
 * constructor and the super call receive the mapped class.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ClassConstructorInstrumenter extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    for (CtConstructor ctor : ctClass.getDeclaredConstructors()) {
      if (ctor.callsSuper()) {
        CtClass[] params = ctor.getParameterTypes();
        if (params.length > 0 && Class.class.getName().equals(params[0].getName())) {
          ctor.insertBefore("$1 = " + VersionUtils.class.getName() + ".getCurrentClass($1);");
        }
      }
    }
  }

}
