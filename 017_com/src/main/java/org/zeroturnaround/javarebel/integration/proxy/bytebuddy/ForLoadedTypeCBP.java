package org.zeroturnaround.javarebel.integration.proxy.bytebuddy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Adds the <code>JrType</code> interface to a Byte Buddy loaded type description, returning the wrapped type as origin.
 *
 */
public class ForLoadedTypeCBP extends JavassistClassBytecodeProcessor {

    /**
     * Resolved lazily on first use and cached for later calls.
     */
    static Class jrTypeClass;

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
        // The origin is the class held in the description's existing field "type", so it is never
        // null for a description built from a loaded class.
        CBPs.process(pool, cc)
        .addInterface(jrTypeClass == null ? jrTypeClass = classForName("org.zeroturnaround.javarebel.integration.proxy.bytebuddy.JrType") : jrTypeClass)
        .addMethod("public Class jrGetOrigin() { return type; }")
        ;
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
