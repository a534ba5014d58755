/*
 * Adds reload handling to a closure meta class. Its superclass gets an empty onClassEvent. The
 * class itself gets an override that resets closureMethods, attributes and the init flags and then
 * calls the superclass version.
 */
package org.zeroturnaround.javarebel.integration.groovy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ClosureMetaClassCBP extends CacheAwareJavassistClassBytecodeProcessor {


   public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
      cp.importPackage("org.zeroturnaround.javarebel");
      // The empty superclass method gives the override's super.onClassEvent call a target to
      // compile against.
      ctClass.getSuperclass().addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {}", ctClass.getSuperclass()));
      cp.importPackage("java.util");
      cp.importPackage("org.codehaus.groovy.util");
      cp.importPackage("org.codehaus.groovy.reflection");
      String setInitializedString = "";
      // initialized is reset only when the class declares it, while attributeInitDone is written
      // unconditionally.
      if(JavassistUtil.hasDeclaredField(ctClass, "initialized")) {
         setInitializedString = "this.initialized = false;";
      }

      ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {  closureMethods = new FastArray(3);   attributes = new HashMap(); " + setInitializedString + "  this.attributeInitDone = false;   super.onClassEvent(eventType, clazz); }", ctClass));
   }
}
