/*
 * Makes the processed class implement JrResettable, so it can be rebuilt with the Class its
 * constructor received. The one-Class constructor is copied to jrReset(Class), and the constructor
 * records its argument in jrTargetClass. A no-argument jrReset then replays that copy, doing
 * nothing if no class was recorded.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class UndeclaredThrowableStrategyCBP extends JavassistClassBytecodeProcessor {

  static Class classJrResettable;
  static Class classClass;

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    cc.addInterface(cp.get((classJrResettable == null ? (classJrResettable = loadClass("org.zeroturnaround.javarebel.integration.proxy.cglib.JrResettable")) : classJrResettable).getName()));
    
    cc.addField(CtField.make("private Class jrTargetClass = null;", cc));
    CtConstructor jrReset = cc.getDeclaredConstructor(new CtClass[] { cp.get((classClass == null ? (classClass = loadClass("java.lang.Class")) : classClass).getName()) });
    // The copy is taken before the assignment is appended, so only the real constructor sets
    // jrTargetClass.
    cc.addMethod(jrReset.toMethod("jrReset", cc));
    jrReset.insertAfter("jrTargetClass = $1;");
    
    cc.addMethod(CtNewMethod.make(
      "public void jrReset() {" +
      "  if (jrTargetClass != null) {" +
      "    jrReset(jrTargetClass);" +
      "  }" +
      "}", cc
   ));
    
  }
  static Class loadClass(String name) {
      Class result = null;
      try {
              result = Class.forName(name);
      } catch (ClassNotFoundException e) {
              throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
      return result;
}
  

}
