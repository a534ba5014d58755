/*
 * Appends to every declared constructor a call that passes the new instance's map field to
 * GlassfishCorbaUtil.clearObjectStreamClass, so each cache instance is handed to that utility as
 * it is built.
 */
package org.zeroturnaround.javarebel.integration.glassfish.corba;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ConcurrentSoftCacheCBP extends CacheAwareJavassistClassBytecodeProcessor {


   public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
      CtConstructor[] constructors = cc.getDeclaredConstructors();
      CtConstructor[] ctorArray = constructors;
      int count = constructors.length;

      for(int i = 0; i < count; ++i) {
         CtConstructor ctor = ctorArray[i];
         // The same source text is built for each constructor; the name map resolves against the
         // processed class's own fields when it is compiled in.
         String clearMethod = GlassfishCorbaUtil.class.getName() + ".clearObjectStreamClass(map);";
         ctor.insertAfter(clearMethod);
      }

   }
}
