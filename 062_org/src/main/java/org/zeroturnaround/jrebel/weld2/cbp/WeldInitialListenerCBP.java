/*
 * Adds a hook at the end of contextInitialized in Weld's initial servlet listener that passes the
 * servlet context and bean manager to Weld2Reloader.addRequestListener. Classes whose direct
 * superclass is WeldInitialListener are left unchanged.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld2.Weld2Reloader;

public class WeldInitialListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");
    
    // subclasses of WeldInitialListener are left alone
    if (!"org.jboss.weld.servlet.WeldInitialListener".equals(ctClass.getSuperclass().getName())) {
        // $1 is the event argument. The hook runs only when contextInitialized returns normally,
        // and the servlet context must implement RebelServletContext.
        ctClass.getDeclaredMethod("contextInitialized").insertAfter(
            Weld2Reloader.class.getName() + ".addRequestListener((RebelServletContext) $1.getServletContext(), beanManager);");
    }
  }

}
