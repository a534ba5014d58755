/*
 * Lets lookup(Class) on the serialization descriptor class drop cached descriptors. patchCaches
 * collects, as Javassist source, one removal statement for each cache structure found in the pool
 * or the class. It then inserts a check of ObjectStreamCacheHandler.isClearObjectStreamClass() at
 * the start of lookup: when true, the removals run for the argument class and lookup returns null.
 * If no structure is found, lookup is left unchanged.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * JRebel support for Java built-in Serialization.
 */
public class ObjectStreamClassProcessor2 extends JavassistClassBytecodeProcessor {
	public void process(ClassPool pool, ClassLoader cl, CtClass clazz) throws Exception {
    patchCaches(pool, clazz);
  }

	/**
	 * Patches `ObjectStreamClass.lookup` to clear the cached descriptors of the class.
	 */
	private void patchCaches(ClassPool pool, CtClass clazz) throws CannotCompileException, NotFoundException {
    String toClean = "";
		// The nested Caches class keys localDescs by a WeakClassKey built from the class, so
		// removal builds a fresh key; the # form is Javassist syntax for a static member.
		if (pool.getOrNull(clazz.getName() + "$Caches") != null) {
			toClean += clazz.getName() + "$Caches#localDescs.remove(new " + clazz.getName() + "$WeakClassKey((Class)$1, null));";
		}
      CtClass access = pool.getOrNull("jrockit.vm.Access");
      if (access != null) {
        try {
          access.getDeclaredMethod("setClassObjectStreamClassRef");
          toClean += "jrockit.vm.Access#setClassObjectStreamClassRef((Class)$1, null);";
        } catch (Exception e) {
        }
        CtClass lang = pool.getOrNull("jrockit.vm.Access$Lang");
        if (lang != null) {
          try {
            lang.getDeclaredMethod("classSetObjectStreamClass");
            toClean += "jrockit.vm.Access#lang().classSetObjectStreamClass((Class)$1, null);";
          } catch (Exception e) {
          }
        }
      }
      try {
        clazz.getDeclaredField("localDescs");
        toClean += clazz.getName() + ".localDescs.remove($1);";
      } catch (Exception e) {
        // localDescs field does not exist
      }
      if (toClean.length() > 0) {
        CtMethod m = clazz.getDeclaredMethod("lookup", pool.get(new String[]{Class.class.getName()}));
        m.insertBefore("if (" + ObjectStreamCacheHandler.class.getName() + "#isClearObjectStreamClass()) {" +
            "  " + toClean + "  return null;" +
            "}");
      }
	}
}
