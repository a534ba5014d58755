/*
 * Instruments a class's declared log method so that, when its first parameter is a
 * java.util.logging.LogRecord, each call first forwards that record to the JavaRebel logger with a
 * "<WebLogic> " prefix. A class without such a method is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BaseLoggerCBP extends JavassistClassBytecodeProcessor
{
    public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel");
        try {
            final CtMethod m = ctClass.getDeclaredMethod("log");
            // A log method with no parameters has no $1 to forward, so it is skipped.
            if (m.getParameterTypes().length < 1) {
                return;
            }
            // Types are compared by name. The LogRecord Class is looked up once and kept in
            // logRecordClass for later calls.
            if (!m.getParameterTypes()[0].getName().equals(((BaseLoggerCBP.logRecordClass != null) ? BaseLoggerCBP.logRecordClass : (BaseLoggerCBP.logRecordClass = classForName("java.util.logging.LogRecord"))).getName())) {
                return;
            }
            // The record is concatenated into the message, so its toString text is what gets
            // logged before the original body runs.
            m.insertBefore("LoggerFactory.getInstance().log(\"<WebLogic> \" + $1);");
        }
        catch (NotFoundException ignored) {}
    }
    
    static Class logRecordClass;
    
    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError that keeps the original exception
     * as its cause.
     */
    static Class classForName(final String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
