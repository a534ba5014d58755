/*
 * Rewrites a bean-info class with Javassist so it takes part in class reloading: the class gains
 * two listener interfaces, each new instance registers itself for class reload events, and an
 * addition after prepare records the bean's interfaces and maps generated class names to their
 * interface. beforeCheck reads that name map to ask the reloader to check an interface and its
 * parents, and __updateInterface rebuilds the method tables when a recorded interface changes.
 * Subclasses call process first and then add onClassEvent, priority and their own hooks, which use
 * the fields and methods added here.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BaseClientDrivenBeanInfoImplCBP extends JavassistClassBytecodeProcessor {
  
  /**
   * Names of injected fields; the same strings are pasted into the generated source below, so a
   * constant and every use of it in that source change together.
   */
  private static final String FIELD_INTERFACES = "__interfaces";
  private static final String FIELD_IMPL_NAME_TO_INTERFACE_MAP = "__businessInterfaceNames";
  
  /**
   * Subclasses' generated onClassEvent calls this method by its literal name, so the two must stay
   * equal.
   */
  protected static final String METHOD_UPDATE_INTERFACE = "__updateInterface";
  
  /**
   * Cached on first use by classForName; only their names are used, to look up CtClass entries or
   * to write a fully qualified class name into generated source.
   */
  static Class classEventListenerClass;
  static Class reloadCheckListenerClass;
  static Class reloaderUtilClass;
    
  @Override
  @SuppressWarnings("unused")
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    // These imports let the generated source name Set, HashSet, Logger, ReloaderFactory and the
    // rest without a package, and must come before the first CtField.make or insertAfter that
    // compiles such source.
    classPool.importPackage("java.util");
    classPool.importPackage("org.zeroturnaround.javarebel");
    ctClass.addInterface(classPool.get((classEventListenerClass == null ? (classEventListenerClass = classForName("org.zeroturnaround.javarebel.ClassEventListener")) : classEventListenerClass).getName()));
    ctClass.addInterface(classPool.get((reloadCheckListenerClass == null ? (reloadCheckListenerClass = classForName("org.zeroturnaround.javarebel.ReloadCheckListener")) : reloadCheckListenerClass).getName()));
    // The set holds the interfaces whose change triggers __updateInterface; the map is keyed by
    // class name strings, so beforeCheck can look up a class it knows only by name.
    ctClass.addField(CtField.make("private Set " + FIELD_INTERFACES + " = new HashSet();", ctClass));
    ctClass.addField(CtField.make("private Map " + FIELD_IMPL_NAME_TO_INTERFACE_MAP + " = new HashMap();", ctClass));
    // insertAfter code runs after each constructor body, so $0 (the new instance) is registered as
    // a reload listener once that constructor finishes.
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      c.insertAfter("{" +
          "  ReloaderFactory.getInstance().addClassReloadListener($0);" +
          "  LoggerFactory.getInstance().log(\"Weblogic-EJB: ClientDrivenBeanInfoImpl ClassEventListener registered\");" +
      "}");
    }
    // Only interface fields that are not null get a map entry; for a bean with just a remote
    // interface the map holds one entry, ejbObjectClassName to remoteInterfaceClass. Any Throwable
    // is logged and not rethrown, so prepare's own result stands.
    ctClass.getDeclaredMethod("prepare").insertAfter(
        "{" +
        "  Logger log = LoggerFactory.getInstance();" +
        "  try {" +
        "    Set ifaces = new HashSet();" +
        "    ifaces.add(this.remoteInterfaceClass);" +
        "    ifaces.add(this.homeInterfaceClass);" +
        "    ifaces.add(this.localInterfaceClass);" +
        "    ifaces.add(this.localHomeInterfaceClass);" +
        "    ifaces = " + (reloaderUtilClass == null ? (reloaderUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.ReloaderUtil")) : reloaderUtilClass).getName() + ".withParentInterfaces(ifaces);" +
        "    " + FIELD_INTERFACES + " = ifaces;" +
        "    if (remoteInterfaceClass != null)" +
        "      " + FIELD_IMPL_NAME_TO_INTERFACE_MAP + ".put(ejbObjectClassName, remoteInterfaceClass);" +
        "    if (localInterfaceClass != null)" +
        "      " + FIELD_IMPL_NAME_TO_INTERFACE_MAP + ".put(" + getFieldNameOfLocalClassName(ctClass) + ", localInterfaceClass);" +
        "    if (homeInterfaceClass != null)" +
        "      " + FIELD_IMPL_NAME_TO_INTERFACE_MAP + ".put(homeClassName, homeInterfaceClass);" +
        "    if (localHomeInterfaceClass != null)" +
        "      " + FIELD_IMPL_NAME_TO_INTERFACE_MAP + ".put(localHomeClassName, localHomeInterfaceClass);" +
        "  }" +
        "  catch (Throwable t) {" +
        "    log.errorEcho(t);" +
        "  }" +
        "}"
    );
    // Acts only when the changed class is in __interfaces; the four method tables are cleared
    // before initializeMethodInfos fills them again, then default transaction attributes are
    // reassigned. Failures are logged, not rethrown.
    ctClass.addMethod(CtNewMethod.make(
        "public void " + METHOD_UPDATE_INTERFACE + "(Class iface) {" +
        "  if (" + FIELD_INTERFACES + ".contains(iface)) {" +
        "    Logger log = LoggerFactory.getInstance();" +
        "    if (log.isEnabled())" +
        "      log.log(\"Weblogic-EJB: Refreshing methods info for '\" + iface.getName() + \"'\");" +
        "    try {" +
        "      this.remoteMethods.clear();" +
        "      this.homeMethods.clear();" +
        "      this.localMethods.clear();" +
        "      this.localHomeMethods.clear();" +
        "      initializeMethodInfos();" +
        "      assignDefaultTXAttributesIfNecessary();" +
        "    }" +
        "    catch (Throwable t) {" +
        "      log.echoPrefix(\"Could not refresh methods info for '\" + iface.getName() + \"':\");" +
        "      log.errorEcho(t);" +
        "    }" +
        "  }" +
        "}",
        ctClass
    ));
    // For a class name found in the map, the interface and its parent interfaces are each passed
    // to checkAndReload, so those interfaces are checked too whenever that class is; unknown names
    // do nothing.
    ctClass.addMethod(CtNewMethod.make(
        "public void beforeCheck(ClassLoader cl, String className) {" +
        "  Class iface = (Class) " + FIELD_IMPL_NAME_TO_INTERFACE_MAP + ".get(className);" +
        "  if (iface != null) {" +
        "    Collection ifaces = " + (reloaderUtilClass == null ? (reloaderUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.ReloaderUtil")) : reloaderUtilClass).getName() + ".withParentInterfaces(iface);" +
        "    for (Iterator it = ifaces.iterator(); it.hasNext(); ) {" +
        "      Class i = (Class) it.next();" +
        "      ReloaderFactory.getInstance().checkAndReload(i);" +
        "    }" +
        "  }" +
        "}",
        ctClass
    ));
  }
  
  /**
   * Returns WEBLOGIC_10's field name when the class declares that field, otherwise WEBLOGIC_9's
   * name without checking that it exists; the result is pasted into the prepare addition as a
   * field reference.
   */
  private String getFieldNameOfLocalClassName(CtClass ctClass) {
    final String WEBLOGIC_10 = "ejbLocalObjectClassName";
    final String WEBLOGIC_9 = "localClassName";
    try {
      ctClass.getDeclaredField(WEBLOGIC_10);
      return WEBLOGIC_10;
    } catch (NotFoundException e) {
      return WEBLOGIC_9;
    }
  }

  // Loads a class by name, turning a missing class into a NoClassDefFoundError
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // initCause returns Throwable, hence the cast; the ClassNotFoundException is kept as the
      // cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

}
