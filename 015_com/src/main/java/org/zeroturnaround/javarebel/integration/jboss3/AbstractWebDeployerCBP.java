/*
 * Edits getCompileClasspath in the processed class so that each new java.util.HashSet created
 * inside it becomes a LinkedHashSet. A LinkedHashSet keeps elements in insertion order, so the
 * collected classpath entries keep the order in which they were added. A class without that method
 * passes through unchanged.
 */
package org.zeroturnaround.javarebel.integration.jboss3;

import java.util.HashSet;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractWebDeployerCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
        try {
            CtMethod m = cc.getDeclaredMethod("getCompileClasspath");
            m.instrument(new ExprEditor() {
                @Override
                public void edit(NewExpr e) throws CannotCompileException {
                    // The match is on the exact class name, so HashSet subclasses and other set
                    // types are left alone. The replacement builds the set with no arguments, so
                    // any constructor arguments of the original expression are dropped.
                    if (HashSet.class.getName().equals(e.getClassName())) {
                        e.replace("{"
                            + "  $_ = new java.util.LinkedHashSet();"
                            + "}");
                    }
                }
            });
        } catch (NotFoundException ne) {}
    }

}
