/*
 * Before a web module's stop method runs, looks up the servlet context's facade by reflection and,
 * when that facade is a RebelServletContext, unregisters it from ServletIntegrationFactory.
 * java.lang.reflect is imported so the injected code can name Method.
 */
package org.zeroturnaround.javarebel.integration.base.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Invoke unregisterServletContext() when a servlet context is stopped.
 */
public class WebModuleBaseCBP extends JavassistClassBytecodeProcessor {
    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
        pool.importPackage("org.zeroturnaround.javarebel");
        pool.importPackage("java.lang.reflect");

        unregisterAfterStop(cc);
    }

    private void unregisterAfterStop(CtClass cc) throws Exception {
        CtMethod m = cc.getDeclaredMethod("stop");
        // A null context skips everything. getDeclaredMethod searches only the context's own
        // runtime class, so a getFacade declared in a superclass is not found and
        // NoSuchMethodException leaves stop. setAccessible allows the call even when getFacade is
        // not public.
        String code =
        "{" +
        "  if (context != null) {" +
        "    Method m = context.getClass().getDeclaredMethod(\"getFacade\", null);" +
        "    m.setAccessible(true);" +
        "    Object facade = m.invoke(context, null);" +
        "    if (facade instanceof RebelServletContext) {" +
        "      RebelServletContext sc = (RebelServletContext) facade;" +
        "      ServletIntegrationFactory.getInstance().unregisterServletContext(sc);" +
        "    }" +
        "  }" +
        "}";
        m.insertBefore(code);
    }
}
