/*
 * Keeps the constructor registration of FindClassBaseCBP and adds a call at the start of the
 * loader's declared done method that unregisters the loader from IntegrationFactory.
 */
package org.zeroturnaround.javarebel.integration.base.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.base.FindClassBaseCBP;

/**
 * Unregisters the classloader when it is done.
 */
public class EJBClassLoaderBaseCBP extends FindClassBaseCBP {
    
    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
        super.process(pool, loader, cc);
        
        // Throws NotFoundException when no method named done is declared, so processing fails for
        // such a class.
        CtMethod m = cc.getDeclaredMethod("done");
        
        m.insertBefore("org.zeroturnaround.javarebel.IntegrationFactory.getInstance().unregisterClassLoader($0);");
    }
}
