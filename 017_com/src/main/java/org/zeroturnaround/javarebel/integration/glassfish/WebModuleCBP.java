/*
 * Instruments a web module class that declares a wmInfo field. Its start method registers the
 * module location as an application and with a GlassfishApplicationDeployer. Its stop method
 * unregisters the module's RebelServletContext facade before the original body runs and
 * unregisters the application after it.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.glassfish.deploy.GlassfishApplicationDeployer;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Registers the application.
 */
public class WebModuleCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.io");

    // Only modules that have a wmInfo field are instrumented
    try {
      // getDeclaredField ignores inherited fields, so a wmInfo declared only in a superclass also
      // triggers the early return.
      cc.getDeclaredField("wmInfo");
    }
    catch (NotFoundException cex) {
        return;
    }

    // Register the application when the application starts up
    CtMethod startMethod = cc.getDeclaredMethod("start");
    // insertAfter places these calls after start returns normally; registerApplication runs before
    // registerDeployer, the reverse of ApplicationInfoCBP's load hook.
    startMethod.insertAfter("ApplicationIntegrationFactory.getInstance()" +
            ".registerApplication(wmInfo.getLocation());" +
            "ApplicationIntegrationFactory.getInstance().registerDeployer(wmInfo.getLocation(), " +
            "new "+GlassfishApplicationDeployer.class.getName()+"(wmInfo.getName()));");

    // Unregister the application toward the end of the stop() process
    unregisterAfterStop(cc);
  }

    private void unregisterAfterStop(CtClass cc) throws Exception {
            // Must unregister the application toward the end of the stop() process
            CtMethod stopMethod = cc.getDeclaredMethod("stop");

            // The facade is fetched reflectively through the getFacade method declared by
            // context's runtime class, made accessible first; only a RebelServletContext facade is
            // unregistered, and a null context skips the whole step.
            stopMethod.insertBefore("{" +
                    "  if (context != null) {" +
                    "  Method m = context.getClass().getDeclaredMethod(\"getFacade\", null);" +
                    "  m.setAccessible(true);" +
                    "  Object facade = m.invoke(context, null);" +
                    "  if (facade instanceof RebelServletContext) {" +
                    "    RebelServletContext sc = (RebelServletContext) facade;" +
                    "    ServletIntegrationFactory.getInstance().unregisterServletContext(sc);" +
                    "  }" +
                    "  }" +
                    "}");
            // Runs only after stop returns normally, so an exception thrown in stop leaves the
            // application registered.
            stopMethod.insertAfter("ApplicationIntegrationFactory.getInstance().unregisterApplication(wmInfo.getLocation());");
        }

}
