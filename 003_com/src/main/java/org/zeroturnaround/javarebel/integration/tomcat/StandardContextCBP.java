/*
 * Patches a class so its getReloadable method always returns false.
 */
package org.zeroturnaround.javarebel.integration.tomcat;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class StandardContextCBP extends JavassistClassBytecodeProcessor {
    public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
        // Javassist's getDeclaredMethod finds only methods declared on this class itself, so
        // process fails if the method is inherited or absent.
        ctClass.getDeclaredMethod("getReloadable").setBody("{return false;}");
    }
}
