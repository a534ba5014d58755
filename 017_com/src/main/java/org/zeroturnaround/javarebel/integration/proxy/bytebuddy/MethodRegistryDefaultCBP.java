/*
 * Copies the JrType origin across Byte Buddy's method registry preparation, so that a prepared
 * result still carries the class it came from.
 */
package org.zeroturnaround.javarebel.integration.proxy.bytebuddy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Preserves <code>JrType</code> information across calls to <code>prepare</code> done by Byte Buddy.
 *
 */
public class MethodRegistryDefaultCBP extends JavassistClassBytecodeProcessor {

    /**
     * Cached after the first lookup.
     */
    static Class jrTypeClass;

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
        // Each prepare call inside prepare keeps its result, and $1 is that call's first argument.
        // The origin moves from the argument to the result only when both are JrType; results for
        // other arguments are left untouched.
        CBPs.process(pool, cc)
        .importClass(jrTypeClass == null ? jrTypeClass = classForName("org.zeroturnaround.javarebel.integration.proxy.bytebuddy.JrType") : jrTypeClass)
        .addLoggerField("jrLog", "ByteBuddy")
        .instrument("prepare", CBPs.replaceMethodCall("prepare",""
                        +"{"
                        +" $_ = $proceed($$);"
                        +" if ($_ instanceof JrType && $1 instanceof JrType) { "
                        +"   ((JrType)$_).jrSetOrigin(((JrType)$1).jrGetOrigin()); "
                        +" }"
                        +"}"));
    }

    // Loads a class by name; a missing class is reported as NoClassDefFoundError
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
