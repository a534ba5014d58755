/*
 * Adds a public jrReinitialize() method to the class being processed, which rebuilds the EJB
 * references of a web application. The generated body uses the class's own members eBuilder,
 * ejbRefsList, servletContext and two register methods. It removes the current references inside
 * the builder's naming context, reloads the EJB reference descriptions from the web application's
 * descriptor beans, then adds the references again. If WebComponentContributor is absent from the
 * pool, the class is left unchanged.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class CompEnvCBP extends JavassistClassBytecodeProcessor {

  /**
   * The source string is compiled by Javassist against the pool, so every type it names must
   * resolve through the imports below.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws Exception {

    // Logger and LoggerFactory in the generated body come from this package.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("weblogic.jndi.factories.java");
    cp.importPackage("weblogic.j2ee.descriptor");
    cp.importPackage("weblogic.j2ee.descriptor.wl");
    cp.importPackage("weblogic.servlet.internal");

    // Skip when WebComponentContributor is not available
    try {
      // Used only as a presence check: a missing class throws NotFoundException, which is the
      // signal to skip.
      cp.get("weblogic.servlet.internal.WebComponentContributor");
    } catch (NotFoundException e) {
      // Returning before addMethod means no jrReinitialize() is added here, so callers compiled
      // against it rely on another source of that method. Inside the added body, both context
      // pushes are paired with a pop in finally, so an exception never leaves the pushed context
      // on the stack. The method returns early, after the old references are already removed, when
      // the module or its WebAppBean is null.
      return;
    }

    // Adding jrReinitialize() method
    ctClass
        .addMethod(CtNewMethod
            .make(
            "public void jrReinitialize() {"
                + "Logger log = LoggerFactory.getInstance().productPrefix(\"Weblogic-CompEnv\");"
                + "log.log(\"Clearing EJB references...\");"
                + "try {"
                + "javaURLContextFactory.pushContext(eBuilder.getContext());"
                + "eBuilder.removeEJBReferences(ejbRefsList);"
                + "ejbRefsList.clear();"
                + "} finally {"
                + "javaURLContextFactory.popContext();"
                + "}"
                + "WebAppModule webAppModule = servletContext.getWebAppModule();"
                + "if (webAppModule == null) return;"
                + "WebAppBean webAppBean = webAppModule.getWebAppBean();"
                + "if (webAppBean == null) return;"
                + "WeblogicWebAppBean wlWebAppBean = webAppModule.getWlWebAppBean();"
                + "log.log(\"Refreshing descriptors...\");"
                + "registerEjbReferenceDescriptions(webAppBean, wlWebAppBean);"
                + "registerEjbLocalReferenceDescriptions(webAppBean, wlWebAppBean);"
                + "log.log(\"Recreating EJB references...\");"
                + "try {"
                + "javaURLContextFactory.pushContext(eBuilder.getContext());"
                + "eBuilder.addEJBReferences(ejbRefsList, servletContext.getURI());"
                + "} finally {"
                + "javaURLContextFactory.popContext();"
                + "}"
                + "log.log(\"Refreshed!\"); }", ctClass));
  }
}
