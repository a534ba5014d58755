/*
 * Rewrites the EJB application class so it links its containers to itself and rebuilds itself
 * after classes change. loadContainers hands each new container a reference to the application.
 * After a reload, the container calls back jrReinitialize, which reloads classes in every
 * container and then passes this object, as a Runnable, to the deployment Application's refresh
 * hooks. run creates containers for EJBs that have none yet, regenerates the security policy and
 * reinitializes every container, and both methods skip reentry through per-instance monitor ids. A
 * new descriptor with unique id 0 gets the application id ORed with one more than the largest low
 * 16 bits of the existing nonzero ids: with low parts 3 and 7 it gets application id | 8, and the
 * next one gets | 9.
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
   * Adds empty stubs to the security manager, bundle descriptor, base container and deployment
   * Application classes in the same pool, so the source strings below that call these methods
   * compile.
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

    // Needed so that BundleDescriptor in the next stub's signature resolves.
    cp.importPackage("com.sun.enterprise.deployment");
    CtClass appClass = cp.get("com.sun.enterprise.deployment.Application");
    appClass.addMethod(CtNewMethod.make("public void jrRefreshDescriptor(BundleDescriptor desc) {}", appClass));
    appClass.addMethod(CtNewMethod.make("public void jrRefreshEjb(Runnable task) {}", appClass));
    appClass.addMethod(CtNewMethod.make("public void jrRun() {}", appClass));
  }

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

    // After each createContainer call in loadContainers, gives the new container this application,
    // so the container's onClassEvent can call back jrReinitialize.
    ctClass.getDeclaredMethod("loadContainers").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("createContainer".equals(m.getMethodName())) {
          m.replace("{" +
            "  $_ = $proceed($$);" +
            "  ((BaseContainer)$_).jrSetApplication(this);" +
          "}");
        }
      }
    });

    // Implements Runnable so this object can be passed to jrRefreshEjb as the task, and the run
    // method added below is that task. run sets the context loader to the application loader and
    // creates, starts and registers containers for descriptors whose bean class has no container
    // yet. For singletons, it also adds them to the lifecycle manager and clears its adj field by
    // reflection. It then resets each security manager, regenerates the policy file and
    // reinitializes all containers. Any failure is rethrown as a RuntimeException, and the saved
    // loader is restored.
    ctClass.addInterface(cp.get((runnableClass == null ? runnableClass = classForName("java.lang.Runnable") : runnableClass).getName()));

    // A per-instance monitor id makes a recursive call log and return. Such a call can come from a
    // container's onClassEvent raised by jrCheckAndReload here. Otherwise it reloads every
    // container's watched classes and then calls the Application hooks in order: refresh the
    // descriptor, refresh with this object as the task, then run.
    ctClass.addMethod(CtNewMethod.make(new StringBuffer()
      .append("public void jrReinitialize() {")
      .append("  Logger log = LoggerFactory.getInstance().productPrefix(\"GlassFish-EjbApplication\");")
      .append("  String monitorId = \"gfejb-refr-\" + System.identityHashCode(this);")
      .append("  if (MonitorUtil.isActive(monitorId)) {")
      .append("    log.log(\"Skipping recursive refresh: \" + MiscUtil.identityToString(this));")
      .append("    return;")
      .append("  }")
      .append("  log.log(\"Refreshing application: \" + getEjbBundleDescriptor().getName());")
      .append("  MonitorUtil.enter(monitorId);")
      .append("  try {")
      .append("    for (Iterator i = containers.iterator(); i.hasNext(); ) {")
      .append("      BaseContainer container = (BaseContainer) i.next();")
      .append("      container.jrCheckAndReload();")
      .append("    }")
      .append("    ejbBundle.getApplication().jrRefreshDescriptor(ejbBundle);")
      .append("    ejbBundle.getApplication().jrRefreshEjb(this);")
      .append("    ejbBundle.getApplication().jrRun();")
      .append("  } finally {")
      .append("    MonitorUtil.exit(monitorId);")
      .append("  }")
      .append("}").toString(), ctClass));

    // Adds containers for new EJBs, regenerates the security policy and reinitializes the containers
    ctClass.addMethod(CtNewMethod.make(new StringBuffer()
      .append("public void run() {")
      .append("  Logger log = LoggerFactory.getInstance().productPrefix(\"GlassFish-EjbApplication\");")
      .append("  String monitorId = \"gfejb-\" + System.identityHashCode(this);")
      .append("  if (MonitorUtil.isActive(monitorId)) {")
      .append("    log.log(\"Skipping recursive reinit: \" + MiscUtil.identityToString(this));")
      .append("    return;")
      .append("  }")
      .append("  log.log(\"Reinitializing application: \" + getEjbBundleDescriptor().getName());")
      .append("  MonitorUtil.enter(monitorId);")
      .append("  try {")
      .append("    ClassLoader savedContextClassLoader = Utility.setContextClassLoader(ejbAppClassLoader);")
      .append("    try {")
      .append("      ejbs = ejbBundle.getEjbs();")
      .append("      Set classNames = new HashSet();")
      .append("      for (Iterator i = containers.iterator(); i.hasNext();) {")
      .append("        classNames.add(((Container) i.next()).getEjbDescriptor().getEjbClassName());")
      .append("      }")
      .append("      int maxId = 0;")
      .append("      for (Iterator i = ejbs.iterator(); i.hasNext();) {")
      .append("        EjbDescriptor desc = (EjbDescriptor) i.next();")
      .append("        long uid = desc.getUniqueId();")
      .append("        if (uid != 0) {")
      .append("          uid &= 0xFFFF;")
      .append("          if (maxId < uid) maxId = uid;")
      .append("        }")
      .append("      }")
      .append("      Application application = ejbBundle.getApplication();")
      .append("      for (Iterator i = ejbs.iterator(); i.hasNext();) {")
      .append("        EjbDescriptor desc = (EjbDescriptor) i.next();")
      .append("        if (!classNames.contains(desc.getEjbClassName())) {")
      .append("          long uid = desc.getUniqueId();")
      .append("          if (uid == 0) {")
      .append("            desc.setUniqueId(application.getUniqueId() | (++maxId));")
      .append("          }")
      .append("          log.log(\"Adding container for class: \" + desc.getEjbClassName());")
      .append("          EJBSecurityManager ejbSM = ejbSMF.createManager(desc, true);")
      .append("          Container container = ejbContainerFactory.createContainer(desc, ejbAppClassLoader, ejbSM, dc);")
      .append("          containers.add(container);")
      .append("          container.startApplication(true);")
      .append("          if (container instanceof AbstractSingletonContainer) {")
      .append("            singletonLCM.addSingletonContainer(this, (AbstractSingletonContainer) container);")
      .append("            java.lang.reflect.Field f = singletonLCM.getClass().getDeclaredField(\"adj\");")
      .append("            f.setAccessible(true);")
      .append("            f.set(singletonLCM, null);")
      .append("          }")
      .append("        }")
      .append("      }")
      .append("      String polName = SecurityUtil.getContextID(ejbBundle);")
      .append("      log.log(\"Regenerating security policy: \" + polName);")
      .append("      PolicyConfigurationFactory pcf = PolicyConfigurationFactory.getPolicyConfigurationFactory();")
      .append("      pcf.getPolicyConfiguration(polName, false);")
      .append("      for (Iterator i = containers.iterator(); i.hasNext();) {")
      .append("        ((EJBSecurityManager) ((BaseContainer) i.next()).getSecurityManager()).jrReinitialize();")
      .append("      }")
      .append("      SecurityUtil.generatePolicyFile(polName);")
      .append("      for (Iterator i = containers.iterator(); i.hasNext(); ) {")
      .append("        BaseContainer container = (BaseContainer) i.next();")
      .append("        container.jrReinitializeContainer();")
      .append("      }")
      .append("    } catch (Throwable t) {")
      .append("      throw new RuntimeException(\"EJB Container re-initialization error\", t);")
      .append("    } finally {")
      .append("      Utility.setContextClassLoader(savedContextClassLoader);")
      .append("    }")
      .append("  } finally {")
      .append("    MonitorUtil.exit(monitorId);")
      .append("  }")
      .append("}")
      .toString(), ctClass));
  }

  /**
   * Loads a class through this class's loader. A missing class becomes a NoClassDefFoundError
   * whose cause is the original exception.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

  /**
   * Cache for the Runnable interface class, filled on the first process call.
   */
  static Class runnableClass;

}
