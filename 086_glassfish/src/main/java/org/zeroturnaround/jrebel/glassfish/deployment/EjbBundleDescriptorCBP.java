/*
 * Extends reinitialization to EJB bundles. In the pool, empty jrSaveValidator, jrReinitialize and
 * jrReinitialize methods are added to the root descriptor, BundleDescriptor and EjbDescriptor
 * classes so the inserted source compiles. visit(EjbBundleVisitor) is made to pass its visitor to
 * jrSaveValidator before doing its own work. jrReinitialize reinitializes each EJB descriptor in
 * the bundle, then runs the inherited bundle reinitialization.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EjbBundleDescriptorCBP extends JavassistClassBytecodeProcessor {

  private void prepareDependencies(
    ClassPool cp,
    ClassLoader cl
  )
    throws Exception
  {
    CtClass rddClass;
    try {
      rddClass = cp.get("com.sun.enterprise.deployment.RootDeploymentDescriptor");
    } catch (NotFoundException nfe) {
      rddClass = cp.get("org.glassfish.deployment.common.RootDeploymentDescriptor");
    }
    rddClass.addMethod(
      CtNewMethod.make("public void jrSaveValidator(DescriptorVisitor visitor) {}", rddClass)
    );

    CtClass archClass = cp.get("com.sun.enterprise.deployment.BundleDescriptor");
    archClass.addMethod(
      CtNewMethod.make("public void jrReinitialize() {}", archClass)
    );

    CtClass edClass = cp.get("com.sun.enterprise.deployment.EjbDescriptor");
    edClass.addMethod(
      CtNewMethod.make("public void jrReinitialize() {}", edClass)
    );
  }

  public void process(
    ClassPool cp,
    ClassLoader cl,
    CtClass ctClass
  )
    throws Exception
  {
    cp.importPackage("java.util");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("com.sun.enterprise.deployment.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.glassfish.deployment.common");

    prepareDependencies(cp, cl);

    CtMethod visitMethod = ctClass.getDeclaredMethod(
      "visit",
      cp.get(new String[] { "com.sun.enterprise.deployment.util.EjbBundleVisitor" })
    );
    // Runs before the original body, so the visitor is handed over even if the visit then fails.
    visitMethod.insertBefore("{jrSaveValidator($1);}");

    // The EJBs are reinitialized before super.jrReinitialize, which rereads annotations and
    // revalidates the bundle.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrReinitialize() {" +
      "Logger log = LoggerFactory.getLogger(\"GlassFish-EjbBundleDescriptor\");" +
      "log.info(\"Reinitializing bundle: {}\", getName());" +
      "for (Iterator i = getEjbs().iterator(); i.hasNext();) {" +
      "((EjbDescriptor) i.next()).jrReinitialize();" +
      "}" +
      "super.jrReinitialize();" +
      "}",
      ctClass
    ));
  }
}
