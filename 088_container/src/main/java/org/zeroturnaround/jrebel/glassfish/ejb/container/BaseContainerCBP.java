/*
 * Rewrites the EJB base container class with Javassist at load time so a running container notices
 * changes to its bean and interface classes and rebuilds its per-method invocation data. Inside
 * each constructor, the call to initializeInvocationInfo is wrapped to collect the container's
 * interfaces and bean class, keep the reloadable ones in a weak set, and register the container
 * for their class events. Writes to the proxy invocation map are turned into a proxy whose handler
 * can be retargeted, so later rebuilds swap the map behind one stable object. A class event sets a
 * dirty flag and, once an application object has been set, reloads the watched classes and calls
 * the application's jrReinitialize; the next bean invocation then runs the reinject step.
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
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BaseContainerCBP extends JavassistClassBytecodeProcessor {

  /**
   * Adds an empty public jrReinitialize method to the deployment bundle descriptor class held in
   * the same class pool.
   */
  private void prepareDependencies(ClassPool cp, ClassLoader cl) throws Exception {
    CtClass ebdClass = cp.get("com.sun.enterprise.deployment.EjbBundleDescriptor");
    ebdClass.addMethod(CtNewMethod.make("public void jrReinitialize() {}", ebdClass));
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source strings below use short names such as Logger, ProxyFactory,
    // MethodMap and ReloaderUtil, because the Javassist compiler resolves unqualified names
    // against the pool's imported packages.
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

    prepareDependencies(cp, cl);

    // The prefixed logger carries diagnostic output guarded by isEnabled or isTraceEnabled; the
    // second logger is used for echo and errorEcho messages.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"GlassFish-BaseContainer\");", ctClass));
    ctClass.addField(CtField.make("private static final Logger jrEchoLogger = LoggerFactory.getInstance().productPrefix(\"GlassFish\");", ctClass));
    // Makes the container implement the class event listener interface, so it can pass itself to
    // addClassReloadListener; the priority and onClassEvent methods added below provide its
    // methods. The interface class is looked up once through classForName and then reused from the
    // static cache.
    ctClass.addInterface(cp.get((classEventListenerClass == null ? classEventListenerClass = classForName("org.zeroturnaround.javarebel.ClassEventListener") : classEventListenerClass).getName()));
    // The proxy factory is static and shared by all containers; the handler, watched class set,
    // snapshot of original methods, saved bean class and owning application are per container.
    ctClass.addField(CtField.make("private static ProxyFactory __proxyFactory;", ctClass));
    ctClass.addField(CtField.make("private RedirectMethodHandler __methodHandler;", ctClass));
    ctClass.addField(CtField.make("private Set __interfaces;", ctClass));
    ctClass.addField(CtField.make("private Set __originalMethods;", ctClass));
    ctClass.addField(CtField.make("private Class __origEjbClass;", ctClass));
    ctClass.addField(CtField.make("private transient Object __application;", ctClass));
    // Appended to the static initializer so the factory exists before any constructor runs, and
    // proxies it builds subclass MethodMap. A failure is only echoed and leaves the factory null;
    // the later create call then throws, is caught, and the plain map write proceeds.
    ctClass.getClassInitializer().insertAfter("{" +
      "try { " +
      "__proxyFactory = new ProxyFactory(); " +
      "__proxyFactory.setSuperclass(MethodMap.class); " +
      "} catch (Throwable t) { " +
      "jrEchoLogger.errorEcho(t); " +
      "}" +
      "}");


    // Each declared constructor is edited at its call sites rather than in its body, and two calls
    // are wrapped.
    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      cs[i].instrument(new ExprEditor() {
        public void edit(MethodCall m)
          throws CannotCompileException {
          // Copies ejbClass into __origEjbClass just before loadGeneratedSerializableClass runs,
          // so the class held at that moment is also watched even if ejbClass is reassigned later.
          if ("loadGeneratedSerializableClass".equals(m.getMethodName())) {
            m.replace("{" +
              " __origEjbClass = this.ejbClass; " +
              " $_ = $proceed($$);" +
              "}");
          } else if ("initializeInvocationInfo".equals(m.getMethodName())) {
            // Before the original call, it collects the remote, home, local and business
            // interfaces plus the bean classes, with nulls included, and narrows them to
            // reloadable class hierarchies. If any remain, they are stored weakly and the
            // container registers for their reload events. An error is only echoed and the
            // original call still proceeds, so the container starts without reloading. In that
            // case __interfaces stays null, and the proxy and authorize hooks do nothing.
            m.replace("{" +
              "try { " +
                "Collection ifaces = new ArrayList(); " +
                "ifaces.add(remoteIntf); " +
                "ifaces.add(homeIntf); " +
                "ifaces.add(localIntf); " +
                "ifaces.add(localHomeIntf); " +
                "if (remoteBusinessIntfInfo != null) { " +
                  "for (Iterator it = remoteBusinessIntfInfo.values().iterator(); it.hasNext();) ifaces.add(((RemoteBusinessIntfInfo) it.next()).remoteBusinessIntf); " +
                "} " +
                "ifaces.add(remoteBusinessHomeIntf); " +
                "ifaces.addAll(localBusinessIntfs); " +
                "ifaces.add(localBusinessHomeIntf); " +
                "ifaces.add(ejbClass); " +
                "if (__origEjbClass != null) { " +
                " ifaces.add(__origEjbClass);" +
                "} " +
                "ifaces = ReloaderUtil.getReloadableClassHierarchies(ifaces); " +
                "if (jrLogger.isEnabled()) jrLogger.log(MiscUtil.identityToString(this)+\" found \"+ifaces); " +
                "if (!ifaces.isEmpty()) { " +
                  "__interfaces = WeakUtil.createWeakHashSet(ifaces); " +
                  "jrEchoLogger.echo(\"Watching '\" + ejbClass.getName() + \"' for changes\"); " +
                  "Class[] ifaceArray = (Class[]) ifaces.toArray(new Class[ifaces.size()]); " +
                  "ReloaderFactory.getInstance().addClassReloadListener(ifaceArray, this); " +
                "} else if (jrLogger.isEnabled()) " +
                  "jrLogger.log(\"Skipping '\" + ejbClass.getName() + \"' - \"+" +
                  "\"no reloadable interfaces \"+ClassReflectionUtil.getClassHierarchies(ifaces)" +
                  "); " +
              "} catch (Throwable t) { " +
              "jrEchoLogger.errorEcho(t); " +
              "} " +
              "$proceed($$);" +
              "}");
          }
        }
      });
    }

    // Proxy-base InvocationInfo map field
    ctClass.getDeclaredMethod("initializeInvocationInfo").instrument(new ExprEditor() {
      // On the first write, while the field is still null, it wraps the new map in a MethodMap
      // proxy whose RedirectMethodHandler targets that map. It then stores the proxy and snapshots
      // the invocationInfoMap keys as the original methods. Later writes, such as from
      // jrReinitializeContainer, only retarget the handler. With no watched interfaces or on any
      // error, the write proceeds unchanged.
      public void edit(FieldAccess f) throws CannotCompileException {
        if ("proxyInvocationInfoMap".equals(f.getFieldName()) && f.isWriter()) {
          f.replace("{" +
              "boolean done = false; " +
              "if (__interfaces != null) { " +
              "try { " +
              // create proxy
              "if (proxyInvocationInfoMap == null) { " +
              "__methodHandler = new RedirectMethodHandler($1); " +
              "MethodMap proxy = (MethodMap) __proxyFactory.create(new Class[] { Map.class }, new Object[] { Collections.EMPTY_MAP }, __methodHandler); " +
              "if (jrLogger.isTraceEnabled()) jrLogger.trace(\"Created proxy \" + MiscUtil.identityToString(proxy) + \" with target \" + MiscUtil.identityToString($1)); " +
              "$proceed(proxy); " +
              "__originalMethods = WeakUtil.createWeakHashSet(invocationInfoMap.keySet()); " +
              // redirect old target
              "} else { " +
              "__methodHandler.setTarget($1); " +
              "if (jrLogger.isTraceEnabled()) jrLogger.trace(\"Changed proxy \" + MiscUtil.identityToString(proxyInvocationInfoMap) + \" target \" + MiscUtil.identityToString($1)); " +
              "} " +
              "done = true; " +
              "} catch (Throwable t) { " +
              "jrEchoLogger.errorEcho(t); " +
              "} " +
              "} " +
              "if (!done) $proceed($1); " +
              "}");
        }
      }
    });

    // skip check of new methods
    ctClass.getDeclaredMethod("authorize")
        .insertBefore("{" +
        "if (__interfaces != null && __originalMethods != null" +
        " && !__originalMethods.contains($1.method)) {" +
        "if (jrLogger.isTraceEnabled()) jrLogger.trace(\"Skipping authorization for new method [\"+$1.method+\"]\"); " +
        "return true" +
        ";}}");

    // Checks whether this class declares setInterceptorChain. The result is fixed at
    // instrumentation time and decides whether jrReinitializeContainer includes calls to it,
    // because source that calls a missing method would not compile.
    boolean setInterceptorChainExists = false;
    try {
      ctClass.getDeclaredMethod("setInterceptorChain");
      setInterceptorChainExists = true;
    } catch (NotFoundException e) {
      // ignore
    }

    // Must come before onClassEvent and jrReinitializeContainer are compiled, since both read the
    // __dirty field that this step adds.
    processInjection(cp, ctClass);

    // Called by the application after it creates the container; until this is set, onClassEvent
    // only marks the container dirty.
    ctClass.addMethod(CtNewMethod.make("public void jrSetApplication(Object application) {" +
      "  jrLogger.log(\"Setting Loader for container: \" + MiscUtil.identityToString(this));" +
      "  __application = application;" +
      "}", ctClass));

    // Asks the reloader to check and reload the classes in this container's watched set; the
    // application calls this on each of its containers.
    ctClass.addMethod(CtNewMethod.make("public void jrCheckAndReload() {" +
      "  ReloaderUtil.checkAndReload(__interfaces);" +
      "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public int priority() { return 0; }", ctClass));

    // Marks the container dirty. If the application is known, it reloads the watched classes under
    // a per-container monitor id, so a nested event raised by that reload returns early. It then
    // calls the application's jrReinitialize by reflection, because __application is typed Object.
    // The monitor is released before that reflective call.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" +
      "  __dirty = true;" +
      "  if (__application != null) {" +
      "    String monitorId = \"gfejb-bc-\" + System.identityHashCode(this);" +
      "    if (MonitorUtil.isActive(monitorId)) return;" +
      "    MonitorUtil.enter(monitorId);" +
      "    try {" +
      "      jrCheckAndReload();" +
      "    } finally {" +
      "      MonitorUtil.exit(monitorId);" +
      "    }" +
      "    Method m = __application.getClass().getMethod(\"jrReinitialize\", new Class[0]);" +
      "    m.setAccessible(true);" +
      "    m.invoke(__application, new Object[0]);" +
      "  }" +
      "}", ctClass));

    // Runs only while dirty. It calls initializeInvocationInfo again, and the field hook above
    // turns that call's map write into a handler retarget. It then calls setupEnvironment and,
    // when supported, resets interceptor chains for every entry of both invocation maps. It leaves
    // __dirty set, so jrReinitialize still reinjects on the next call.
    ctClass.addMethod(CtNewMethod.make(new StringBuffer()
      .append("public void jrReinitializeContainer() {")
      .append("  if (__dirty) {")
      .append("    jrLogger.log(\"Reinitializing container '\" + ejbClass.getName() + \"' \" + MiscUtil.identityToString(this));")
      .append("    initializeInvocationInfo();")
      .append("    setupEnvironment();")
      .append(setInterceptorChainExists ? new StringBuffer()
        .append("for (Iterator it = invocationInfoMap.values().iterator(); it.hasNext();) setInterceptorChain((InvocationInfo) it.next());")
        .append("for (Iterator it = webServiceInvocationInfoMap.values().iterator(); it.hasNext();) setInterceptorChain((InvocationInfo) it.next());")
        .toString() : "")
      .append("  }")
      .append("}")
      .toString(), ctClass));
  }

  /**
   * Adds the dirty flag and a reinject step that runs lazily on the next entry into the bean.
   */
  private void processInjection(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Volatile, so a value set by onClassEvent on one thread is seen by invocations on other
    // threads.
    ctClass.addField(CtField.make("private volatile boolean __dirty;", ctClass));

    // An empty hook that jrReinitialize calls.
    ctClass.addMethod(CtNewMethod.make("public void jrReinject() {}", ctClass));
    // Clears the flag before reinjecting, so a failure, which is only logged, is not retried on
    // every later call.
    ctClass.addMethod(CtNewMethod.make(new StringBuffer()
      .append("public void jrReinitialize() {")
      .append(" if (__dirty) {")
      .append("   jrLogger.log(\"Reinjecting dependencies: '\" + ejbClass.getName() + \"' \" + MiscUtil.identityToString(this));")
      .append("   __dirty = false;")
      .append("   try { jrReinject(); } catch (Exception e) { jrLogger.error(e); }")
      .append(" }")
      .append("}")
      .toString(), ctClass));

    // Each bean entry point checks the flag first, so reinjection runs once per dirty period,
    // before the business call.
    ctClass.getDeclaredMethod("invokeBeanMethod").insertBefore("{jrReinitialize();}");
    ctClass.getDeclaredMethod("invokeTargetBeanMethod").insertBefore("{jrReinitialize();}");
    ctClass.getDeclaredMethod("intercept").insertBefore("{jrReinitialize();}");
    // Entering the container asks the reloader to check the bean class; a reload there can fire
    // onClassEvent and set the flag before the invocation hooks read it.
    ctClass.getDeclaredMethod("onEnteringContainer").insertBefore("{ReloaderFactory.getInstance().checkAndReload(ejbClass);}");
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
   * Cache for the listener interface class, filled on the first process call.
   */
  static Class classEventListenerClass;

}
