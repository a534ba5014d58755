/*
 * Makes Groovy classes that have a $callSiteArray field reset that cache at the start of their
 * static initializer. register adds one shared instance to the integration. The byte-level process
 * filters out classes whose bytes lack the field name. The Javassist process then edits only
 * GroovyObject implementations that have no __$swapInit method.
 */
package org.zeroturnaround.javarebel.integration.groovy;

import java.nio.charset.StandardCharsets;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor.CachingPolicy;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class GroovyObjectCBP extends CacheAwareJavassistClassBytecodeProcessor {

   private static boolean registered = false;
   private static final byte[] CALL_SITE_ARRAY_BYTES = "$callSiteArray".getBytes(StandardCharsets.US_ASCII);
   private static boolean logFirst = true;


   /**
    * Synchronizing on the registered flag makes repeated calls add the processor only once.
    */
   public static synchronized void register() {
      if(!registered) {
         registered = true;
         IntegrationFactory.getInstance().addIntegrationProcessor(new GroovyObjectCBP(), true);
      }

   }

   public byte[] process(ClassLoader classLoader, String classResource, byte[] classBytes) {
      // Null bytes, or bytes without the ASCII field name, skip Javassist parsing entirely, e.g. a
      // class with no Groovy call sites is returned as given.
      return classBytes != null && MiscUtil.indexOf(classBytes, CALL_SITE_ARRAY_BYTES) != -1?super.process(classLoader, classResource, classBytes):classBytes;
   }

   public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
      if(JavassistUtil.hasDeclaredField(ctClass, "$callSiteArray")) {
         if(!this.implementsGroovyObject(ctClass)) {
            return;
         }

         // Classes that declare __$swapInit are left unchanged.
         if(JavassistUtil.hasDeclaredMethod(ctClass, "__$swapInit")) {
            return;
         }

         CtConstructor ctor = ctClass.getClassInitializer();
         if(ctor != null) {
            // Inserting before the existing initializer body nulls the array before any other
            // static code runs.
            ctor.insertBefore("$callSiteArray = null;");
         }
      }

   }

   private boolean implementsGroovyObject(CtClass ctClass) {
      try {
         return JavassistUtil.implementsInterface(ctClass, "groovy.lang.GroovyObject");
      } catch (NotFoundException e) {
         return false;
      } catch (RuntimeException e) {
         // Only the first runtime failure is logged; later ones return false without logging.
         if(logFirst) {
            logFirst = false;
            LoggerFactory.getLogger("Groovy").warn("Is groovy check on {} failed", ctClass.getName(), e);
         }

         return false;
      }
   }

   /**
    * Every path is offered to this processor as a class.
    */
   public boolean acceptPathAsClass(String pathName) {
      return true;
   }

   /**
    * Results are never cached, so the filter and the edit run on each load.
    */
   protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool classPool, ClassLoader classLoader) {
      return CacheAwareJavassistClassBytecodeProcessor.CachingPolicy.NEVER;
   }
}
