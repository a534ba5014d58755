/*
 * Patches GlassFish's EJB utility class so generated remote interfaces and wrappers are
 * regenerated when a business interface, or an interface in its reloadable hierarchy, is reloaded.
 * The patch is applied only when the class declares generateAndLoad. After
 * loadGeneratedRemoteBusinessClasses(ClassLoader, String) returns, the business interface is
 * recorded in two static weak maps: one from the business interface to its hierarchy, and one from
 * each hierarchy member back to its business interfaces. A new EJBUtils instance is then
 * registered as a reload listener for that hierarchy. onClassEvent uses the reverse map to find
 * the affected business interfaces and regenerates both classes for each.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.corba;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EjbUtilsCBP extends JavassistClassBytecodeProcessor {

  @Override()
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (isPatchApplicable(ctClass)) {
      cp.importPackage("java.lang.ref");
      cp.importPackage("java.util");
      cp.importPackage("com.sun.ejb");
      cp.importPackage("com.sun.ejb.codegen");
      cp.importPackage("org.zeroturnaround.javarebel");
      cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
      cp.importPackage("org.zeroturnaround.javarebel.integration.util");

      // Instances are passed to addClassReloadListener, so the class must implement this
      // interface; implementClassEventListener supplies its priority and onClassEvent methods.
      ctClass.addInterface(cp.get(org.zeroturnaround.javarebel.ClassEventListener.class.getName()));
      addCustomFields(ctClass);
      patchLoadGeneratedRemoteBusinessClasses(cp, ctClass);
      implementClassEventListener(cp, ctClass);
    }
  }

  /**
   * Both maps are static and weakly keyed, so the maps by themselves do not keep Class keys
   * reachable. The synchronized wrappers guard single calls, and the get-then-put on the reverse
   * map in the patched method adds its own synchronized block.
   */
  private void addCustomFields(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(CtField.make("private static final Map __businessInterfaceToInterfacesMap = Collections.synchronizedMap(new WeakHashMap());",
                                  ctClass));
    ctClass.addField(CtField.make("private static final Map __interfaceToBusinessInterfacesMap = Collections.synchronizedMap(new WeakHashMap());",
                                  ctClass));
  }

  private void patchLoadGeneratedRemoteBusinessClasses(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtClass[] params = cp.get(new String[] {
      ClassLoader.class.getName(),
      String.class.getName()
    });
    CtMethod m = ctClass.getDeclaredMethod("loadGeneratedRemoteBusinessClasses", params);
    // Runs only on normal return, since it is added without asFinally. It loads the business
    // interface named by $2 through the loader $1 and registers it only once, and only if its
    // hierarchy is reloadable. For each hierarchy member, the reverse set is created lazily under
    // the map's lock before the business interface is added. The generated remote interface and
    // wrapper get one MultiReloadCheckListener over the hierarchy, and a failure loading either is
    // ignored. Any Throwable is logged and swallowed, so the original return value is unaffected.
    m.insertAfter("{" +
                    "  Logger log = LoggerFactory.getInstance().productPrefix(\"GlassFish-EjbUtils\");" +
                    "  try {" +
                    "    Class businessInterface = $1.loadClass($2);" +
                    "    if (!__businessInterfaceToInterfacesMap.containsKey(businessInterface)" +
                    "        && ReloaderUtil.isReloadableClassHierarchy(businessInterface)) {" +
                    "      Collection ifaces = ReloaderUtil.getReloadableClassHierarchy(businessInterface);" +
                    "      if (log.isEnabled()) log.log(\"EJBUtils is registering \" + MiscUtil.identityToString(businessInterface));" +
                    "      __businessInterfaceToInterfacesMap.put(" +
                    "          businessInterface," +
                    "          WeakUtil.createWeakHashSet(ifaces)" +
                    "      );" +
                    "      for (Iterator it = ifaces.iterator(); it.hasNext(); ) {" +
                    "        Class iface = (Class) it.next();" +
                    "        Set busIfaces;" +
                    "        synchronized (__interfaceToBusinessInterfacesMap) {" +
                    "          busIfaces = __interfaceToBusinessInterfacesMap.get(iface);" +
                    "          if (busIfaces == null) {" +
                    "            busIfaces = Collections.synchronizedSet(WeakUtil.createWeakHashSet());" +
                    "            __interfaceToBusinessInterfacesMap.put(iface, busIfaces);" +
                    "          }" +
                    "        }" +
                    "        busIfaces.add(businessInterface);" +
                    "      }" +

                    // Generated remote interface and wrapper are reloaded together with the business interfaces
                    "      ClassLoader cl = businessInterface.getClassLoader();" +
                    "      String businessInterfaceName = businessInterface.getName();" +
                    "      String generatedRemoteIntfName = getGeneratedRemoteIntfName(businessInterfaceName);" +
                    "      String wrapperClassName = getGeneratedRemoteWrapperName(businessInterfaceName);" +
                    "      Reloader reloader = ReloaderFactory.getInstance();" +
                    "      ReloadCheckListener listener = new MultiReloadCheckListener(ifaces);" +
                    "      try { reloader.addReloadCheckListener(cl.loadClass(generatedRemoteIntfName), listener); } catch (Exception e) {}" +
                    "      try { reloader.addReloadCheckListener(cl.loadClass(wrapperClassName), listener); } catch (Exception e) {}" +

                    "      Class[] classes = (Class[]) ifaces.toArray(new Class[ifaces.size()]);" +
                    "      ReloaderFactory.getInstance().addClassReloadListener(classes, new EJBUtils());" +
                    "    }" +
                    "  }" +
                    "  catch (Throwable t) {" +
                    "    log.errorEcho(t);" +
                    "  }" +
                    "}");
    // The enter goes at the start of the body, and the exit is added as a finally block, so the
    // "corba" monitor covers the original code and the registration above and is released whether
    // the method returns or throws.
    m.insertBefore("MonitorUtil.enter(\"corba\");");
    m.insertAfter("MonitorUtil.exit(\"corba\");", true);
  }

  private void implementClassEventListener(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
                                         "  return 100;" +
                                         "}",
      ctClass));

    // isSAS90 detects the three-argument generateAndLoad(ClassGeneratorFactory, ClassLoader,
    // Class); when it is present, the call omits the generated interface name, and otherwise the
    // four-argument form is used.
    String generateAndLoadStatement = null;
    // SAS9.0 version
    if (isSAS90(cp, ctClass)) generateAndLoadStatement = "generateAndLoad(gen, appClassLoader, developerClass);";
    else generateAndLoadStatement = "generateAndLoad(gen, generatedRemoteIntfName, appClassLoader, developerClass);";

    // Returns at once for classes that were never registered in the reverse map. It iterates an
    // array copy of the synchronized set, so concurrent adds do not break the loop. A business
    // interface is skipped while ReloaderUtil.isReloadingAnyClass reports true for its hierarchy
    // and klass. Otherwise its remote interface and then its wrapper are regenerated inside the
    // "corba" monitor. Each step catches and logs its own Throwable, so a failure generating the
    // interface does not stop the wrapper from being generated.
    CtMethod m = CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" +
                                    "  Set busIfaces = (Set) __interfaceToBusinessInterfacesMap.get(klass);" +
                                    "  if (busIfaces == null)" +
                                    "    return;" +
                                    "  Logger log = LoggerFactory.getInstance().productPrefix(\"GlassFish-EjbUtils\");" +
                                    "  for (Iterator it = Arrays.asList(busIfaces.toArray()).iterator(); it.hasNext();) {" +
                                    "    Class businessInterface = (Class) it.next();" +
                                    "    Collection ifaces = (Collection) __businessInterfaceToInterfacesMap.get(businessInterface);" +
                                    "    if (ReloaderUtil.isReloadingAnyClass(ifaces, klass)) continue;" +
                                    "    ClassLoader appClassLoader = businessInterface.getClassLoader();" +
                                    "    String businessInterfaceName = businessInterface.getName();" +
                                    "    Class developerClass = businessInterface;" +
                                    "    String generatedRemoteIntfName = getGeneratedRemoteIntfName(businessInterfaceName);" +
                                    "    String wrapperClassName = getGeneratedRemoteWrapperName(businessInterfaceName);" +

                                    "    try {" +
                                    "      RemoteGenerator gen = new RemoteGenerator(appClassLoader, businessInterfaceName);" +
                                    "      MonitorUtil.enter(\"corba\");" +
                                    "      try {" +
                                    "        Class generatedRemoteIntf = " + generateAndLoadStatement +
                                    "        log.log(\"EJBUtils regenerated \" + MiscUtil.identityToString(generatedRemoteIntf));" +
                                    "      }" +
                                    "      finally {" +
                                    "        MonitorUtil.exit(\"" + "corba" + "\");" +
                                    "      }" +
                                    "    }" +
                                    "    catch (Throwable t) {" +
                                    "      log.error(t);" +
                                    "    }" +
                                    "    try {" +
                                    "      Remote30WrapperGenerator gen = new Remote30WrapperGenerator(appClassLoader, businessInterfaceName, generatedRemoteIntfName);" +
                                    "      String generatedRemoteIntfName = getGeneratedRemoteIntfName(businessInterfaceName);" +
                                    "      MonitorUtil.enter(\"" + "corba" + "\");" +
                                    "      try {" +
                                    "        Class generatedRemoteWrapper = generateAndLoad(gen, wrapperClassName, appClassLoader, developerClass);" +
                                    "        log.log(\"EJBUtils regenerated \" + MiscUtil.identityToString(generatedRemoteWrapper));" +
                                    "      }" +
                                    "      finally {" +
                                    "        MonitorUtil.exit(\"" + "corba" + "\");" +
                                    "      }" +
                                    "    } catch (Throwable t) {" +
                                    "      log.error(t);" +
                                    "    }" +
                                    "  }" +
                                    "}",
      ctClass);
    ctClass.addMethod(m);
  }

  /**
   * Any declared generateAndLoad overload decides whether the class is patched at all;
   * getDeclaredMethod(name) throws NotFoundException when there is none.
   */
  private static boolean isPatchApplicable(CtClass ctClass) {
    try {
      ctClass.getDeclaredMethod("generateAndLoad");
    }
    catch (NotFoundException e) {
      return false;
    }
    return true;
  }

  /**
   * True only when generateAndLoad with exactly the parameter types ClassGeneratorFactory,
   * ClassLoader and Class is declared.
   */
  private static boolean isSAS90(ClassPool cp, CtClass ctClass) {
    try {
      CtClass[] params = { cp.get("com.sun.ejb.codegen.ClassGeneratorFactory"), cp.get("java.lang.ClassLoader"), cp.get("java.lang.Class") };
      ctClass.getDeclaredMethod("generateAndLoad", params);
    }
    catch (NotFoundException e) {
      return false;
    }
    return true;
  }

}
