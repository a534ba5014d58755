/*
 * Rewrites the server's EJB container base class at load time with Javassist so that, when one of
 * a bean's interfaces is reloaded, the container rebuilds its invocation tables without being
 * recreated. Constructors are patched to collect the bean's interfaces before
 * initializeInvocationInfo runs and, if any are reloadable, to register the container as a weakly
 * held class-reload listener. Inside initializeInvocationInfo the first write of
 * proxyInvocationInfoMap stores a MethodMap proxy instead, and later writes only retarget the
 * proxy's handler. The lazily loaded Class helpers supply the type names used in the injected
 * source.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import static org.zeroturnaround.jrebel.glassfish.GlassFishPlugin.LOG_PREFIX;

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
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BaseContainerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Injected source is compiled against these imports, so short names such as Set, Logger,
    // WeakReference and MiscUtil in the strings below resolve only because of them.
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    // The container becomes a class event listener; priority and onClassEvent, added at the end of
    // this method, implement that interface.
    ctClass.addInterface(cp.get(classEventListenerClass().getName()));

    // Static, so one proxy factory is shared by all instances of the rewritten class; it is
    // created once in the static initializer.
    String fieldMethodMapProxyFactory = "__proxyFactory";
    ctClass.addField(CtField.make("private static " + proxyFactoryClass().getName() + " " + fieldMethodMapProxyFactory + ";", ctClass));
    
    // Per-instance handler that forwards calls on the proxy map to the current real map; created
    // on the first map write and retargeted on later ones.
    String fieldMethodMapProxyHandler = "__methodHandler";
    ctClass.addField(CtField.make("private " + redirectMethodHandlerClass().getName() + " " + fieldMethodMapProxyHandler + ";", ctClass));

    // Weak set of the bean's reloadable interfaces; it stays null when none are found, which turns
    // off the proxy and authorize hooks and skips listener registration.
    String fieldInterfaces = "__interfaces";
    ctClass.addField(CtField.make("private Set " + fieldInterfaces + ";", ctClass));
    
    // Weak set of the methods present in invocationInfoMap at the first map write; authorize
    // returns true without checks for any method not in it.
    String fieldOriginalMethods = "__originalMethods";
    ctClass.addField(CtField.make("private Set " + fieldOriginalMethods + ";", ctClass));

    // Create and initialize proxy factory
    ctClass.getClassInitializer().insertAfter(
        "{" +
        "  try {" +
        "    " + fieldMethodMapProxyFactory + " = new " + proxyFactoryClass().getName() + "();" +
        "    " + fieldMethodMapProxyFactory + ".setSuperclass(com.sun.ejb.containers.util.MethodMap.class);" +
        "  }" +
        "  catch (Throwable t) {" +
        "    LoggerFactory.getInstance().errorEcho(t);" +
        "  }" +
        "}"
    );

    // Hook into initializeInvocationInfo()
    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    // Every constructor is instrumented, so any call to initializeInvocationInfo made from a
    // constructor is preceded by interface discovery.
    for (int i = 0; i < cs.length; i++) {
      cs[i].instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // The replacement gathers the interface fields, narrows them to reloadable class
          // hierarchies, and only then proceeds with the original call, so __interfaces is already
          // set when the field-write hook below runs. With an enterprise license the remote, home,
          // local and local-home interfaces are added too; otherwise only business interfaces are
          // watched. Any failure is logged and the original call still runs.
          if ("initializeInvocationInfo".equals(m.getMethodName())) {
            m.replace(
                "{" +
                "  Logger log = LoggerFactory.getInstance();" +
                "  try {" +
                "    Collection ifaces = new ArrayList();" +
                (LicensingFactory.getInstance().isEnterprise() ? "    ifaces.add(remoteIntf);" +
                  "    ifaces.add(homeIntf);" +
                  "    ifaces.add(localIntf);" +
                  "    ifaces.add(localHomeIntf);" : "") +
                "    if (remoteBusinessIntfInfo != null) {" +
                "      for (Iterator it = remoteBusinessIntfInfo.values().iterator(); it.hasNext(); )" +
                "        ifaces.add(((com.sun.ejb.containers.RemoteBusinessIntfInfo) it.next()).remoteBusinessIntf);" +
                "    }" +
                "    ifaces.add(remoteBusinessHomeIntf);" +
                "    ifaces.addAll(localBusinessIntfs);" +
                "    ifaces.add(localBusinessHomeIntf);" +
                "    ifaces = " + reloaderUtilClass().getName() + ".getReloadableClassHierarchies(ifaces);" +
                "    if (log.isEnabled())" +
                "      log.log(\"" + LOG_PREFIX + "\" + MiscUtil.identityToString(this) + \" found \" + ifaces);" +
                "    if (!ifaces.isEmpty()) {" +
                "      " + fieldInterfaces + " = " + weakUtilClass().getName() + ".createWeakHashSet(ifaces);" +
                "      log.echo(\"JRebel: Watching '\" + ejbClass.getName() + \"' for changes\");" +
                "      ReloaderFactory.getInstance().addClassReloadListener(new WeakReference(this));" +
                "    }" +
                "    else if (log.isEnabled())" +
                "      log.log(\"" + LOG_PREFIX + "Skipping '\" + ejbClass.getName() + \"' - \" +" +
                "        \"no reloadable interfaces \" + " + classReflectionUtilClass().getName() + ".getClassHierarchies(ifaces));" +
                "  }" +
                "  catch (Throwable t) {" +
                "    log.errorEcho(t);" +
                "  }" +
                "  $proceed($$);" +
                "}");
          }
        }
      });
    }
    
    // Wrap proxyInvocationInfoMap with a MethodMap proxy
    // whose target is replaced on each reinitialization
    ctClass.getDeclaredMethod("initializeInvocationInfo").instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        // Only writes to proxyInvocationInfoMap are replaced; in the replacement, $1 is the map
        // being assigned.
        if ("proxyInvocationInfoMap".equals(f.getFieldName()) && f.isWriter()) { // inside initializeInvocationInfo
          // On the first write the field is still null, so a handler targeting $1 is made, a
          // MethodMap proxy built by the factory with an empty map as constructor argument is
          // stored instead, and the keys invocationInfoMap holds at that point are recorded. On
          // each later write, as from onClassEvent, the proxy stays and only its handler target
          // moves to the new map. If __interfaces is null or anything throws, the plain assignment
          // runs.
          f.replace(
              "{" +
              "  Logger log = LoggerFactory.getInstance();" +
              "  boolean done = false;" +
              "  if (" + fieldInterfaces + " != null) {" +
              "    try {" +
              "      if (proxyInvocationInfoMap == null) {" +
              "        " + fieldMethodMapProxyHandler + " = new " + redirectMethodHandlerClass().getName() + "($1);" +
              "        com.sun.ejb.containers.util.MethodMap proxy = (com.sun.ejb.containers.util.MethodMap) " + fieldMethodMapProxyFactory + ".create(new Class[] {Map.class}, new Object[] {Collections.EMPTY_MAP}, " + fieldMethodMapProxyHandler + ");" +
              "        if (log.isTraceEnabled())" +
              "          log.trace(\"" + LOG_PREFIX + "Created proxy \" + MiscUtil.identityToString(proxy) + \" with target \" + MiscUtil.identityToString($1));" +
              "        $proceed(proxy);" +
              "        " + fieldOriginalMethods + " = " + weakUtilClass().getName() + ".createWeakHashSet(invocationInfoMap.keySet());" +
              "      }" +
              "      else {" +
              "        " + fieldMethodMapProxyHandler + ".setTarget($1);" +
              "        if (log.isTraceEnabled())" +
              "          log.trace(\"" + LOG_PREFIX + "Changed proxy \" + MiscUtil.identityToString(proxyInvocationInfoMap) + \" target \" + MiscUtil.identityToString($1));" +
              "      }" +
              "      done = true;" +
              "    }" +
              "    catch (Throwable t) {" +
              "      log.errorEcho(t);" +
              "    }" +
              "  }" +
              "  if (!done)" +
              "    $proceed($1);" +
              "}");
        }
      }
    });
    
    // Hook into authorize
    ctClass.getDeclaredMethod("authorize").insertBefore(
        "{" +
        "  if (" + fieldInterfaces + " != null && " + fieldOriginalMethods + " != null" +
        "    && !" + fieldOriginalMethods + ".contains($1.method)) {" +
        "    Logger log = LoggerFactory.getInstance();" +
        "    if (log.isTraceEnabled())" +
        "      log.trace(\"" + LOG_PREFIX + "Skipping authorization for new method [\" + $1.method + \"]\");" +
        "    return true;" +
        "  }" +
        "}");

    // setInterceptorChain is probed on the class being processed; a NotFoundException leaves the
    // flag false and drops the interceptor-chain refresh from onClassEvent.
    boolean setInterceptorChainExists = false;
    try {
    	ctClass.getDeclaredMethod("setInterceptorChain");
    	setInterceptorChainExists = true;
    }
    catch (NotFoundException nfe) {}

    // Implement EventListener logic
    ctClass.addMethod(CtNewMethod.make(
        "public int priority() { return 0; }",
        ctClass));

    // Acts only for classes in __interfaces and ignores eventType: it reruns
    // initializeInvocationInfo, whose hooked field write retargets the existing proxy, then, when
    // setInterceptorChain exists, reapplies it to each entry of invocationInfoMap and
    // webServiceInvocationInfoMap.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {" +
        "  if (" + fieldInterfaces + ".contains(klass)) {" +
        "    LoggerFactory.getInstance().log(\"" + LOG_PREFIX + "Reinitializing \" + MiscUtil.identityToString(this));" +
        "    initializeInvocationInfo();" +
        (setInterceptorChainExists ?
        "    for (Iterator it = invocationInfoMap.values().iterator(); it.hasNext(); )" +
        "       setInterceptorChain((com.sun.ejb.InvocationInfo) it.next());" +
        "    for (Iterator it = webServiceInvocationInfoMap.values().iterator(); it.hasNext(); )" +
        "       setInterceptorChain((com.sun.ejb.InvocationInfo) it.next());" : "") +
        "  }" +
        "}",
        ctClass));
  }

  /** Helper method to avoid throwing ClassNotFoundException within process */
  private static Class classForName(String name) {
    // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that carries
    // it as the cause.
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

  /**
   * Cached on first use by the accessor below; each Class field in this group follows the same
   * null-check caching.
   */
  static Class classEventListenerClass;

  private static Class classEventListenerClass() {
    if (classEventListenerClass == null) {
      // Class.forName resolves through this class's own loader, so the named API must be visible
      // to it; only getName() is used, to spell types in injected source.
      classEventListenerClass = classForName("org.zeroturnaround.javarebel.ClassEventListener");
    }
    return classEventListenerClass;
  }

  /**
   * The static __proxyFactory field is declared with this type's name.
   */
  static Class proxyFactoryClass;

  private static Class proxyFactoryClass() {
    if (proxyFactoryClass == null) {
      proxyFactoryClass = classForName("org.zeroturnaround.bundled.javassist.util.proxy.ProxyFactory");
    }
    return proxyFactoryClass;
  }

  /**
   * One handler is built per container with the real map as target, and its setTarget is called on
   * reinitialization.
   */
  static Class redirectMethodHandlerClass;

  private static Class redirectMethodHandlerClass() {
    if (redirectMethodHandlerClass == null) {
      redirectMethodHandlerClass = classForName("org.zeroturnaround.javarebel.integration.generic.RedirectMethodHandler");
    }
    return redirectMethodHandlerClass;
  }

  /**
   * Its getReloadableClassHierarchies filters the interfaces found in the constructor hook.
   */
  static Class reloaderUtilClass;

  private static Class reloaderUtilClass() {
    if (reloaderUtilClass == null) {
      reloaderUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.ReloaderUtil");
    }
    return reloaderUtilClass;
  }

  /**
   * Supplies createWeakHashSet for both __interfaces and __originalMethods.
   */
  static Class weakUtilClass;

  private static Class weakUtilClass() {
    if (weakUtilClass == null) {
      weakUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.WeakUtil");
    }
    return weakUtilClass;
  }

  /**
   * Used only in the log message for beans skipped for having no reloadable interfaces.
   */
  static Class classReflectionUtilClass;

  private static Class classReflectionUtilClass() {
    if (classReflectionUtilClass == null) {
      classReflectionUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.ClassReflectionUtil");
    }
    return classReflectionUtilClass;
  }
}
