/*
 * Patches an EJB utility class so that generated remote interfaces and wrapper classes are rebuilt
 * when a business interface's reloadable hierarchy changes. After
 * loadGeneratedRemoteBusinessClasses returns, the patch records the business interface in two
 * static weak maps: business interface to its hierarchy, and each hierarchy interface back to the
 * business interfaces that contain it. It also attaches reload checks to both generated classes
 * and registers a fresh EJBUtils as reload listener for the hierarchy. onClassEvent looks the
 * changed class up in the reverse map and regenerates both classes for each affected business
 * interface.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.corba;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EjbUtilsCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    // Classes that declare no method named generateAndLoad, of any signature, are left untouched.
    if (!isPatchApplicable(clazz)) return;

    // The imports let the short names used in the source strings below resolve when Javassist
    // compiles them, so they must come before any field or method is made.
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("com.sun.ejb");
    cp.importPackage("com.sun.ejb.codegen");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    clazz.addInterface(cp.get(ClassEventListener.class.getName()));
    addCustomFields(clazz);
    patchLoadGeneratedRemoteBusinessClasses(cp, clazz);
    implementClassEventListener(cp, clazz);
  }

  private void addCustomFields(CtClass clazz) throws CannotCompileException {
    // Keys are weak, so a recorded business interface does not by itself keep its class loaded.
    // Single get and put calls are synchronized by the wrapper; the check-then-put on the reverse
    // map takes the map's lock explicitly.
    clazz.addField(CtField.make("private static final Map __businessInterfaceToInterfacesMap = Collections.synchronizedMap(new WeakHashMap());", clazz));
    clazz.addField(CtField.make("private static final Map __interfaceToBusinessInterfacesMap = Collections.synchronizedMap(new WeakHashMap());", clazz));
  }

  private void patchLoadGeneratedRemoteBusinessClasses(ClassPool cp, CtClass clazz) throws NotFoundException, CannotCompileException {
    CtClass[] params = cp.get(new String[] { ClassLoader.class.getName(), String.class.getName() });
    // Needs the exact (ClassLoader, String) signature; if it is absent, NotFoundException
    // propagates out of process.
    CtMethod m = clazz.getDeclaredMethod("loadGeneratedRemoteBusinessClasses", params);
    // $1 is the class loader and $2 the business interface name. Registration happens only the
    // first time a business interface is seen and only when its hierarchy is reloadable. For a
    // hierarchy {X, Y} of business interface B, the forward map gets B→{X, Y} and the reverse map
    // gets X→{B} and Y→{B}. Any Throwable is logged, so the original method still returns
    // normally.
    m.insertAfter(
        "{" +
        "  Logger log = LoggerFactory.getLogger(\"GlassFish-EjbUtils\");" +
        "  try {" +
        "    Class businessInterface = $1.loadClass($2);" +
        "    if (!__businessInterfaceToInterfacesMap.containsKey(businessInterface) && ReloaderUtil.isReloadableClassHierarchy(businessInterface)) {" +
        "      Collection ifaces = ReloaderUtil.getReloadableClassHierarchy(businessInterface);" +
        "      if (log.isInfoEnabled())" +
        "        log.info(\"EJBUtils is registering \" + MiscUtil.identityToString(businessInterface));" +
        "      __businessInterfaceToInterfacesMap.put(businessInterface, WeakUtil.createWeakHashSet(ifaces));" +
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
        "      ClassLoader cl = businessInterface.getClassLoader();" +
        "      String businessInterfaceName = businessInterface.getName();" +
        "      String generatedRemoteIntfName = getGeneratedRemoteIntfName(businessInterfaceName);" +
        "      String wrapperClassName = getGeneratedRemoteWrapperName(businessInterfaceName);" +
        "      Reloader reloader = ReloaderFactory.getInstance();" +
        "      ReloadCheckListener listener = new MultiReloadCheckListener(ifaces);" +
        // failures to register a listener are ignored
        "      try {" +
        "        reloader.addReloadCheckListener(cl.loadClass(generatedRemoteIntfName), listener);" +
        "      } catch (Exception e) {}" +
        "      try {" +
        "        reloader.addReloadCheckListener(cl.loadClass(wrapperClassName), listener);" +
        "      } catch (Exception e) {}" +
        "      Class[] classes = (Class[]) ifaces.toArray(new Class[ifaces.size()]);" +
        "      ReloaderFactory.getInstance().addClassReloadListener(classes, new EJBUtils());" +
        "    }" +
        "  }" +
        "  catch (Throwable t) {" +
        "    log.errorEcho(null, t);" +
        "  }" +
        "}"
    );
    // the corba monitor is active while the remote business classes are loaded
    m.insertBefore("MonitorUtil.enter(\"corba\");");
    // Added as a finally block, so the monitor entered before the body is exited whether the
    // method returns or throws. While the monitor is active, the patched stub factory does not
    // register new stub classes.
    m.insertAfter("MonitorUtil.exit(\"corba\");", true);
  }

  private void implementClassEventListener(ClassPool cp, CtClass clazz) throws CannotCompileException {
    // Priorities used across these processors are PRIORITY_CORE minus 90, 95, 100 and 110; this
    // one is the lowest.
    clazz.addMethod(CtNewMethod.make(
        "public int priority() {" +
        "  return PRIORITY_CORE - 110;" +
        "}", clazz));
    String generateAndLoadStatement = null;
    // The three-argument generateAndLoad exists only when isSAS90 matches; otherwise the
    // four-argument form that also takes the generated interface name is used.
    if (isSAS90(cp, clazz))
      generateAndLoadStatement = "generateAndLoad(gen, appClassLoader, developerClass);";
    else
      generateAndLoadStatement = "generateAndLoad(gen, generatedRemoteIntfName, appClassLoader, developerClass);";
    // A class missing from the reverse map belongs to no recorded hierarchy, so the event is
    // ignored. Iteration runs over an array copy of the synchronized set, so additions made during
    // the loop do not disturb it. A business interface is skipped when
    // ReloaderUtil.isReloadingAnyClass(ifaces, klass) is true. The remote interface and the
    // wrapper are generated in separate try blocks, so a failure in the first is logged and the
    // second is still attempted. Each runs with the corba monitor entered.
    CtMethod m = CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {" +
        "  Set busIfaces = (Set) __interfaceToBusinessInterfacesMap.get(klass);" +
        "  if (busIfaces == null)" +
        "    return;" +
        "  ReloaderFactory.getInstance().blockReloadListeners(priority());" +
        "  Logger log = LoggerFactory.getLogger(\"GlassFish-EjbUtils\");" +
        "  for (Iterator it = Arrays.asList(busIfaces.toArray()).iterator(); it.hasNext();) {" +
        "    Class businessInterface = (Class) it.next();" +
        "    Collection ifaces = (Collection) __businessInterfaceToInterfacesMap.get(businessInterface);" +
        "    if (ReloaderUtil.isReloadingAnyClass(ifaces, klass))" +
        "      continue;" +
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
        "        log.info(\"EJBUtils regenerated {}\", MiscUtil.identityToString(generatedRemoteIntf));" +
        "      }" +
        "      finally {" +
        "        MonitorUtil.exit(\"corba\");" +
        "      }" +
        "    }" +
        "    catch (Throwable t) {" +
        "      log.error(null, t);" +
        "    }" +
        "    try {" +
        "      Remote30WrapperGenerator gen = new Remote30WrapperGenerator(appClassLoader, businessInterfaceName, generatedRemoteIntfName);" +
        "      String generatedRemoteIntfName = getGeneratedRemoteIntfName(businessInterfaceName);" +
        "      MonitorUtil.enter(\"corba\");" +
        "      try {" +
        "        Class generatedRemoteWrapper = generateAndLoad(gen, wrapperClassName, appClassLoader, developerClass);" +
        "        log.info(\"EJBUtils regenerated {}\", MiscUtil.identityToString(generatedRemoteWrapper));" +
        "      }" +
        "      finally {" +
        "        MonitorUtil.exit(\"corba\");" +
        "      }" +
        "    } catch (Throwable t) {" +
        "      log.error(null, t);" +
        "    }" +
        "  }" +
        "}", clazz);
    clazz.addMethod(m);
  }

  /**
   * Javassist's name-only lookup matches any overload, so this only tests whether the name exists.
   */
  private static boolean isPatchApplicable(CtClass clazz) {
    try {
      clazz.getDeclaredMethod("generateAndLoad");
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  // checks for generateAndLoad(ClassGeneratorFactory, ClassLoader, Class)
  private static boolean isSAS90(ClassPool cp, CtClass clazz) {
    try {
      CtClass[] params = {
        cp.get("com.sun.ejb.codegen.ClassGeneratorFactory"),
        cp.get("java.lang.ClassLoader"),
        cp.get("java.lang.Class")
      };
      // Only the exact three-parameter signature returns true; the four-parameter variant throws
      // NotFoundException here.
      clazz.getDeclaredMethod("generateAndLoad", params);
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }
}
