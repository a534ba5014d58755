/*
 * Adds a boolean guard field to the processed class so that its init method runs its body only on
 * the first call and returns at once on every later call.
 */
package org.zeroturnaround.javarebel.integration.javacas;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class Cas20ProxyReceivingTicketValidationFilterCBP extends JavassistClassBytecodeProcessor {

    public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
        ctClass.addField(CtField.make("private boolean jrInitialized = false;", ctClass));
        CtMethod m = ctClass.getDeclaredMethod("init");
        // The flag is set before the original body runs, so a first init that throws still blocks
        // later attempts.
        m.insertBefore("if (jrInitialized)  return;" +
                "jrInitialized = true;");
    }

}
