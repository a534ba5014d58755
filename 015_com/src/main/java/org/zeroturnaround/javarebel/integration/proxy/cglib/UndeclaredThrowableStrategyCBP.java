/*
 * Rewrites the strategy class to implement JrResettable. The body of its Class-taking constructor
 * is copied into jrReset(Class), the constructor is made to remember its argument, and a
 * no-argument jrReset replays the copy with that argument.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes the strategy resettable by re-running its constructor logic with the remembered target class.
 */
public class UndeclaredThrowableStrategyCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    cc.addInterface(cp.get(JrResettable.class.getName()));
    cc.addField(CtField.make("private Class jrTargetClass = null;", cc));

    CtConstructor cb = cc.getDeclaredConstructor(cp.get(new String[]{Class.class.getName()}));
    // The copy is taken before insertAfter, so jrReset(Class) reruns only the original constructor
    // logic and does not itself assign jrTargetClass.
    cc.addMethod(cb.toMethod("jrReset", cc));
    cb.insertAfter("jrTargetClass = $1;");

    // Does nothing when jrTargetClass is still null, for example when the instance was built
    // through a different constructor or was given null.
    cc.addMethod(CtNewMethod.make("public void jrReset() {  if (jrTargetClass != null) {    jrReset(jrTargetClass);  }}",
                cc));
  }

}
