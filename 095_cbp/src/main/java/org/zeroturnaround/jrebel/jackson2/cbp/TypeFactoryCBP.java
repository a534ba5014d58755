/*
 * Rewrites a class with Javassist so that, if it declares a _typeCache field, it implements
 * ClassEventListener, registers itself in its constructors and empties that cache on class events.
 */
package org.zeroturnaround.jrebel.jackson2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Keeps no state of its own and acts only through the inherited process hook.
 */
public class TypeFactoryCBP extends JavassistClassBytecodeProcessor {
   
    // Registers the type factory as a class reload listener so its type cache is cleared on every class event.
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // Classes without _typeCache are skipped, because the added onClassEvent body refers to
        // that field. The imported packages let the inserted source name ReloaderFactory and
        // WeakUtil without qualification. The instance is passed through WeakUtil.weak before it
        // is registered.
        CBPs
            .process(cp, ctClass)
            .skipIfNoField("_typeCache")
            .importPackage("org.zeroturnaround.javarebel")
            .importPackage("org.zeroturnaround.javarebel.integration.util")
            .addInterface(ClassEventListener.class)
            .insertAfterLeafCtors("{"
                + "  ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weak(this));"
                + "}")
            .addMethod("public void onClassEvent(int eventType, Class klass) {"
                + "  _typeCache.clear();"
                + "}")
            .addMethod("public int priority() {"
                + "  return PRIORITY_DEFAULT;"
                + "}");
    }

}
