/*
 * Rewrites a GlassFish web module class. After start returns, the location from wmInfo is
 * registered as an application, and as a deployer with an undeployer for the module name. Stop is
 * wrapped so that the module's servlet context is unregistered first and the application
 * afterwards. Classes without a wmInfo field are left unchanged.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.glassfish.deploy.GlassfishApplicationUndeployer;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WebModuleCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ct) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.io");
    // The inserted code reads wmInfo and would not compile without that field, so the class is
    // left as it is.
    try {
      ct.getDeclaredField("wmInfo");
    } catch (NotFoundException e) {
      return;
    }
    ct.getDeclaredMethod("start").insertAfter(
        "ApplicationIntegrationFactory.getInstance().registerApplication(wmInfo.getLocation());" +
            "ApplicationIntegrationFactory.getInstance().registerDeployer(wmInfo.getLocation()," +
            " new " + GlassfishApplicationUndeployer.class.getName() +
            "(wmInfo.getName()));");
    unregisterAfterStop(ct);
  }

  private void unregisterAfterStop(CtClass ct) throws Exception {
    CtMethod stop = ct.getDeclaredMethod("stop");
    // getFacade is found by reflection and made accessible. The servlet context is unregistered
    // only when context is non-null and its facade is a RebelServletContext.
    stop.insertBefore("{" +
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
    // Javassist's plain insertAfter runs only when stop returns normally, so a stop that throws
    // leaves the application registered.
    stop.insertAfter("ApplicationIntegrationFactory.getInstance().unregisterApplication(wmInfo.getLocation());");
  }
}
