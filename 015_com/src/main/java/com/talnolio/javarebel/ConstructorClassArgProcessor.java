/*
 * For each constructor that calls super and whose first parameter is a Class, inserts code at its
 * start that replaces that argument with ReloadVersions.getCurrentClass of it.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import com.talnolio.jrebelbase.facade.ReloadVersions;

/**
 * <p>
 * Replaces a leading <code>Class</code> argument of super-calling constructors
 * with the current version of that class.
 * </p>
 * 
 *
 */
public class ConstructorClassArgProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass cc) throws Exception {
    for (CtConstructor constructor : cc.getDeclaredConstructors()) {

      if (constructor.callsSuper()) {
        CtClass[] params = constructor.getParameterTypes();
        // Only the first parameter is checked, so constructors with no parameters, or with a Class
        // in a later position, are left untouched.
        if (params.length > 0 && Class.class.getName().equals(params[0].getName())) {
          constructor.insertBefore("$1 = " + ReloadVersions.class.getName() + ".getCurrentClass($1);");
        }
      }

    }
  }

}
