/*
 * Rewrites the GlassFish class handed to process (the one declaring loadContainers, containers and
 * ejbBundle) so an EJB module that is already deployed can be refreshed in place. process imports
 * the packages the generated source needs, then calls prepareDependencies, which gives the pool's
 * copies of four GlassFish classes empty jr* methods so the Javassist compiler can resolve calls
 * to them. loadContainers is changed to give each new container a reference to the application.
 * jrReinitialize and run are then added. jrReinitialize refreshes descriptors through the
 * Application and passes the instance itself, now a Runnable, to jrRefreshEjb; it then lets each
 * container check for a reload and finishes with Application.jrRun.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Stateless apart from the ClassPool it is given, so one instance can process any number of
 * classes.
 */
public class EjbApplicationCBP extends JavassistClassBytecodeProcessor {

  /**
   * Declares signatures only: each added method has an empty body in the pool's CtClass and exists
   * so the source strings compiled in process have something to resolve against. The pool's
   * classes are changed in place, so this must run before any of those strings is compiled.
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

    // Needed before the next addMethod, whose source uses the simple name BundleDescriptor.
    cp.importPackage("com.sun.enterprise.deployment");

    CtClass appClass = cp.get("com.sun.enterprise.deployment.Application");
    appClass.addMethod(CtNewMethod.make("public void jrRefreshDescriptor(BundleDescriptor desc) {}", appClass));
    appClass.addMethod(CtNewMethod.make("public void jrRefreshEjb(Runnable task) {}", appClass));
    appClass.addMethod(CtNewMethod.make("public void jrRun() {}", appClass));
  }

  @Override()
  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Every simple type name in the generated source below (Logger, MonitorUtil,
    // PolicyConfigurationFactory, BaseContainer and others) resolves only through these package
    // imports, so they must come before any of the compiles below.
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

    // Must run before loadContainers is instrumented, because the replacement code calls
    // BaseContainer.jrSetApplication.
    prepareDependencies(cp, cl);

    // Inside loadContainers, each call to createContainer is rewritten. $proceed($$) makes the
    // original call with its original arguments, and its result stays the expression's value
    // through $_. The new container is then passed this application through jrSetApplication.
    ctClass.getDeclaredMethod("loadContainers").instrument(new ExprEditor() {
      @Override()
      public void edit(MethodCall m) throws CannotCompileException {
        if ("createContainer".equals(m.getMethodName())) {
          m.replace("{" +
                      "  $_ = $proceed($$);" +
                      "  ((BaseContainer)$_).jrSetApplication(this);" +
                      "}");
        }
      }
    });

    // run() is added below. Implementing Runnable lets jrReinitialize pass this to
    // Application.jrRefreshEjb(Runnable).
    ctClass.addInterface(cp.get(Runnable.class.getName()));
    // A monitor id built from System.identityHashCode guards each instance. A call that re-enters
    // jrReinitialize on the same instance while it is active logs and returns instead of
    // recursing, and the finally block always releases the guard, even when a step throws.
    // containers is copied before jrCheckAndReload is called on each entry, so the loop is not
    // disturbed if the list changes during a reload, for example when run adds containers. The
    // "refr" id differs from run's id, so run can still execute inside a refresh.
    ctClass.addMethod(CtNewMethod.make("public void jrReinitialize() {" +
                                         "  Logger log = LoggerFactory.getInstance().productPrefix(\"GlassFish-EjbApplication\");" +
                                         "  String monitorId = \"gfejb-refr-\" + System.identityHashCode(this);" +
                                         "  if (MonitorUtil.isActive(monitorId)) {" +
                                         "    log.log(\"Skipping recursive refresh: \" + MiscUtil.identityToString(this));" +
                                         "    return;" +
                                         "  }" +
                                         "  log.log(\"Refreshing application: \" + getEjbBundleDescriptor().getName());" +
                                         "  MonitorUtil.enter(monitorId);" +
                                         "  try {" +
                                         "    ejbBundle.getApplication().jrRefreshDescriptor(ejbBundle);" +
                                         "    ejbBundle.getApplication().jrRefreshEjb(this);" +
                                         "    for (Iterator i = new ArrayList(containers).iterator(); i.hasNext(); ) {" +
                                         "      BaseContainer container = (BaseContainer) i.next();" +
                                         "      container.jrCheckAndReload();" +
                                         "    }" +
                                         "    ejbBundle.getApplication().jrRun();" +
                                         "  }" +
                                         "  finally {" +
                                         "    MonitorUtil.exit(monitorId);" +
                                         "  }" +
                                         "}",
      ctClass));
    // Uses the same re-entry guard as jrReinitialize, under its own id, and sets the module's
    // class loader as the context loader, restoring it in finally; any Throwable is rethrown
    // wrapped in a RuntimeException. Each descriptor whose EJB class has no container yet gets
    // one. If its unique id is zero, the new id is the application id OR'd with one more than the
    // largest low 16 bits among nonzero ids: low words 3 and 7 with application id 0x50000 give
    // 0x50008. The JACC configuration is then opened with remove false, the security managers are
    // reinitialized and the policy file is regenerated before each container's
    // jrReinitializeContainer runs.
    ctClass.addMethod(CtNewMethod.make("public void run() {" +
                                         "  Logger log = LoggerFactory.getInstance().productPrefix(\"GlassFish-EjbApplication\");" +
                                         "  String monitorId = \"gfejb-\" + System.identityHashCode(this);" +
                                         "  if (MonitorUtil.isActive(monitorId)) {" +
                                         "    log.log(\"Skipping recursive reinit: \" + MiscUtil.identityToString(this));" +
                                         "    return;" +
                                         "  }" +
                                         "  log.log(\"Reinitializing application: \" + getEjbBundleDescriptor().getName());" +
                                         "  MonitorUtil.enter(monitorId);" +
                                         "  try {" +
                                         "    ClassLoader savedContextClassLoader = Utility.setContextClassLoader(ejbAppClassLoader);" +
                                         "    try {" +
                                         "      ejbs = ejbBundle.getEjbs();" +
                                         "      Set classNames = new HashSet();" +
                                         "      for (Iterator i = containers.iterator(); i.hasNext();) {" +
                                         "        classNames.add(((Container) i.next()).getEjbDescriptor().getEjbClassName());" +
                                         "      }" +
                                         "      int maxId = 0;" +
                                         "      for (Iterator i = ejbBundle.getApplication().getEjbDescriptors().iterator(); i.hasNext();) {" +
                                         "        EjbDescriptor desc = (EjbDescriptor) i.next();" +
                                         "        long uid = desc.getUniqueId();" +
                                         "        if (uid != 0) {" +
                                         "          uid &= 0xFFFF;" + // app id is a high word
                                         "          if (maxId < uid) maxId = uid;" +
                                         "        }" +
                                         "      }" +
                                         "      Application application = ejbBundle.getApplication();" +
                                         "      for (Iterator i = ejbs.iterator(); i.hasNext();) {" +
                                         "        EjbDescriptor desc = (EjbDescriptor) i.next();" +
                                         "        if (!classNames.contains(desc.getEjbClassName())) {" +
                                         "          long uid = desc.getUniqueId();" +
                                         "          if (uid == 0) {" +
                                         "            desc.setUniqueId(application.getUniqueId() | (++maxId));" +
                                         "          }" +
                                         "          log.log(\"Adding container for class: \" + desc.getEjbClassName());" +
                                         "          EJBSecurityManager ejbSM = ejbSMF.createManager(desc, true);" +
                                         "          Container container = ejbContainerFactory.createContainer(desc, ejbAppClassLoader, ejbSM, dc);" +
                                         "          containers.add(container);" +
                                         "          container.startApplication(true);" +
                                         "          if (container instanceof AbstractSingletonContainer) {" +
                                         "            singletonLCM.addSingletonContainer(this, (AbstractSingletonContainer) container);" +
                                         "            java.lang.reflect.Field f = singletonLCM.getClass().getDeclaredField(\"adj\");" +
                                         "            f.setAccessible(true);" +
                                         "            f.set(singletonLCM, null);" + // special magic to "plug in" a new singleton class
                                         "          }" +
                                         "        }" +
                                         "      }" +

                                         // Recreate security policy
                                         "      String polName = SecurityUtil.getContextID(ejbBundle);" +
                                         "      log.log(\"Regenerating security policy: \" + polName);" +
                                         "      PolicyConfigurationFactory pcf = PolicyConfigurationFactory.getPolicyConfigurationFactory();" +
                                         "      pcf.getPolicyConfiguration(polName, false);" +
                                         "      for (Iterator i = containers.iterator(); i.hasNext();) {" +
                                         "        ((EJBSecurityManager) ((BaseContainer) i.next()).getSecurityManager()).jrReinitialize();" +
                                         "      }" +
                                         "      SecurityUtil.generatePolicyFile(polName);" +

                                         "      for (Iterator i = containers.iterator(); i.hasNext(); ) {" +
                                         "        BaseContainer container = (BaseContainer) i.next();" +
                                         "        container.jrReinitializeContainer();" +
                                         "      }" +
                                         "    }" +
                                         "    catch (Throwable t) {" +
                                         "      throw new RuntimeException(\"EJB Container re-initialization error\", t);" +
                                         "    }" +
                                         "    finally {" +
                                         "      Utility.setContextClassLoader(savedContextClassLoader);" +
                                         "    }" +
                                         "  }" +
                                         "  finally {" +
                                         "    MonitorUtil.exit(monitorId);" +
                                         "  }" +
                                         "}",
      ctClass));
  }

}
