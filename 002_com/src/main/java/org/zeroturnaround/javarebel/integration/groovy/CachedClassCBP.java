/*
 * Makes a cached class metadata holder listen for class events. The class gains the
 * ClassEventListener interface, and each public constructor registers it weakly for reloads in
 * cachedClass's hierarchy. The added onClassEvent drops the cached fields, constructors and
 * methods and refreshes modifiers from the reloaded class.
 */
package org.zeroturnaround.javarebel.integration.groovy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class CachedClassCBP extends CacheAwareJavassistClassBytecodeProcessor {


   public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
      cp.importPackage("org.zeroturnaround.javarebel");
      cp.importPackage("org.zeroturnaround.javarebel.integration.util");
      ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
      // modifiers loses its final modifier so that onClassEvent can reassign it.
      JavassistUtil.removeFinalModifer(ctClass, "modifiers");
      CtConstructor[] ctors = ctClass.getConstructors();

      for(int i = 0; i < ctors.length; ++i) {
         ctors[i].insertAfter("ReloaderFactory.getInstance().addHierarchyReloadListener(cachedClass, WeakUtil.weakCEL($0));");
      }

      // Reports a priority ten above PRIORITY_DEFAULT.
      ctClass.addMethod(CtNewMethod.make("public int priority() {  return ClassEventListener.PRIORITY_DEFAULT + 10;}", ctClass));
      CtField fields = ctClass.getDeclaredField("fields");
      boolean isArray = fields.getType().isArray();
      String methodBody;
      // If fields is an array, all three caches are set to null; otherwise they are treated as
      // collections and cleared in place.
      if(isArray) {
         methodBody = "  fields = null;   constructors = null;   methods = null; ";
      } else {
         methodBody = "  fields.clear();   constructors.clear();   methods.clear(); ";
      }

      ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" + methodBody + "  modifiers = clazz.getModifiers(); }", ctClass));
   }
}
