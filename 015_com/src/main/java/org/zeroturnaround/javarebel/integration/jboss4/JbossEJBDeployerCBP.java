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
 * Instruments create so that each assignment to annotationsCl inside it is followed by handing the
 * assigned class loader to the configuration's addExcludeFilter. The assignment itself still runs
 * first through $proceed, keeping the field set before the exclusion. A class that does not
 * declare create is returned untouched.
 */
public class JbossEJBDeployerCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
        pool.importPackage("org.zeroturnaround.javarebel");

        try {
            CtMethod m = cc.getDeclaredMethod("create");
            m.instrument(new ExprEditor() {
                @Override
                public void edit(FieldAccess e) throws CannotCompileException {
                    // Only field writes named annotationsCl inside create are matched. $1 is the
                    // value being written, cast to ClassLoader for addExcludeFilter.
                    if (e.isWriter() && "annotationsCl".equals(e.getFieldName())) {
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
