package org.zeroturnaround.javarebel.integration.jboss3;

import java.net.URLClassLoader;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Patches a class loader class whose direct superclass is java.net.URLClassLoader. Each
 * constructor that calls super ends by setting classBlacklist to a new NopSet. Inside
 * getResourceLocally, each call named add is allowed only when the integration reports its first
 * argument as a replaced resource. A class with any other superclass returns before anything is
 * imported or changed.
 */
public class UnifiedClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
        // Only the direct superclass is compared, so a loader that reaches URLClassLoader through
        // an intermediate class is skipped.
        if (!URLClassLoader.class.getName().equals(cc.getSuperclass().getName())) {
            return;
        }
        pool.importPackage("java.util");
        pool.importPackage("org.zeroturnaround.javarebel");
        pool.importPackage("org.zeroturnaround.javarebel.integration.util");

        CtConstructor[] cs = cc.getDeclaredConstructors();
        for (int i = 0; i < cs.length; i++) {
            CtConstructor constructor = cs[i];
            // Constructors that delegate to this(...) are skipped. Every chain ends in a
            // constructor that calls super, so the field is assigned once per instance.
            if (constructor.callsSuper()) {
                constructor.insertAfter("{"
                        + "  classBlacklist = new NopSet();"
                        + "}");
            }
        }

        try {
            CtMethod m = cc.getDeclaredMethod("getResourceLocally");
            m.instrument(new ExprEditor() {
                @Override
                public void edit(MethodCall m) throws CannotCompileException {
                    // Calls are matched by the name add alone. When the check fails, the call is
                    // skipped and its boolean result is false, as if nothing was added. The first
                    // argument must be a String, or the cast fails at run time.
                    if ("add".equals(m.getMethodName())) {
                        m.replace("{"
                                + "  if (IntegrationFactory.getInstance().isResourceReplaced(this, (String)$1))"
                                + "    $_ = $proceed($$);"
                                + "  else"
                                + "    $_ = false;"
                                + "}");
                    }
                }
            });
        } catch (NotFoundException ne) {
        }
    }

}
