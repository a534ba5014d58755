/*
 * Adds a public static jrReinitialize(edb, vjf, cl) method to the processed class. It reruns
 * standard annotation processing for an EJB descriptor bean and then completes both the standard
 * and the WebLogic-specific jar descriptors. The method calls a three-argument
 * processStandardAnnotations. When the class lacks that overload, a private static one is
 * generated first, and it forwards to the four-argument version with null as the last argument.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EjbDescriptorReaderImplCBP extends JavassistClassBytecodeProcessor {

  /**
   * The overload has to be added before jrReinitialize, because compiling jrReinitialize's body
   * needs that call to resolve.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("weblogic.ejb.container.dd.xml");
    cp.importPackage("weblogic.ejb.spi");
    cp.importPackage("weblogic.utils.jars");
    cp.importPackage("weblogic.utils.classloaders");

    // Add the three-argument processStandardAnnotations() overload when it is missing
    try {
      // getDeclaredMethod matches the exact parameter list and throws NotFoundException when no
      // such overload exists. The catch block below relies on that exception.
      ctClass.getDeclaredMethod("processStandardAnnotations", new CtClass[]{cp.get("weblogic.ejb.spi.EjbDescriptorBean"), cp.get("weblogic.utils.jars.VirtualJarFile"), cp.get("weblogic.utils.classloaders.GenericClassLoader")}
      );
    } catch (NotFoundException e) {
      LoggerFactory.getInstance().productPrefix("Weblogic-EjbDescriptorReader")
          .log("JRebel: adding processStandardAnnotations()");
      // The generated overload depends on a four-argument processStandardAnnotations already
      // existing in the class, or the compile fails.
      ctClass
          .addMethod(CtNewMethod
              .make("private static void processStandardAnnotations(EjbDescriptorBean edb, VirtualJarFile vjf, GenericClassLoader cl)"
                  + "{ processStandardAnnotations(edb, vjf, cl, null);"
                  + "}", ctClass));
    }

    // Rescanning only runs for a GenericClassLoader, because the overload takes that type. For any
    // other loader, only its identity string is logged. Any exception from the three steps is
    // logged, not rethrown, so later steps are skipped and the caller sees a normal return.
    ctClass.addMethod(CtNewMethod
        .make(
            "public static void jrReinitialize(EjbDescriptorBean edb, VirtualJarFile vjf, ClassLoader cl) {"
                + "Logger log = LoggerFactory.getInstance().productPrefix(\"Weblogic-EjbDescriptorReader\");"
                + "log.log(\"rescanning annotations\");"
                + "if (cl instanceof GenericClassLoader) {"
                + "GenericClassLoader gcl = (GenericClassLoader) cl;"
                + "try {"
                + "processStandardAnnotations(edb, vjf, gcl);"
                + "completeEjbJar(edb);"
                + "completeWeblogicEjbJar(edb);"
                + "} catch (Exception e) {"
                + "log.error(e);" + "}} else {"
                +"log.log(\"cannot reload in classloader: \" + MiscUtil.identityToString(cl));"
                + "}}", ctClass));
  }
}
