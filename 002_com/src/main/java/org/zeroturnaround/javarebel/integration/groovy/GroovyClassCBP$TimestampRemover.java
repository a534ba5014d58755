/*
 * Strips Groovy timestamp fields from a class. Fields whose names start with the prefix are
 * removed, and then the static initializer, if there is one, is rewritten by the companion editor
 * so that no remaining code touches them.
 */
package org.zeroturnaround.javarebel.integration.groovy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor.CachingPolicy;

class GroovyClassCBP$TimestampRemover extends CacheAwareJavassistClassBytecodeProcessor {


   public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
      CtField[] fields = ctClass.getDeclaredFields();

      for(int i = 0; i < fields.length; ++i) {
         CtField field = fields[i];
         if(field.getName().startsWith("__timeStamp__239_neverHappen")) {
            ctClass.removeField(field);
         }
      }

      CtConstructor clinit = ctClass.getClassInitializer();
      // A class without a static initializer only loses its fields; there is nothing else to edit.
      if(clinit != null) {
         clinit.instrument(new GroovyClassCBP$TimestampRemover$1(this));
      }

   }

   /**
    * NEVER means the rewritten bytes are produced again on each call instead of being cached.
    */
   protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool classPool, ClassLoader classLoader) {
      return CacheAwareJavassistClassBytecodeProcessor.CachingPolicy.NEVER;
   }
}
