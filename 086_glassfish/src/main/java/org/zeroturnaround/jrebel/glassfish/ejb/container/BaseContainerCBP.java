/*
 * Rewrites the EJB base container class with Javassist so that each container watches its bean and
 * interface classes for reloads and can rebuild its invocation data afterwards. During
 * construction the injected code records the bean class, collects the reloadable classes into
 * __interfaces and registers the container as a class event listener. It also turns the
 * proxyInvocationInfoMap value into a proxy whose target is swapped on later rebuilds. A class
 * event sets __dirty and reflectively calls jrReinitialize on the object stored by
 * jrSetApplication. Bean invocation entry points call the container's own jrReinitialize first,
 * and onEnteringContainer asks the reloader to check the bean classes.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BaseContainerCBP extends JavassistClassBytecodeProcessor {

  /**
   * Adds an empty public no-argument jrReinitialize to the bundle descriptor class held in the
   * pool, which changes that pooled CtClass before any code is compiled here.
   */
  private void prepareDependencies(ClassPool cp, ClassLoader cl) throws Exception {
    CtClass ebdClass = cp.get("com.sun.enterprise.deployment.EjbBundleDescriptor");
    ebdClass.addMethod(CtNewMethod.make("public void jrReinitialize() {}", ebdClass));
  }

  /**
   * The package imports must come first, because the source strings compiled below use short names
   * such as Logger, ProxyFactory, ReloaderUtil and RedirectMethodHandler that only resolve through
   * them.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Import internal classes
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("com.sun.ejb");
    cp.importPackage("com.sun.ejb.containers");
    cp.importPackage("com.sun.ejb.containers.util");
    cp.importPackage("com.sun.enterprise.util");
    cp.importPackage("org.zeroturnaround.bundled.javassist.util.proxy");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Runs before any injected code is compiled, so the pooled classes already carry their added
    // methods when the source strings are compiled.
    prepareDependencies(cp, cl);

    // jrLogger carries detailed info and trace output. jrEchoLogger is used for the infoEcho and
    // errorEcho messages.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"GlassFish-BaseContainer\");", ctClass));
    ctClass.addField(CtField.make("private static final Logger jrEchoLogger = LoggerFactory.getLogger(\"GlassFish\");", ctClass));
    // Declaring ClassEventListener lets WeakUtil.weakCEL(this) take the container. The priority
    // and onClassEvent methods added further down supply that interface's methods.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // There is one static factory for the whole class, set up once in the class initializer. Every
    // container uses it to build its MethodMap proxy.
    ctClass.addField(CtField.make("private static ProxyFactory __proxyFactory;", ctClass));
    // Holds the current target map for this container's proxy. Later rebuilds only call setTarget
    // on it.
    ctClass.addField(CtField.make("private RedirectMethodHandler __methodHandler;", ctClass));
    // Holds the reloadable classes found at construction. It stays null when none are found, and
    // then the proxy path in initializeInvocationInfo is skipped entirely.
    ctClass.addField(CtField.make("private Set __interfaces;", ctClass));
    // Holds a weak snapshot of the invocationInfoMap keys, taken when the proxy is first
    // installed.
    ctClass.addField(CtField.make("private Set __originalMethods;", ctClass));
    // Holds the value ejbClass had just before loadGeneratedSerializableClass ran. It stays null
    // in constructors that never make that call.
    ctClass.addField(CtField.make("private Class __origEjbClass;", ctClass));
    // Holds the application object passed to jrSetApplication. It is transient, so it is left out
    // of Java serialization.
    ctClass.addField(CtField.make("private transient Object __application;", ctClass));

    // Any failure while creating the factory is logged instead of thrown, so class initialization
    // still completes.
    ctClass.getClassInitializer().insertAfter(
      "{" +
        "try {" +
          "__proxyFactory = new ProxyFactory();" +
          "__proxyFactory.setSuperclass(MethodMap.class);" +
        "} catch (Throwable t) {" +
          "jrEchoLogger.errorEcho(null, t);" +
        "}" +
      "}");

    // Registers the container as a listener for changes in its reloadable classes
    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    // Each declared constructor is rewritten, because the calls being hooked may appear in any of
    // them.
    for (int i = 0; i < cs.length; i++) {
      cs[i].instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Keep track of original Bean Implementation class
          if ("loadGeneratedSerializableClass".equals(m.getMethodName())) {
            // Captures ejbClass before the call, then proceeds with the same arguments and returns
            // the call's own result.
            m.replace("{" +
                " __origEjbClass = this.ejbClass; " +
                " $_ = $proceed($$);" +
              "}");
          }
          else if ("initializeInvocationInfo".equals(m.getMethodName())) {
            // Runs before the constructor's initializeInvocationInfo call. It gathers every
            // interface plus the bean class and filters them through
            // ReloaderUtil.getReloadableClassHierarchies. Only a non-empty result is stored and
            // registered with the reloader, so registration happens once per construction and
            // never on later rebuilds. Any failure is logged, and the original call always
            // proceeds afterwards.
            m.replace("{" +
                "try {" +
                  "Collection ifaces = new ArrayList();" +
                  "ifaces.add(remoteIntf);" +
                  "ifaces.add(homeIntf);" +
                  "ifaces.add(localIntf);" +
                  "ifaces.add(localHomeIntf);" +
                  "if (remoteBusinessIntfInfo != null) {" +
                    "for (Iterator it = remoteBusinessIntfInfo.values().iterator(); it.hasNext();)" +
                      "ifaces.add(((RemoteBusinessIntfInfo) it.next()).remoteBusinessIntf);" +
                  "}" +
                  "ifaces.add(remoteBusinessHomeIntf);" +
                  "ifaces.addAll(localBusinessIntfs);" +
                  "ifaces.add(localBusinessHomeIntf);" +
                  "ifaces.add(ejbClass);" +
                  "if (__origEjbClass != null) {" +
                    " ifaces.add(__origEjbClass);" +
                  "}" +
                  "ifaces = ReloaderUtil.getReloadableClassHierarchies(ifaces);" +
                  "if (jrLogger.isInfoEnabled())" +
                    "jrLogger.info(MiscUtil.identityToString(this) + \" found \" + ifaces);" +
                  "if (!ifaces.isEmpty()) {" +
                    "__interfaces = new HashSet(ifaces);" +
                    "jrEchoLogger.infoEcho(\"Watching '\" + ejbClass.getName() + \"' for changes\");" +
                    "Class[] ifaceArray = (Class[]) ifaces.toArray(new Class[ifaces.size()]);" +
                    "ReloaderFactory.getInstance().addClassReloadListener(ifaceArray, WeakUtil.weakCEL(this));" +
                  "} else if (jrLogger.isInfoEnabled())" +
                    "jrLogger.info(\"Skipping '\" + ejbClass.getName() + \"' - \" +" +
                      "\"no reloadable interfaces \" + ClassReflectionUtil.getClassHierarchies(ifaces));" +
                "} catch (Throwable t) {" +
                  "jrEchoLogger.errorEcho(null, t);" +
                "}" +
                "$proceed($$);" +
              "}");
          }
        }
      });
    }


    // Rewrites each write to proxyInvocationInfoMap inside initializeInvocationInfo. On the first
    // write, when the field is still null, a MethodMap proxy is built on Collections.EMPTY_MAP
    // with a handler aimed at the new map, and the proxy is stored instead of the map. Later
    // writes only retarget the handler, so anyone holding the proxy sees the rebuilt map. If
    // __interfaces is null or any step throws, done stays false and the plain value is written.
    ctClass.getDeclaredMethod("initializeInvocationInfo").instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        if ("proxyInvocationInfoMap".equals(f.getFieldName()) && f.isWriter()) {
          f.replace("{" +
              "boolean done = false;" +
              "if (__interfaces != null) {" +
                "try {" +
                  "if (proxyInvocationInfoMap == null) {" +
                    "__methodHandler = new RedirectMethodHandler($1);" +
                    "MethodMap proxy = (MethodMap) __proxyFactory.create(" +
                      "new Class[] {Map.class}," +
                      "new Object[] {Collections.EMPTY_MAP}," +
                      "__methodHandler);" +
                    "if (jrLogger.isTraceEnabled())" +
                      "jrLogger.trace(\"Created proxy \" + MiscUtil.identityToString(proxy) + \" with target \" + MiscUtil.identityToString($1));" +
                    "$proceed(proxy);" +
                    "__originalMethods = WeakUtil.createWeakHashSet(invocationInfoMap.keySet());" +
                  "} else {" +
                    "__methodHandler.setTarget($1);" +
                    "if (jrLogger.isTraceEnabled())" +
                      "jrLogger.trace(\"Changed proxy \" + MiscUtil.identityToString(proxyInvocationInfoMap) + \" target \" + MiscUtil.identityToString($1));" +
                  "}" +
                  "done = true;" +
                "} catch (Throwable t) {" +
                  "jrEchoLogger.errorEcho(null, t);" +
                "}" +
              "}" +
              "if (!done)" +
                "$proceed($1);" +
            "}");
        }
      }
    });


    // Detects setInterceptorChain through NotFoundException when the code is instrumented. The
    // result decides whether the generated jrReinitializeContainer also reapplies interceptor
    // chains over invocationInfoMap and webServiceInvocationInfoMap after rerunning
    // initializeInvocationInfo and setupEnvironment, which happens only while __dirty is set.
    boolean setInterceptorChainExists = false;
    try {
      ctClass.getDeclaredMethod("setInterceptorChain");
      setInterceptorChainExists = true;
    } catch (NotFoundException ignored) {}

    // Process methods connected with Injection framework
    processInjection(cp, ctClass);

    // Called by the rewritten EjbApplication.loadContainers right after each container is created,
    // which links the container back to its application.
    ctClass.addMethod(CtNewMethod.make("" +
      "public void jrSetApplication(Object application) {" +
        "jrLogger.info(\"Setting Loader for container: \" + MiscUtil.identityToString(this));" +
        "__application = application;" +
      "}",
      ctClass));

    // Hands the recorded reloadable classes, which may be null, to ReloaderUtil.checkAndReload.
    // The rewritten EjbApplication.jrReinitialize calls this for every container.
    ctClass.addMethod(CtNewMethod.make("" +
      "public void jrCheckAndReload() {" +
        "ReloaderUtil.checkAndReload(__interfaces);" +
      "}",
      ctClass));

    // Returns a fixed listener priority of 0.
    ctClass.addMethod(CtNewMethod.make("public int priority() { return 0; }", ctClass));
    // Ignores the event type and class. It marks the container dirty, then reflectively invokes
    // jrReinitialize on the stored application, provided jrSetApplication has already been called.
    ctClass.addMethod(CtNewMethod.make("" +
      "public void onClassEvent(int eventType, Class klass) {" +
        "__dirty = true;" +
        "if (__application != null) {" +
          "Method m = __application.getClass().getMethod(\"jrReinitialize\", new Class[0]);" +
          "m.setAccessible(true);" +
          "m.invoke(__application, new Object[0]);" +
        "}" +
      "}",
      ctClass));

    /*
       Adds a method which reinitializes the container if needed
    */
    ctClass.addMethod(CtNewMethod.make(
      "public void jrReinitializeContainer() {" +
        "if (__dirty) {" +
          "jrLogger.info(\"Reinitializing container '\" + ejbClass.getName() + \"' \" + MiscUtil.identityToString(this));" +
          "initializeInvocationInfo();" +
          "setupEnvironment();" +
          (setInterceptorChainExists ?
            "for (Iterator it = invocationInfoMap.values().iterator(); it.hasNext();)" +
              "setInterceptorChain((InvocationInfo) it.next());" +
            "for (Iterator it = webServiceInvocationInfoMap.values().iterator(); it.hasNext();)" +
              "setInterceptorChain((InvocationInfo) it.next());"
            : "") +
        "}" +
      "}", ctClass));
  }

  /**
   * Must run before onClassEvent and jrReinitializeContainer are compiled, because it adds the
   * __dirty field they read.
   */
  private void processInjection(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {

    // Declared volatile because class events set it on one thread while invocation threads read
    // and clear it.
    ctClass.addField(CtField.make(
      "private volatile boolean __dirty = false;", ctClass));

    // An empty hook that jrReinitialize calls.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrReinject() {" +
      "}", ctClass));

    // Clears __dirty before calling jrReinject, so the work runs once per change and an exception
    // is only logged. If this runs before jrReinitializeContainer, the flag is already false and
    // the container rebuild is skipped.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrReinitialize() {" +
        "if (__dirty) {" +
          "jrLogger.info(\"Reinjecting dependencies: '\" + ejbClass.getName() + \"' \" + MiscUtil.identityToString(this));" +
          "__dirty = false;" +
          "try {" +
            "jrReinject();" +
          "} catch (Exception e) {" +
            "jrLogger.error(null, e);" +
          "}" +
        "}" +
      "}", ctClass));

    /*
     These are the smallest interception points where reinitialization can happen
     */
    ctClass.getDeclaredMethod("invokeBeanMethod").insertBefore("{jrReinitialize();}");
    // A missing method makes getDeclaredMethod throw NotFoundException, which aborts the whole
    // process call.
    ctClass.getDeclaredMethod("invokeTargetBeanMethod").insertBefore("{jrReinitialize();}");
    ctClass.getDeclaredMethod("intercept").insertBefore("{jrReinitialize();}");

    // Checks both the current bean class and the one recorded before
    // loadGeneratedSerializableClass, so a change in either is picked up on entry.
    ctClass.getDeclaredMethod("onEnteringContainer").insertBefore("" +
      "{" +
          "ReloaderFactory.getInstance().checkAndReload(ejbClass);" +
          "if(__origEjbClass != null) {" +
              "ReloaderFactory.getInstance().checkAndReload(__origEjbClass);" +
          "}" +
      "}");
  }

}
