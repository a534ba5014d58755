/*
 * Instruments the declared getInstance method: its body is wrapped in RebelState#saveAndExit and a
 * finally-style RebelState#restoreAndEnter, and each getAnnotationType call inside it is rewritten
 * by AnnotationTypeCallEditor, which locks on and consults ObrevAnnotationHolder.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.java5.ObrevAnnotationHolder;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AnnotationTypeProcessor extends JavassistClassBytecodeProcessor {

    public void process(ClassPool cp, final ClassLoader loader, final CtClass clazz) throws Exception {

        // These imports let the source injected by AnnotationTypeCallEditor name AnnotationType
        // and java.util types without package prefixes.
        cp.importPackage("sun.reflect.annotation");
        cp.importPackage("java.util");
        String constStaticName = ObrevAnnotationHolder.class.getName();

        CtMethod method = clazz.getDeclaredMethod("getInstance");
        method.insertBefore(new StringBuffer().append(RebelState.class.getName()).
                append("#saveAndExit();").toString());
        method.insertAfter(new StringBuffer().append(RebelState.class.getName()).
                append("#restoreAndEnter();").toString(), true);
        method.instrument(new AnnotationTypeCallEditor(this, constStaticName));
    }
}
