/*
 * Patches the declared getAnnotation method so its body runs between RebelState#saveAndExit and
 * RebelState#restoreAndEnter; the second hook is inserted with asFinally set, so it also runs when
 * the method throws.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AnnotationGetterProcessor extends JavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
        CtMethod method = clazz.getDeclaredMethod("getAnnotation");
        method.insertBefore(RebelState.class.getName() + "#saveAndExit();");
        method.insertAfter(RebelState.class.getName() + "#restoreAndEnter();", true);
    }
}
