/*
 * Adds two hooks to a content loader. After setURLPolicy returns, the loader held in m_classLoader
 * is reinitialized through IntegrationFactory. After close, when the class declares one, the
 * loader is unregistered.
 */
package org.zeroturnaround.javarebel.integration.base.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Reinitializes the classloader when the URL policy is set and unregisters it on close.
 */
public class FelixContentLoaderImplCBP extends JavassistClassBytecodeProcessor {
    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
        pool.importPackage("org.zeroturnaround.javarebel");
        
        // setURLPolicy is required: its absence throws NotFoundException and aborts processing,
        // unlike close below. insertAfter code runs only when the method returns normally, not
        // when it throws.
        CtMethod setURLPolicy = cc.getDeclaredMethod("setURLPolicy");
        setURLPolicy.insertAfter(
                "{" +
                "  IntegrationFactory.getInstance().reinitializeClassLoader(m_classLoader);" +
                "}");

        // A missing close method is tolerated, leaving only the reinitialize hook in place.
        try {
            CtMethod closeMethod = cc.getDeclaredMethod("close");
            closeMethod.insertAfter(
                    "{" +
                    "  IntegrationFactory.getInstance().unregisterClassLoader(m_classLoader);" +
                    "}");
        } catch (NotFoundException ignored) {
            // no close method in this version
        }
    }
}
