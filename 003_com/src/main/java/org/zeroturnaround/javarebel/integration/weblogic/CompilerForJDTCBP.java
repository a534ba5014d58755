/*
 * When the rebel.log.weblogic.jdt system property is present, rewrites every declared method named
 * compile so that each write to a field named result is logged with a "<Weblogic-CompilerForJDT>:
 * " prefix before the store happens. Without the property, classes pass through untouched.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class CompilerForJDTCBP extends JavassistClassBytecodeProcessor
{
    private static final boolean ENABLED;
    
    public void process(final ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
        if (CompilerForJDTCBP.ENABLED) {
            this.doProcess(cp, ctClass);
        }
    }
    
    private void doProcess(final ClassPool cp, final CtClass ctClass) throws CannotCompileException {
        cp.importPackage("org.zeroturnaround.javarebel");
        final CtMethod[] methods = ctClass.getDeclaredMethods();
        // Every overload named compile is instrumented, not just the first one found.
        for (int i = 0; i < methods.length; ++i) {
            final CtMethod method = methods[i];
            if (!"compile".equals(method.getName())) {
                continue;
            }
            method.instrument(new ExprEditor() {
                public void edit(final FieldAccess f) throws CannotCompileException {
                    // Only assignments to result are rewritten; reads of the field keep their
                    // original bytecode.
                    if ("result".equals(f.getFieldName()) && f.isWriter()) {
                        // $1 is the value being assigned, and $proceed($1) performs the original
                        // field store after it has been logged.
                        f.replace("{  LoggerFactory.getInstance().log(\"<Weblogic-CompilerForJDT>: \" + $1);  $proceed($1);}");
                    }
                }
            });
        }
    }
    
    static {
        // The property is read once, when the class is initialized. Setting it later has no effect
        // on this processor.
        ENABLED = System.getProperty("rebel.log.weblogic.jdt") != null;
    }
}
