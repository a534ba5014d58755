/*
 * Patches a class loader's findResource method with Javassist so that it returns null at once
 * while IntegrationFactory reports that missing methods are being filtered; otherwise the original
 * body runs. Classes with no declared findResource are left unchanged.
 */
package org.zeroturnaround.javarebel.integration.virgo;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class FindResourceDelegatingClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

        public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
                // Lets the inserted source refer to IntegrationFactory by its simple name.
                classPool.importPackage("org.zeroturnaround.javarebel");
                try {
                        CtMethod findResourceMethod = ctClass.getDeclaredMethod("findResource");
                        // insertBefore places the check ahead of the existing body, so the
                        // original lookup is skipped whenever the flag is true.
                        findResourceMethod.insertBefore("if (IntegrationFactory.getInstance().isFilteringMissingMethods()) {" +
                                        "  return null;}");
                } catch (NotFoundException e) {
                        // no findResource method, nothing to patch
                }
        }
}
