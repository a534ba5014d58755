/*
 * Patches a class so getObjectStreamClassKey answers from a per-instance cache filled by
 * putObjectStreamClass. After each normal return of putObjectStreamClass, the forClass() of its
 * first argument is mapped to its second argument; getObjectStreamClassKey returns that int before
 * its own body runs whenever an entry exists.
 */
package org.zeroturnaround.javarebel.integration.gigaspaces;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassLoaderContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader ucl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");

    ctClass.addField(CtField.make("private final WeakHashMap oscIndexByClass = new WeakHashMap();", ctClass));

    CtMethod putObjectStreamClass = ctClass.getDeclaredMethod("putObjectStreamClass");
    // The int is boxed by hand because Javassist's source compiler does not autobox, and the
    // WeakHashMap holds its class keys weakly.
    putObjectStreamClass.insertAfter("oscIndexByClass.put($1.forClass(), Integer.valueOf($2));");

    CtMethod getObjectStreamClassKey = ctClass.getDeclaredMethod("getObjectStreamClassKey");
    getObjectStreamClassKey.insertBefore(
        "Integer cached = (Integer) oscIndexByClass.get($1.forClass());" +
        "if (cached != null)" +
        "  return cached.intValue();");
  }

}
