/*
 * Keeps the origin Class attached when Byte Buddy's instrumented type factory builds a new type
 * from an existing description. Each new expression in represent is rewritten to copy the origin
 * from the typeDescription variable onto the created object whenever both sides are JrType.
 */
package org.zeroturnaround.javarebel.integration.proxy.bytebuddy;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Carries the <code>JrType</code> origin of the represented type description over to the instances
 * created in <code>represent</code>.
 *
 */
public class InstrumentedTypeFactoryCBP extends JavassistClassBytecodeProcessor {

    /**
     * Loaded on first use and reused by later process calls.
     */
    static Class jrTypeClass;

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
        CBPs.process(pool, cc)
            .importClass(jrTypeClass == null ? jrTypeClass = classForName("org.zeroturnaround.javarebel.integration.proxy.bytebuddy.JrType") : jrTypeClass)
            .addLoggerField("jrLog", "ByteBuddy")
            .instrument("represent", new ExprEditor() {
                        @Override
                        public void edit(NewExpr expr) throws CannotCompileException {
                            // The object is constructed first and returned as built. If
                            // typeDescription is not JrType, or the new object is not, nothing is
                            // copied; a null origin is copied as null.
                            expr.replace(""
                                            + "{ "
                                            + " $_ = $proceed($$);"
                                            + " if ($_ instanceof JrType && typeDescription instanceof JrType) { "
                                            + "   ((JrType)$_).jrSetOrigin(((JrType)typeDescription).jrGetOrigin()); "
                                            + " }"
                                            + "}");
                        }
            });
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
