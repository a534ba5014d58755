/*
 * Appends a call that passes the static descriptorFor field to
 * GlassfishCorbaUtil.clearObjectStreamClass at the end of the class's static initializer.
 */
package org.zeroturnaround.javarebel.integration.glassfish.corba;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ObjectStreamClassCBP extends CacheAwareJavassistClassBytecodeProcessor {


   public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
      CtField desField = cc.getDeclaredField("descriptorFor");
      String desType = desField.getFieldInfo2().getDescriptor();
      // The patch is applied only when descriptorFor is not declared as ConcurrentSoftCache. In
      // that case the class must have a static initializer, because its result is used directly.
      if(!"Lcom/sun/corba/ee/impl/misc/ConcurrentSoftCache;".equals(desType)) {
         CtConstructor clinit = cc.getClassInitializer();
         String finishMethod = GlassfishCorbaUtil.class.getName() + ".clearObjectStreamClass(descriptorFor);";
         clinit.insertAfter(finishMethod);
      }
   }
}
