/*
 * Rewrites the HK2 injection manager class as it loads so that the class carries the public
 * modifier.
 */
package org.zeroturnaround.jrebel.integration.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractHk2InjectionManagerCBP  extends CacheAwareJavassistClassBytecodeProcessor {
    /**
     * ORing in the flag leaves every other modifier bit, such as abstract, unchanged.
     */
    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws Exception {
    	// Make the class public.
    	clazz.setModifiers(clazz.getModifiers() | Modifier.PUBLIC);
    }
}
