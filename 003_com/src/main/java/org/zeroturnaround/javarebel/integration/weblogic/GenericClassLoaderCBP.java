/*
 * Applies the inherited find-class instrumentation, then appends a loader reinitialization through
 * the integration factory after addClassFinder, addClassFinderFirst and close. This way the
 * integration sees the loader again whenever its finders change or it is closed. Any of those
 * three methods that is not declared is silently skipped.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

public class GenericClassLoaderCBP extends FindClassClassBytecodeProcessor
{
    public void process(final ClassPool cp, final ClassLoader classLoader, final CtClass ctClass) throws Exception {
        // The inherited processing runs before the hooks below are added.
        super.process(cp, classLoader, ctClass);
        cp.importPackage("org.zeroturnaround.javarebel");
        try {
            final CtMethod addClassFinderMethod = ctClass.getDeclaredMethod("addClassFinder");
            // insertAfter runs the call only when the method returns normally; if it throws, the
            // loader is not reinitialized.
            addClassFinderMethod.insertAfter("{   IntegrationFactory.getInstance().reinitializeClassLoader($0);}");
        }
        catch (NotFoundException e) {}
        try {
            final CtMethod addClassFinderMethod = ctClass.getDeclaredMethod("addClassFinderFirst");
            addClassFinderMethod.insertAfter("{   IntegrationFactory.getInstance().reinitializeClassLoader($0);}");
        }
        catch (NotFoundException ex) {}
        try {
            final CtMethod addClassFinderMethod = ctClass.getDeclaredMethod("close");
            addClassFinderMethod.insertAfter("{   IntegrationFactory.getInstance().reinitializeClassLoader($0);}");
        }
        catch (NotFoundException ex2) {}
    }
}
