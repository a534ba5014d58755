/*
 * Reworks the processed EJB loader so its containers can be rebuilt at runtime. While loadEjbs
 * runs, each container it creates is collected in a new __containers list and given the loader
 * through jrSetApplication. The loader becomes a Runnable. jrReinitialize refreshes the
 * application's descriptors, passes the loader to application.jrRefreshEjb, has each container
 * check and reload, then calls application.jrRun. run() creates containers for descriptors lacking
 * one, rebuilds security policies and reinitializes the containers. Both methods use a per-object
 * monitor id to return early on re-entry.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AbstractLoaderCBP extends JavassistClassBytecodeProcessor {

  /**
   * Adds empty methods to EJBSecurityManager, EjbBundleDescriptor, BaseContainer and Application
   * in the pool. Their signatures match the calls in the injected code below, so Javassist can
   * compile that code against these classes.
   */
  private void prepareDependencies(ClassPool cp, ClassLoader cl) throws Exception {
    CtClass esmClass = cp.get("com.sun.enterprise.security.application.EJBSecurityManager");
    esmClass.addMethod(CtNewMethod.make("public void jrReinitialize() {}", esmClass));

    CtClass archClass = cp.get("com.sun.enterprise.deployment.EjbBundleDescriptor");
    archClass.addMethod(CtNewMethod.make("public void jrReinitialize() {}", archClass));

    CtClass bcClass = cp.get("com.sun.ejb.containers.BaseContainer");
    bcClass.addMethod(CtNewMethod.make("public void jrSetApplication(Object application) {}", bcClass));
    bcClass.addMethod(CtNewMethod.make("public void jrReinitializeContainer() {}", bcClass));
    bcClass.addMethod(CtNewMethod.make("public void jrCheckAndReload() {}", bcClass));

    cp.importPackage("com.sun.enterprise.deployment");
    CtClass appClass = cp.get("com.sun.enterprise.deployment.Application");
    appClass.addMethod(CtNewMethod.make("public void jrRefreshDescriptor(BundleDescriptor desc) {}", appClass));
    appClass.addMethod(CtNewMethod.make("public void jrRefreshEjb(Runnable task) {}", appClass));
    appClass.addMethod(CtNewMethod.make("public void jrRun() {}", appClass));
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Import packages to allow short class names
    cp.importPackage("java.util");
    cp.importPackage("javax.security.jacc");
    cp.importPackage("com.sun.ejb");
    cp.importPackage("com.sun.ejb.containers");
    cp.importPackage("com.sun.enterprise");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("com.sun.enterprise.instance");
    cp.importPackage("com.sun.enterprise.security"); // note it's security.*, not security.application
    cp.importPackage("com.sun.enterprise.security.application");
    cp.importPackage("com.sun.enterprise.server.event");
    cp.importPackage("com.sun.enterprise.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    prepareDependencies(cp, cl);

    // Holds the containers created for this loader. loadEjbs and run() write to it, and
    // jrReinitialize and run() read it.
    ctClass.addField(CtField.make("private List __containers;", ctClass));
    CtMethod m = ctClass.getDeclaredMethod("loadEjbs");
    // Reset at the start of each loadEjbs call, so a repeated load starts with an empty list.
    m.insertBefore("{" +
        "__containers = new ArrayList();" +
      "}");
    // Each createContainer call inside loadEjbs keeps its original arguments and result. The
    // result is also appended to __containers and given this loader through jrSetApplication.
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("createContainer".equals(m.getMethodName())) {
          m.replace("{" +
            "  $_ = $proceed($$);" +
            "  __containers.add($_);" +
            "  ((BaseContainer)$_).jrSetApplication(this);" +
            "}");
        }
      }
    });

    // isGf2 is true only when EJBSecurityManager declares createManager. In that case run() builds
    // security managers with createManager(desc, true), otherwise with getInstance(desc). The
    // choice is fixed into the generated source at processing time.
    boolean isGf2 = false;
    try {
      cp.get("com.sun.enterprise.security.application.EJBSecurityManager").getDeclaredMethod("createManager");
      isGf2 = true;
    } catch (NotFoundException e) { }

    // Runnable lets jrReinitialize pass the loader itself to application.jrRefreshEjb, and the
    // run() added below implements it. The class object is looked up once and cached in
    // runnableClass.
    ctClass.addInterface(cp.get((runnableClass == null ? runnableClass = loadClassForName("java.lang.Runnable") : runnableClass).getName()));

    // Uses two monitor ids. The per-loader id guards the whole method against re-entry. A second
    // id, keyed on the application's identity hash, is held only while the containers run
    // jrCheckAndReload. That loop iterates over a copy of __containers, so containers that run()
    // appends during these calls don't disturb it. Descriptors are refreshed before jrRefreshEjb,
    // and jrRun comes last, after every container was checked.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrReinitialize() {" +
        "  Logger log = LoggerFactory.getLogger(\"GlassFish-EjbApplication\");" +
        "  String monitorId = \"gfejb-refr-\" + System.identityHashCode(this);" +
        "  String monitorIdForJrRun = \"gfejb-refrjrrun-\" + System.identityHashCode(application);" +
        "  if (MonitorUtil.isActive(monitorId)) {" +
        "    log.info(\"Skipping recursive refresh: \" + MiscUtil.identityToString(this));" +
        "    return;" +
        "  }" +
        "  log.info(\"Refreshing EJB deployments: \" + MiscUtil.identityToString(this));" +
        "  MonitorUtil.enter(monitorId);" +
        "  try {" +

        "    for (Iterator i = application.getEjbBundleDescriptors().iterator(); i.hasNext();) {" +
        "      EjbBundleDescriptor desc = (EjbBundleDescriptor) i.next();" +
        "      application.jrRefreshDescriptor(desc);" +
        "    }" +
        "    application.jrRefreshEjb(this);" +

        // take a separate monitorId while checking the containers
        "    MonitorUtil.enter(monitorIdForJrRun);" +
        "    try {" +
        "      for (Iterator i = new ArrayList(__containers).iterator(); i.hasNext(); ) {" +
        "        BaseContainer container = (BaseContainer) i.next();" +
        "        container.jrCheckAndReload();" +
        "      }" +
        "    } finally {" +
        "      MonitorUtil.exit(monitorIdForJrRun);" +
        "    }" +

        "    application.jrRun();" +
        "  } finally {" +
        "    MonitorUtil.exit(monitorId);" +
        "  }" +
        "}"
    , ctClass));

    // First collects the EJB class names that already have a container, then creates containers
    // only for descriptors outside that set. A descriptor with unique id 0 gets the application's
    // id ORed with the next number above the highest low 16 bits of the nonzero ids. For example,
    // with existing low parts 3 and 7, the next such descriptor gets application id | 8. A
    // container is created only when the registry reports the id as unique. A failing creation is
    // logged and skipped, while any other failure ends only the creation phase.
    m = CtNewMethod.make(
      "public void run() {"
        + "  Logger log = LoggerFactory.getLogger(\"GlassFish-AbstractLoader\");"
        + "  String monitorId = \"gfejb-\" + System.identityHashCode(this);"
        + "  if (MonitorUtil.isActive(monitorId)) {"
        + "    log.info(\"Skipping recursive reinit: \" + MiscUtil.identityToString(this));"
        + "    return;"
        + "  }"
        + "  log.info(\"Reinitializing EJB deployments: \" + MiscUtil.identityToString(this));"
        + "  MonitorUtil.enter(monitorId);"
        + "  try {"
        + "    Vector ejbs = application.getEjbDescriptors();"
        + "    ClassLoader savedContextClassLoader = Utility.setContextClassLoader(ejbClassLoader);"
        + "    try {"
        + "      Set classNames = new HashSet();"
        + "      for (Iterator i = __containers.iterator(); i.hasNext();) {"
        + "        classNames.add(((Container) i.next()).getEjbDescriptor().getEjbClassName());"
        + "      }"
        + "      log.debug(\"oleg - classes = {}\", classNames);"
        + "      ContainerFactory cf = Switch.getSwitch().getContainerFactory();"
        + "      int maxId = 0;"
        + "      for (Iterator i = ejbs.iterator(); i.hasNext();) {"
        + "        EjbDescriptor desc = (EjbDescriptor) i.next();"
        + "        long uid = desc.getUniqueId();"
        + "        if (uid != 0) {"
        + "          uid &= 0xFFFF;"
        + "          if (maxId < uid) maxId = uid;"
        + "        }"
        + "      }"
        + "     for (Iterator i = ejbs.iterator(); i.hasNext();) {"
        + "       EjbDescriptor desc = (EjbDescriptor) i.next();"
        + "       log.debug(\"oleg - desc.getEjbClassName() {}\", desc.getEjbClassName());"
        + "       if (!classNames.contains(desc.getEjbClassName())) {"
        + "         long uid = desc.getUniqueId();"
        + "         if (uid == 0) {"
        + "           desc.setUniqueId(application.getUniqueId() | (++maxId));"
        + "         }"
        + "         if (registry.isUnique(desc.getUniqueId())) {"
        + "           try {"
        + "             log.info(\"Adding EJB container for: {}\", desc.getEjbClassName());"
        + (isGf2 ? "             EJBSecurityManager sm = EJBSecurityManager.createManager(desc, true);" : "             EJBSecurityManager sm = EJBSecurityManager.getInstance(desc);")
        + "             notifyEjbEvent(EjbContainerEvent.BEFORE_EJB_CONTAINER_LOAD, desc);"
        + "             Container c = cf.createContainer(desc, ejbClassLoader, sm, dynamicConfigContext);"
        + "             notifyEjbEvent(EjbContainerEvent.AFTER_EJB_CONTAINER_LOAD, desc);"
        + "             registry.addDescriptor2Container(desc, c);"
        + "            __containers.add(c);"
        + "             c.doAfterApplicationDeploy();"
        + "           } catch (Exception e) {"
        + "             log.error(null, e);"
        + "           }"
        + "         }"
        + "       }"
        + "     }"
        + "   } catch (Throwable t) {"
        + "     log.error(\"EJB Container re-initialization error\", t);"
        + "   } finally {"
        + "     Utility.setContextClassLoader(savedContextClassLoader);"
        + "   }"
        + "   log.info(\"Reinitializing security policy...\");"
        + "   for (Iterator i = application.getEjbBundleDescriptors().iterator(); i.hasNext();) {"
        + "     EjbBundleDescriptor desc = (EjbBundleDescriptor) i.next();"
        + "     String polName = EJBSecurityManager.getContextID(desc);"
        + "     log.info(\"Policy name: {}\", polName);"
        + "     PolicyConfigurationFactory pcf = PolicyConfigurationFactory.getPolicyConfigurationFactory();"
        + "     pcf.getPolicyConfiguration(polName, false);"
        + "    for (Iterator i = __containers.iterator(); i.hasNext();) {"
        + "      BaseContainer container = (BaseContainer) i.next();"
        + "      if (container.getEjbDescriptor().getEjbBundleDescriptor() == desc) {"
        + "        ((EJBSecurityManager) container.getSecurityManager()).jrReinitialize();"
        + "      }"
        + "    }"
        + "    SecurityUtil.generatePolicyFile(polName);"
        + "  }"
        + "   for (Iterator i = __containers.iterator(); i.hasNext(); ) {"
        + "     BaseContainer container = (BaseContainer) i.next();"
        + "     container.jrReinitializeContainer();"
        + "   }"
        + "  } finally {"
        + "    MonitorUtil.exit(monitorId);"
        + "  }"
        + "  log.info(\"Reinitializing EJB deployments done: \" + MiscUtil.identityToString(this));"
        + "}", ctClass);

    // During creation the context class loader is switched to ejbClassLoader and restored in a
    // finally block. Then, for each EJB bundle, the policy configuration is fetched by context id,
    // the security managers of that bundle's containers get jrReinitialize, and the policy file is
    // regenerated. Finally every container gets jrReinitializeContainer.
    ctClass.addMethod(m);

  }

    static Class runnableClass;

    /**
     * Loads a class with Class.forName. A ClassNotFoundException becomes a NoClassDefFoundError
     * carrying it as cause, and rethrow passes any throwable on without wrapping.
     */
    static Class loadClassForName(String className) throws NoClassDefFoundError {
        try {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
            }
        } catch (Throwable t) { throw rethrow(t); }
    }

    /**
     * Throws the given throwable unchanged. The cast to T lets checked exceptions leave
     * undeclared, and the RuntimeException return type only allows callers to write throw
     * rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
      throw (T)throwable;
    }
}
