/*
 * Rewrites setApplicationContext so that each call it makes to ClassLoader.getResources goes to
 * IntegrationFactory's getTransparentResources instead, with the same receiver and name. That
 * result becomes the call's value. Other method calls inside setApplicationContext are left
 * unchanged.
 */
package org.zeroturnaround.javarebel.integration.drools;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class KModuleBeanFactoryPostProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
        pool.importPackage("org.zeroturnaround.javarebel");
        CtMethod m = cc.getDeclaredMethod("setApplicationContext");
        m.instrument(new ExprEditor() {
            @Override public void edit(MethodCall m) throws CannotCompileException {
                // Both the name and the declaring class must match, so a getResources call
                // compiled against another class name is left unchanged.
                if ("getResources".equals(m.getMethodName()) && ClassLoader.class.getName().equals(m.getClassName())) {
                    // $_ receives the value the original call would have returned, $0 is the
                    // receiving loader and $1 the resource name.
                    m.replace("$_ = IntegrationFactory.getInstance().getTransparentResources($0, $1);");
                }
            }
        });
    }

}
