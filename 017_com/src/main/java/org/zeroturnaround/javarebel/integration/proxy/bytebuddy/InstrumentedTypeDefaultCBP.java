/*
 * Gives a Byte Buddy instrumented type a settable origin Class through JrType, so that reloading
 * code can find the class the description was built from. When an origin is set,
 * getDeclaredMethods answers with the origin's current declared methods instead of the stored
 * ones. withName and validated pass the origin on to each object they create that is also a
 * JrType.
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
 * Adds the <code>JrType</code> interface to a Byte Buddy instrumented type and carries the origin type over
 * to the instances created in <code>withName</code> and <code>validated</code>.
 *
 */
public class InstrumentedTypeDefaultCBP extends JavassistClassBytecodeProcessor {

    static Class jrTypeClass;

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
        // Applied to each new expression in withName and validated, the new object is built as
        // before and then receives this type's origin. The instanceof checks skip created objects
        // that are not JrType, and the result is returned unchanged either way.
        ExprEditor editor = new ExprEditor() {
                        @Override
                        public void edit(NewExpr expr) throws CannotCompileException {
                            expr.replace(""
                                            + "{ "
                                            + " $_ = $proceed($$);"
                                            + " if ($_ instanceof JrType && this instanceof JrType) { "
                                            + "   ((JrType)$_).jrSetOrigin(((JrType)this).jrGetOrigin()); "
                                            + " }"
                                            + "}");
                        }
        };

        // importClass resolves jrTypeClass, so the later addInterface finds it non-null and reuses
        // it. The getDeclaredMethods prefix returns early only when jrOrigin is non-null, and with
        // a null origin the original body runs. The origin's methods are turned into tokens
        // matched against the origin's own description, then rebound to this type by
        // MethodList$ForTokens.
        CBPs.process(pool, cc)
        .importClass(jrTypeClass == null ? jrTypeClass = classForName("org.zeroturnaround.javarebel.integration.proxy.bytebuddy.JrType") : jrTypeClass)
        .importPackage("net.bytebuddy.description.method")
        .importPackage("net.bytebuddy.description.type")
        .importPackage("net.bytebuddy.matcher")
        .addInterface(jrTypeClass == null ? jrTypeClass = classForName("org.zeroturnaround.javarebel.integration.proxy.bytebuddy.JrType") : jrTypeClass)
            .addField("private Class jrOrigin;")
            .addMethod("public Class jrGetOrigin() {return jrOrigin;}")
            .addMethod("public void jrSetOrigin(Class o) {jrOrigin = o;}")
            .insertBefore("getDeclaredMethods", ""
                        + "if (jrOrigin != null) { "
                        + " TypeDescription desc = new TypeDescription$ForLoadedType(jrOrigin); "
                        + " MethodList list = new MethodList$ForTokens(this, desc.getDeclaredMethods().asTokenList(ElementMatchers.is(desc)));"
                        + " return list; "
                        + "}")
            .instrument("withName", editor)
            .instrument("validated", editor);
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
