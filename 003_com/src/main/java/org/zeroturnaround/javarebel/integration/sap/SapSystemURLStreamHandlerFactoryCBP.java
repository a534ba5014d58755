/*
 * Replaces the body of the processed class's loadClass. The new body walks a copy of
 * weakReferences and removes entries whose loader has been collected. It delegates to the first
 * live loader, or returns null when none is left.
 */
package org.zeroturnaround.javarebel.integration.sap;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class SapSystemURLStreamHandlerFactoryCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws Exception {
    pool.importPackage("java.util");
    pool.importPackage("java.lang.ref");
    pool.importPackage("java.lang");
    CtMethod m = clazz.getDeclaredMethod("loadClass");

    // Iterating a copy lets cleared references be removed from weakReferences without disturbing
    // the iterator. Only the first live loader is asked, so an exception it throws propagates and
    // later loaders are not tried.
    m.setBody(
    "{" +
    "List wr = new ArrayList(weakReferences); " +
    "for (Iterator i = wr.iterator(); i.hasNext(); ) {\n" +
    "        WeakReference ref = (WeakReference) i.next();\n" +
    "        ClassLoader loader = (ClassLoader)ref.get();\n" +
    "        if (loader == null) {\n" +
    "          weakReferences.remove(ref);\n" +
    "        } else {\n" +
    "          return loader.loadClass($1);\n" +
    "        }\n" +
    "      }" +
    "  return null;" +
    "}");
  }

}
