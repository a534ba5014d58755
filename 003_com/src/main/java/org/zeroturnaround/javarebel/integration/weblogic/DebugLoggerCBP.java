/*
 * Instruments a declared log method taking at least three parameters, where the second is a String
 * and the third a Throwable. Each call then first traces the message with a "<WebLogic-DEBUG> "
 * prefix and reports the throwable when it is non-null. The original body still runs afterwards.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DebugLoggerCBP extends JavassistClassBytecodeProcessor
{
    public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel");
        try {
            final CtMethod m = ctClass.getDeclaredMethod("log");
            // The injected code refers to $2 and $3, so a method with fewer parameters cannot be
            // instrumented.
            if (m.getParameterTypes().length < 3) {
                return;
            }
            // Only parameters 1 and 2 are checked; the type of the first parameter is never
            // inspected.
            if (!m.getParameterTypes()[1].getName().equals(((DebugLoggerCBP.stringClass != null) ? DebugLoggerCBP.stringClass : (DebugLoggerCBP.stringClass = classForName("java.lang.String"))).getName())) {
                return;
            }
            if (!m.getParameterTypes()[2].getName().equals(((DebugLoggerCBP.throwableClass != null) ? DebugLoggerCBP.throwableClass : (DebugLoggerCBP.throwableClass = classForName("java.lang.Throwable"))).getName())) {
                return;
            }
            // A null $3 logs only the trace line, with no error trace.
            m.insertBefore("{  LoggerFactory.getInstance().trace(\"<WebLogic-DEBUG> \" + $2);  if ($3 != null) LoggerFactory.getInstance().errorTrace($3);}");
        }
        catch (NotFoundException ignored) {}
    }
    
    /**
     * Both fields start null and are filled the first time a check needs them.
     */
    static Class stringClass;
    static Class throwableClass;
    
    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError, with the original exception as
     * its cause.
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
