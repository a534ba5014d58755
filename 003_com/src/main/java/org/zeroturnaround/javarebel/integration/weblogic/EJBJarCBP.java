/*
 * Prepends code to two constructors of the target class. Each one logs its arguments when logging
 * is enabled and registers the module's location on disk with the application integration. Any
 * Throwable inside the injected code is caught and logged, so construction continues either way.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EJBJarCBP extends JavassistClassBytecodeProcessor
{
    public void process(final ClassPool cp, final ClassLoader classLoader, final CtClass ctClass) throws Exception {
        // These imports let the injected source use File, Logger and LoggerFactory without package
        // names.
        cp.importPackage("java.io");
        cp.importPackage("org.zeroturnaround.javarebel");
        // For the (String, File) constructor, the File argument is registered directly.
        ctClass.getDeclaredConstructor(cp.get(new String[] { "java.lang.String", "java.io.File" })).insertBefore("{  try {    Logger log = LoggerFactory.getInstance();    if (log.isEnabled()) {       log.log(\"weblogic.ejb.spi.EJBJar(\" + $1 + \", \" + $2 + \")\");    }    ApplicationIntegrationFactory.getInstance().registerApplication($2);  } catch (Throwable t) {    LoggerFactory.getInstance().error(t);  }}");
        // For the context constructor, a missing Ear means the staging path is used. Otherwise the
        // first module root for name $1 is used; if there are zero roots, jar stays null and
        // nothing is registered. A constructor that is not declared throws NotFoundException out
        // of process.
        ctClass.getDeclaredConstructor(cp.get(new String[] { "java.lang.String", "weblogic.application.ApplicationContextInternal" })).insertBefore("{  try {    Logger log = LoggerFactory.getInstance();    if (log.isEnabled()) {       log.log(\"weblogic.ejb.spi.EJBJar(\" + $1 + \", \" + $2 + \")\");    }    File jar = null;    weblogic.application.io.Ear ear = $2.getEar();    if (ear == null) {      jar = new File($2.getStagingPath());    } else {      File[] roots = ear.getModuleRoots($1);      if (roots.length > 0) {        jar = roots[0];      }    }    if (jar != null) {      ApplicationIntegrationFactory.getInstance().registerApplication(jar);    }  } catch (Throwable t) {    LoggerFactory.getInstance().error(t);  }}");
    }
}
