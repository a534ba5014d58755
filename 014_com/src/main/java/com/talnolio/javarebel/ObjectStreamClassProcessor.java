/*
 * Rewrites constructors of the loaded class so that a leading Class argument is swapped for the
 * result of VersionResolver.getCurrentClass before the body runs.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ObjectStreamClassProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    for (CtConstructor constructor: ctClass.getDeclaredConstructors()) {
      // only constructors calling super() whose first parameter is a Class get it replaced
      if (!constructor.callsSuper()) {
        continue;
      }
      CtClass[] parameterTypes = constructor.getParameterTypes();
      // An empty parameter list is skipped before index 0 is read. For example, (Class, int)
      // qualifies while (int, Class) does not, because only the first position is compared, by
      // exact name.
      if (parameterTypes.length <= 0 || !Class.class.getName().equals(parameterTypes[0].getName())) {
        continue;
      }

      String className = VersionResolver.class.getName();
      String code = "$1 = " + className + ".getCurrentClass($1);";

      constructor.insertBefore(code);
    }
  }
}
