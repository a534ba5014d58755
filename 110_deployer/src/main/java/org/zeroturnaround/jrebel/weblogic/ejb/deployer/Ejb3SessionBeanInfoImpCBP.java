/*
 * Rewrites an EJB 3 session bean-info class so business interfaces and their generated
 * implementation classes are reloaded. After prepare, every remote and local business interface is
 * mapped to its implementation class, with a "Remote" or "Local" suffix, and the instance
 * registers as a reload-check listener for each implementation. onClassEvent rebuilds method
 * descriptors and policies when an implementation class changes, and refreshes method infos when
 * one of the recorded interfaces changes. beforeCheck uses the name map to check an interface and
 * its parents whenever its implementation class is checked.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class Ejb3SessionBeanInfoImpCBP extends JavassistClassBytecodeProcessor {
  
  /**
   * Set of business interfaces with their parent interfaces, read by onClassEvent.
   */
  private static final String FIELD_INTERFACES = "__interfaces";
  /**
   * Keyed by implementation Class, so these two maps do not keep reloaded classes reachable; the
   * name map holds strings and is a plain HashMap.
   */
  private static final String FIELD_IMPL_CLASS_TO_SUFFIX_MAP = "__suffixes";
  private static final String FIELD_IMPL_CLASS_TO_INTERFACE_MAP = "__businessInterfaces";
  private static final String FIELD_IMPL_NAME_TO_INTERFACE_MAP = "__businessInterfaceNames";
  
  static Class classEventListenerClass;
  static Class reloadCheckListenerClass;
  static Class reloaderUtilClass;

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    classPool.importPackage("java.util");
    classPool.importPackage("org.zeroturnaround.javarebel");
    ctClass.addInterface(classPool.get((classEventListenerClass == null ? (classEventListenerClass = classForName("org.zeroturnaround.javarebel.ClassEventListener")) : classEventListenerClass).getName()));
    ctClass.addInterface(classPool.get((reloadCheckListenerClass == null ? (reloadCheckListenerClass = classForName("org.zeroturnaround.javarebel.ReloadCheckListener")) : reloadCheckListenerClass).getName()));
    ctClass.addField(CtField.make("private Set " + FIELD_INTERFACES + " = new HashSet();", ctClass));
    ctClass.addField(CtField.make("private Map " + FIELD_IMPL_CLASS_TO_SUFFIX_MAP + " = new WeakHashMap();", ctClass));
    ctClass.addField(CtField.make("private Map " + FIELD_IMPL_CLASS_TO_INTERFACE_MAP + " = new WeakHashMap();", ctClass));
    ctClass.addField(CtField.make("private Map " + FIELD_IMPL_NAME_TO_INTERFACE_MAP + " = new HashMap();", ctClass));
    // Constructors register the instance as a class reload listener only when the license is not
    // enterprise; otherwise the reload-check listener registrations made after prepare still take
    // place.
    if (!LicensingFactory.getInstance().isEnterprise()) {
      for (CtConstructor c : ctClass.getDeclaredConstructors()) {
        c.insertAfter("{" +
            "  ReloaderFactory.getInstance().addClassReloadListener($0);" +
            "  LoggerFactory.getInstance().log(\"Weblogic-EJB: Ejb3SessionBeanInfoImpl ClassEventListener registered\");" +
        "}");
      }
    }
    
    CtMethod origMethod = ctClass.getDeclaredMethod("prepare");
    origMethod.insertAfter(
      "{" +
      "  Logger log = LoggerFactory.getInstance();" +
      "  try {" +
      "    Set interfaces = new HashSet();" +
      "    interfaces.addAll(this.businessRemoteInterfaces);" +
      "    interfaces.addAll(this.businessLocalInterfaces);" +
      "    interfaces = " + (reloaderUtilClass == null ? (reloaderUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.ReloaderUtil")) : reloaderUtilClass).getName() + ".withParentInterfaces(interfaces);" +
      "    " + FIELD_INTERFACES + " = interfaces;" +
      "    Iterator it = this.businessRemoteInterfaces.iterator();" +
      "    while (it.hasNext()) {" +
      "      Class iface = (Class) it.next();" +
      "      Class impl = (Class) this.remoteBusinessImplClassMap.get(iface);" +
      "      " + FIELD_IMPL_CLASS_TO_SUFFIX_MAP + ".put(impl, \"Remote\");" +
      "      " + FIELD_IMPL_CLASS_TO_INTERFACE_MAP + ".put(impl, iface);" +
      "      " + FIELD_IMPL_NAME_TO_INTERFACE_MAP + ".put(impl.getName(), iface);" +
      "      ReloaderFactory.getInstance().addReloadCheckListener(impl, this);" +
      "      if (log.isEnabled())" +
      "        log.log(\"Weblogic-EJB: Ejb3SessionBeanInfoImpl: Registering remote EJB '\" + iface.getName() + \"' and '\" + impl.getName() + \"'\");" +
      "    }" +
      "    it = this.businessLocalInterfaces.iterator();" +
      "    while (it.hasNext()) {" +
      "      Class iface = (Class) it.next();" +
      "      Class impl = (Class) this.localBusinessImplClassMap.get(iface);" +
      "      " + FIELD_IMPL_CLASS_TO_SUFFIX_MAP + ".put(impl, \"Local\");" +
      "      " + FIELD_IMPL_CLASS_TO_INTERFACE_MAP + ".put(impl, iface);" +
      "      " + FIELD_IMPL_NAME_TO_INTERFACE_MAP + ".put(impl.getName(), iface);" +
      "      ReloaderFactory.getInstance().addReloadCheckListener(impl, this);" +
      "      if (log.isEnabled())" +
      "        log.log(\"Weblogic-EJB: Ejb3SessionBeanInfoImpl: Registering local EJB '\" + iface.getName() + \"' and '\" + impl.getName() + \"'\");" +
      "    }" +
      "  }" +
      "  catch (Throwable t) {" +
      "    log.errorEcho(t);" +
      "  }" +
      "}"
    );
    ctClass.addMethod(CtNewMethod.make(
        "public int priority() { return 0; }",
        ctClass
    ));
    // The implementation case passes null as the first argument and the interface's public methods
    // to setMethodDescriptors, then redeploys policies. Classes in neither map nor set are
    // ignored, and failures are logged, not thrown.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {" +
        "  Logger log = LoggerFactory.getInstance();" +
        "  String suffix = (String) " + FIELD_IMPL_CLASS_TO_SUFFIX_MAP + ".get(klass);" +
        "  if (suffix != null) {" +
        "    try {" +
        "      if (log.isEnabled())" +
        "        log.log(\"Weblogic-EJB: Reinitializing EJB class '\" + klass.getName() + \"'\");" +
        "      Class businessInterface = (Class) " + FIELD_IMPL_CLASS_TO_INTERFACE_MAP + ".get(klass);" +
        "      setMethodDescriptors(null, klass, businessInterface.getMethods(), suffix);" +
        "      runtimeHelper.deployAllPolicies();" +
        "    }" +
        "    catch (Throwable t) {" +
        "      log.echoPrefix(\"Could not reinitialize EJB class '\" + klass.getName() + \"':\");" +
        "      log.errorEcho(t);" +
        "    }" +
        "  }" +
        "  else if (" + FIELD_INTERFACES + ".contains(klass)) {" +
        "    try {" +
        "      if (log.isEnabled())" +
        "        log.log(\"Weblogic-EJB: Refreshing methods info for '\" + klass.getName() + \"'\");" +
        "      initializeMethodInfos();" +
        "      assignDefaultTXAttributesIfNecessary();" +
        "    }" +
        "    catch (Throwable t) {" +
        "      log.echoPrefix(\"Could not refresh methods info for '\" + klass.getName() + \"':\");" +
        "      log.errorEcho(t);" +
        "    }" +
        "  }" +
        "}",
        ctClass
    ));
    // A hit in the name map checks the interface and its parents for reload each time the
    // implementation class is checked; unknown names do nothing.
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

  // Loads a class by name, turning a missing class into a NoClassDefFoundError
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // initCause returns Throwable, hence the cast; the ClassNotFoundException stays attached as
      // the cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
  
}
