/*
 * Rewrites every constructor declared by the processed class so that each method call named
 * hashCode yields the constant 1. The call is matched by name alone, whatever its receiver or
 * owner class, and the real hashCode is never invoked. A value built as prefix + hashCode() inside
 * a constructor therefore comes out as prefix + 1 on every run.
 */
package org.zeroturnaround.javarebel.integration.proxy.javassist;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Replaces hashCode() calls in the constructors with a constant.
 */
public class ProxyFactoryUniqueNameCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
        CtConstructor[] constructors = cc.getDeclaredConstructors();
        for (CtConstructor c : constructors) {
            instrument(c);
        }
    }

    private void instrument(CtConstructor c) throws CannotCompileException {
        c.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                String method = m.getMethodName();
                // Only the method name is compared, so hashCode calls on any object in the
                // constructor are affected.
                if ("hashCode".equals(method)) {
                    // The replacement has no $proceed, so the original call is removed rather than
                    // wrapped.
                    m.replace("$_ = 1;");
                }
            }
        });
    }
}
