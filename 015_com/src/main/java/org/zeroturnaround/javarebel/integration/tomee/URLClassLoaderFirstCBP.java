/*
 * Patches a class loader so that loadClass is synchronized and loadInternal recovers from a
 * LinkageError. The original loadInternal body is copied into a new method named __loadInternal,
 * and loadInternal is then replaced by a wrapper that calls the copy.
 */
package org.zeroturnaround.javarebel.integration.tomee;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class URLClassLoaderFirstCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        CtMethod loadClass = ctClass.getDeclaredMethod("loadClass");
        // OR-ing keeps the existing modifiers and adds SYNCHRONIZED, so calls to loadClass on one
        // loader instance run one at a time.
        loadClass.setModifiers(Modifier.SYNCHRONIZED | loadClass.getModifiers());
        CtMethod loadInternal = ctClass.getDeclaredMethod("loadInternal");
        // The copy must be made before setBody; otherwise __loadInternal would get the wrapper and
        // call itself.
        ctClass.addMethod(CtNewMethod.copy(loadInternal, "__" + loadInternal.getName(), ctClass, null));
        // On LinkageError, findLoadedClass($1) returns a class this loader has already defined
        // under that name. The error is rethrown only when no such class exists.
        loadInternal.setBody("try {" +
                        "  return __loadInternal($$);" +
                        "}" +
                        "catch (LinkageError e) {" +
                        "  Class result = findLoadedClass($1);" +
                        "  if (result != null)" +
                        "    return result;" +
                        "  throw e;" +
                        "}");

    }
}
