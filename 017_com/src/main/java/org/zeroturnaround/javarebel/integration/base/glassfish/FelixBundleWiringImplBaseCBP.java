/*
 * Instruments a bundle wiring class so that whenever its class-loader getter assigns
 * m_classLoader, the newly stored loader is registered with IntegrationFactory twice: as an
 * ordinary loader backed by m_revision, and as a modular one. The edit goes into
 * getClassLoaderInternal, or into getClassLoader when the first is absent.
 */
package org.zeroturnaround.javarebel.integration.base.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Triggers adding of the classloader.
 */
public class FelixBundleWiringImplBaseCBP extends JavassistClassBytecodeProcessor {
    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
        pool.importPackage("org.zeroturnaround.javarebel");

        registerClassLoader(cc);
    }

    private void registerClassLoader(CtClass cc) throws CannotCompileException, NotFoundException {
        ExprEditor exprEditor = new ExprEditor() {
            @Override
            public void edit(FieldAccess f) throws CannotCompileException {
                // Only writes to m_classLoader are replaced. $proceed($$) performs the original
                // store first, so the registration reads the new value, and nothing is registered
                // while m_resolver is null. The cast of m_revision to ClassResourceSource succeeds
                // only if that object implements it.
                if (f.isWriter() && "m_classLoader".equals(f.getFieldName())) {
                    f.replace(
                            "{" +
                                "  $_ = $proceed($$);" +
                                "  if (m_resolver != null) {" +
                                "    IntegrationFactory.getInstance().registerClassLoader(m_classLoader, (ClassResourceSource) m_revision);" +
                                "    IntegrationFactory.getInstance().registerModularClassLoader(m_classLoader);" +
                                "  }"+
                                "}");
                }
            }
        };

        // If neither getClassLoaderInternal nor getClassLoader exists, the second
        // NotFoundException escapes process.
        try {
            cc.getDeclaredMethod("getClassLoaderInternal").instrument(exprEditor);
        } catch (NotFoundException e) {
            cc.getDeclaredMethod("getClassLoader").instrument(exprEditor);
        }
    }
}
