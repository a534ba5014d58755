/*
 * Rewrites the EJB application class so it can add containers for newly deployed beans and refresh
 * existing ones after classes reload. Every container created in loadContainers is given a back
 * reference to the application, and the class becomes a Runnable. The injected jrReinitialize is
 * reached from a container's onClassEvent: it refreshes the descriptor, passes itself to
 * Application.jrRefreshEjb, runs each container's reload check and calls jrRun. The injected run()
 * creates containers for unknown EJB descriptors, regenerates the security policy and rebuilds
 * every container. Both methods use MonitorUtil ids so that a nested call on the same instance
 * returns early.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EjbApplicationCBP extends JavassistClassBytecodeProcessor {

  /**
   * Declares empty methods on the pooled security manager, bundle descriptor, BaseContainer and
   * Application classes, so the source strings compiled below can call jrSetApplication,
   * jrReinitializeContainer, jrCheckAndReload, jrRefreshDescriptor, jrRefreshEjb and jrRun.
   */
  private void prepareDependencies(ClassPool cp, ClassLoader cl) throws Exception {
    CtClass esmClass = cp.get("org.glassfish.ejb.security.application.EJBSecurityManager");
    esmClass.addMethod(CtNewMethod.make("public void jrReinitialize() {}", esmClass));

    CtClass ebdClass = cp.get("com.sun.enterprise.deployment.EjbBundleDescriptor");
    ebdClass.addMethod(CtNewMethod.make("public void jrReinitialize() {}", ebdClass));

    CtClass bcClass = cp.get("com.sun.ejb.containers.BaseContainer");
    bcClass.addMethod(CtNewMethod.make("public void jrSetApplication(Object application) {}", bcClass));
    bcClass.addMethod(CtNewMethod.make("public void jrReinitializeContainer() {}", bcClass));
    bcClass.addMethod(CtNewMethod.make("public void jrCheckAndReload() {}", bcClass));

    // Imported here because the jrRefreshDescriptor signature on the next lines names
    // BundleDescriptor.
    cp.importPackage("com.sun.enterprise.deployment");
    CtClass appClass = cp.get("com.sun.enterprise.deployment.Application");
    appClass.addMethod(CtNewMethod.make("public void jrRefreshDescriptor(BundleDescriptor desc) {}", appClass));
    appClass.addMethod(CtNewMethod.make("public void jrRefreshEjb(Runnable task) {}", appClass));
    appClass.addMethod(CtNewMethod.make("public void jrRun() {}", appClass));
  }

  /**
   * The imports and prepareDependencies come before any injected source, because that source
   * refers to the stub methods and short class names.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("javax.security.jacc");
    cp.importPackage("org.glassfish.ejb.security.application");
    cp.importPackage("org.glassfish.ejb.startup");
    cp.importPackage("com.sun.ejb");
    cp.importPackage("com.sun.ejb.containers");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("com.sun.enterprise.security");
    cp.importPackage("com.sun.enterprise.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    prepareDependencies(cp, cl);

    // Each createContainer call still returns its own result, which is first cast to BaseContainer
    // and passed this application through jrSetApplication.
    ctClass.getDeclaredMethod("loadContainers").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("createContainer".equals(m.getMethodName())) {
          m.replace("" +
            "{" +
              " $_ = $proceed($$);" +
              " ((BaseContainer)$_).jrSetApplication(this);" +
            "}");
        }
      }
    });

    // Making the class Runnable lets jrReinitialize pass this as the task to jrRefreshEjb, with
    // the run() method added below as its body.
    ctClass.addInterface(cp.get("java.lang.Runnable"));

    // The monitor id comes from this object's identity hash, so a hash of 12345 gives
    // "gfejb-refr-12345", and a nested call while it is active logs and returns. The reload loop
    // runs under a second id keyed on the Application object and iterates a copy of containers, so
    // the live list is not iterated directly while checks run. The stopwatch and both monitors are
    // released in finally blocks even when a step throws.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrReinitialize() {" +
        "Logger log = LoggerFactory.getLogger(\"GlassFish-EjbApplication\");" +
        "String monitorId = \"gfejb-refr-\" + System.identityHashCode(this);" +
        "String monitorIdForJrRun = \"gfejb-refrjrrun-\" + System.identityHashCode(ejbBundle.getApplication());" +
        "if (MonitorUtil.isActive(monitorId)) {" +
          "log.info(\"Skipping recursive refresh: \" + MiscUtil.identityToString(this));" +
          "return;" +
        "}" +
        "log.info(\"Refreshing application: {}\", getEjbBundleDescriptor().getName());" +
        "MonitorUtil.enter(monitorId);" +
        "StopWatch sw = log.createStopWatch(\"refreshEjbApplication\");" +
        "try {" +
          "ejbBundle.getApplication().jrRefreshDescriptor(ejbBundle);" +
          "ejbBundle.getApplication().jrRefreshEjb(this);" +
          // the container reload checks run under a separate monitor of the application
          "MonitorUtil.enter(monitorIdForJrRun);" +
          "try {" +
            "for (Iterator i = new ArrayList(containers).iterator(); i.hasNext(); ) {" +
              "BaseContainer container = (BaseContainer) i.next();" +
              "container.jrCheckAndReload();" +
            "}" +
          "} finally {" +
            "MonitorUtil.exit(monitorIdForJrRun);" +
          "}" +
          "ejbBundle.getApplication().jrRun();" +
        "}" +
        "finally {" +
          "if (sw != null) sw.stop();" +
          "MonitorUtil.exit(monitorId);" +
        "}" +
        "log.info(\"Refreshing application done: {}\", getEjbBundleDescriptor().getName());" +
      "}", ctClass));

    // Uses the prefix "gfejb-", which differs from jrReinitialize, so run may start while that
    // refresh is active. Descriptors whose class has no container get a new one, and a zero unique
    // id becomes the application id OR one more than the highest low 16 bits seen; for example a
    // largest id of 0x10003 gives 3, and the next id is application id | 4. New singleton
    // containers are registered, and the adj field of singletonLCM is cleared through reflection.
    // Failures are rethrown as RuntimeException, and the context class loader is restored in
    // finally.
    ctClass.addMethod(CtNewMethod.make(
      "public void run() {" +

        "Logger log = LoggerFactory.getLogger(\"GlassFish-EjbApplication\");" +
        "String monitorId = \"gfejb-\" + System.identityHashCode(this);" +
        "if (MonitorUtil.isActive(monitorId)) {" +
          "log.info(\"Skipping recursive reinit: \" + MiscUtil.identityToString(this));" +
          "return;" +
        "}" +
        "log.info(\"Reinitializing application: {}\", getEjbBundleDescriptor().getName());" +
        "MonitorUtil.enter(monitorId);" +
        "try {" +

          "ClassLoader savedContextClassLoader = Utility.setContextClassLoader(ejbAppClassLoader);" +
          "try {" +
            "ejbs = ejbBundle.getEjbs();" +

            "Set classNames = new HashSet();" +
            "for (Iterator i = containers.iterator(); i.hasNext();)" +
              "classNames.add(((Container) i.next()).getEjbDescriptor().getEjbClassName());" +

            "int maxId = 0;" +
            "for (Iterator i = ejbBundle.getApplication().getEjbDescriptors().iterator(); i.hasNext();) {" +
              "EjbDescriptor desc = (EjbDescriptor) i.next();" +
              "long uid = desc.getUniqueId();" +
              "if (uid != 0) {" +
                "uid &= 0xFFFF;" +
                "if (maxId < uid) maxId = uid;" +
              "}" +
            "}" +

            "Application application = ejbBundle.getApplication();" +
            "for (Iterator i = ejbs.iterator(); i.hasNext();) {" +
              "EjbDescriptor desc = (EjbDescriptor) i.next();" +
              "if (!classNames.contains(desc.getEjbClassName())) {" +
                "long uid = desc.getUniqueId();" +
                "if (uid == 0) {" +
                  "desc.setUniqueId(application.getUniqueId() | (++maxId));" +
                "}" +
                "log.info(\"Adding container for class: {}\", desc.getEjbClassName());" +
                "EJBSecurityManager ejbSM = ejbSMF.createManager(desc, true);" +

                "Container container = ejbContainerFactory.createContainer(desc, ejbAppClassLoader, ejbSM, dc);" +
                "containers.add(container);" +
                "container.startApplication(true);" +
                "if (container instanceof AbstractSingletonContainer) {" +
                  "singletonLCM.addSingletonContainer(this, (AbstractSingletonContainer) container);" +
                  "java.lang.reflect.Field f = singletonLCM.getClass().getDeclaredField(\"adj\");" +
                  "f.setAccessible(true);" +
                  "f.set(singletonLCM, null);" +
                "}" +
              "}" +
            "}" +

            "String polName = SecurityUtil.getContextID(ejbBundle);" +
            "log.info(\"Regenerating security policy: {}\", polName);" +

          "PolicyConfigurationFactory pcf = PolicyConfigurationFactory.getPolicyConfigurationFactory();" +
          "pcf.getPolicyConfiguration(polName, false);" +

          "for (Iterator i = containers.iterator(); i.hasNext();) {" +
            "((EJBSecurityManager) ((BaseContainer) i.next()).getSecurityManager()).jrReinitialize();" +
          "}" +
          "SecurityUtil.generatePolicyFile(polName);" +

          "for (Iterator i = containers.iterator(); i.hasNext(); ) {" +
            "BaseContainer container = (BaseContainer) i.next();" +
            "container.jrReinitializeContainer();" +
          "}" +

          "} catch (Throwable t) {" +
            "throw new RuntimeException(\"EJB Container re-initialization error\", t);" +
          "} finally {" +
            "Utility.setContextClassLoader(savedContextClassLoader);" +
          "}" +
        "} finally {" +
          "MonitorUtil.exit(monitorId);" +
        "}" +
        "log.info(\"Reinitializing application done: {}\", getEjbBundleDescriptor().getName());" +
      "}", ctClass));
  }

}
