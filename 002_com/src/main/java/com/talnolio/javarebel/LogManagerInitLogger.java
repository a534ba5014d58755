/*
 * Appends a warning, logged through LoggerFactory, to the end of the processed class's static
 * initializer; its fresh Exception carries a stack trace of the call path that started that
 * initialization.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class LogManagerInitLogger extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
        ctClass.getClassInitializer().insertAfter("org.zeroturnaround.javarebel.LoggerFactory#getLogger(\"LogManager\").warn(\"java.util.logging.LogManager initialized from\", new Exception());");
    }
}
