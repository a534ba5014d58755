/*
 * Rewrites the body of a class's own addInstrumentation method through Javassist by handing each
 * expression in it to a RetransformClassesEditor; a class that does not declare that method is
 * left unchanged.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AddInstrumentationProcessor extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
        CtMethod method = JavassistUtil.getDeclaredMethod(ctClass, "addInstrumentation");
        if (method == null) {
            return;
        }
        // The editor receives this processor, and instrument walks the whole method body once,
        // letting the editor replace matching expressions in place.
        method.instrument(new RetransformClassesEditor(this));
    }

}
