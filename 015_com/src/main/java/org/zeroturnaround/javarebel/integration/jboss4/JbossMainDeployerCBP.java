package org.zeroturnaround.javarebel.integration.jboss4;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Instruments init so that after each store to the localCl field, the stored class loader is
 * registered with the configuration's addExcludeFilter. The original store runs first via
 * $proceed, so code after it sees the field set as before. If init is not declared, the class
 * passes through unchanged.
 */
public class JbossMainDeployerCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
        pool.importPackage("org.zeroturnaround.javarebel");

        try {
            CtMethod m = cc.getDeclaredMethod("init");
            m.instrument(new ExprEditor() {
                @Override
                public void edit(FieldAccess e) throws CannotCompileException {
                    // Matching needs both a write and the name localCl, so reads and other fields
                    // keep their original bytecode. $1 holds the assigned value, cast to
                    // ClassLoader.
                    if (e.isWriter() && "localCl".equals(e.getFieldName())) {
                        e.replace("{"
                            + "  $proceed($$);"
                            + "  ConfigurationFactory.getInstance().addExcludeFilter((ClassLoader) $1);"
                            + "}");
                    }
                }
            });
        } catch (NotFoundException ne) {}
    }

}
