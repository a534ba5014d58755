/*
 * Instruments a WebSphere class loader class so that each EJB stub it generates is tied to its
 * remote interface and regenerated when that interface, or a class recorded alongside it, is
 * reloaded. process first leaves the class untouched when no EJB orchestrator is present.
 * Otherwise it makes the loader implement three reloading interfaces, adds the map fields and
 * constructor hooks, and calls findAndRegisterStubClasses, which adds the stub-registering
 * find-class hook, and implementEventListeners, which adds the reload callbacks. __register fills
 * the added maps, and beforeCheck, __redefine and onClassEvent read them.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassIdentityFilter;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;

/**
 * Tracks all WebSphere EJB stubs and makes them reloadable.
 */
public class EjbCompoundClassLoaderCBP extends JavassistClassBytecodeProcessor {

  /**
   * Names of the injected fields, shared by every generated source string so that each method body
   * refers to the same fields.
   */
  private static final String fieldStubNameToInterfaceMap = "__stubNameToInterfaceMap";
  private static final String fieldInterfaceToParentInterfacesMap = "__interfaceToParentInterfacesMap";
  private static final String fieldInterfaceToStubClassMap = "__interfaceToStubClassMap";
  private static final String fieldParentInterfaceToInterfacesMap = "__parentInterfaceToInterfacesMap";
  private static final String fieldRedefiningInterfaceSet = "__redefiningInterface";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // When the orchestrator is absent, nothing below runs, so the loader gets no fields,
    // interfaces or hooks at all.
    if (WebsphereUtil.hasNoEJBOrchestrator(cl)) {
      LoggerFactory.getInstance().productPrefix("WebSphere-EJB").log("EJB orchestrator not present, looks like there is no EJB integration for this version of WAS.");
      return;
    }

    // let the class loader act as identity filter and reload listener
    cp.importPackage("java.lang.ref");
    // These imports let the source strings below use unqualified names such as Map, WeakReference,
    // ReloaderFactory and Logger.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    ctClass.addInterface(cp.get(ClassIdentityFilter.class.getName()));
    ctClass.addInterface(cp.get(ReloadCheckListener.class.getName()));
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // add extra fields
    ctClass.addField(CtField.make("private Map "+fieldStubNameToInterfaceMap+" = new HashMap();", ctClass));
    // WeakHashMap holds its Class keys weakly, and the stub-name map holds its interfaces only
    // through WeakReference values, which is why beforeCheck must handle a cleared reference.
    ctClass.addField(CtField.make("private Map "+fieldInterfaceToParentInterfacesMap+" = new WeakHashMap();", ctClass));
    ctClass.addField(CtField.make("private Map "+fieldInterfaceToStubClassMap+" = new WeakHashMap();", ctClass));
    ctClass.addField(CtField.make("private Map "+fieldParentInterfaceToInterfacesMap+" = new WeakHashMap();", ctClass));
    ctClass.addField(CtField.make("private Set "+fieldRedefiningInterfaceSet+" = new HashSet();", ctClass));
    ctClass.addField(CtField.make("private static final Logger __jrLog = LoggerFactory.getInstance().productPrefix(\"WebSphere-EJB\");", ctClass));

    // hook up the EJB stub plugin and its dependencies
    CtConstructor ctrs[] = ctClass.getConstructors();
    for (int i = 0; i < ctrs.length; i++) {
      CtConstructor ctr = ctrs[i];
      // Runs at the end of every constructor, so each loader instance gets its own JIT stub plugin
      // and is registered both as a managed-class filter (through matches) and as a receiver of
      // class reload events (through onClassEvent).
      ctr.insertAfter("{  JIT_StubPlugin = new com.ibm.ws.ejbcontainer.jitdeploy.JIT_StubPluginImpl($0);"+
          "  ConfigurationFactory.getInstance().addIncludeManagedFilter((ClassIdentityFilter)$0);"+
          "  ReloaderFactory.getInstance().addClassReloadListener($0);"+
          "}");
    }

    // Accepts only classes requested from this very loader whose names end in "_Stub" or contain
    // "EJS"; for example "FooBean_Stub" in this loader matches, while the same name in another
    // loader or a plain "Foo" does not.
    ctClass.addMethod(CtNewMethod.make("public boolean matches(ClassLoader cl, String className) {" +
        "  return ("+
        "    $0.equals(cl)" +
        "    && (className.endsWith(\"_Stub\") || className.indexOf(\"EJS\") != -1)" +
        "    );" +
        "}", ctClass));

    // Order matters: the find-class hook compiled in findAndRegisterStubClasses calls __register,
    // and onClassEvent calls __redefine, so each called method is added before the source that
    // calls it is compiled.
    findAndRegisterStubClasses(cp, ctClass);
    implementEventListeners(ctClass);
  }

  /**
   * Puts a hook in to WebSphere stub generation routines to find out
   * generated EJB classes and create mapping from EJB interface to generated stub classes and vice versa.
   */
  private void findAndRegisterStubClasses(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    String methodRegister = "__register";

    // __register indexes a freshly generated stub in three ways: stub name to interface, interface
    // to the collection from ReloaderUtil.withParentInterfaces, and interface to stub. It then
    // adds iface to a list under each class in that collection, so a reload event for any of them
    // can be traced back to iface. Finally it subscribes this loader to reload checks of the stub,
    // which makes beforeCheck run for it.
    ctClass.addMethod(CtNewMethod.make("public void "+methodRegister+"(Class iface, Class stub) {"+
        "  Collection ifaces = "+ReloaderUtil.class.getName()+".withParentInterfaces(iface);"+
        "  "+fieldStubNameToInterfaceMap+".put(stub.getName(), new WeakReference(iface));"+
        "  "+fieldInterfaceToParentInterfacesMap+".put(iface, ifaces);"+
        "  "+fieldInterfaceToStubClassMap+".put(iface, stub);"+
        "  for (Iterator it = ifaces.iterator(); it.hasNext(); ) {"+
        "    Class i = (Class) it.next();"+
        "    Collection list = (Collection) "+fieldParentInterfaceToInterfacesMap+".get(i);"+
        "    if (list == null) {"+
        "       list = new ArrayList();"+
        fieldParentInterfaceToInterfacesMap+".put(i, list);"+
        "    }"+
        "    list.add(iface);"+
        "  }"+
        "  ReloaderFactory.getInstance().addReloadCheckListener(stub, this);"+
        "  if (__jrLog.isEnabled()) {"+
        "    __jrLog.log(\"Websphere-EJB: Registered Stub \" + stub + \" with \" + iface);"+
        "  }" +
        "}", ctClass));

    // The class may declare either lookup method, so the hook goes into whichever one
    // getFindClassMethod finds.
    CtMethod findClassMethod = getFindClassMethod(cp, ctClass);

    // For a name ending in "_Stub" the plugin generates the class. A non-null result is registered
    // against its remote interface (loaded through this loader) and returned without running the
    // original body. A null result falls through to the original lookup, as do all other names.
    findClassMethod.insertBefore(
        "{  if ($1.endsWith(\"_Stub\")) {"+
        "    if (__jrLog.isEnabled()) {"+
        "      __jrLog.log(\"Websphere-EJB: Defining Stub class '\" + $1 + \"'\");"+
        "    }"+
        "    Class result = this.JIT_StubPlugin.defineStubClass($1);"+
        "    if (result != null) {"+
        "      String ifaceName = com.ibm.ws.ejbcontainer.jitdeploy.JIT_Stub.getRemoteInterfaceName($1);"+
        "      Class iface = loadClass(ifaceName, true);"+
        methodRegister+"(iface, result);"+
        "      return result;"+
        "    }"+
        "  }"+
        "}");

    // The original body is discarded; every application class defined here goes through
    // defineReloadableClass, which receives the first two arguments and the svPD field as the
    // protection domain.
    ctClass.getDeclaredMethod("defineApplicationClass").setBody(
        "{  return IntegrationFactory.getInstance().defineReloadableClass($0, $1, $2, svPD);}"
        );
  }

  /**
   * Returns the "localFindClass" method, falling back to "findClass(String, boolean)" when it is absent.
   */
  private CtMethod getFindClassMethod(ClassPool cp, CtClass ctClass) throws NotFoundException {
    CtMethod result;
    try {
      result = ctClass.getDeclaredMethod("localFindClass");
    } catch(NotFoundException nfe) {
      // Fallback when no localFindClass is declared; if this lookup also fails, its
      // NotFoundException aborts process.
      result = ctClass.getDeclaredMethod("findClass", cp.get(new String[] { String.class.getName(), boolean.class.getName() }));
    }
    return result;
  }

  /**
   * Hooks up ReloadCheckListener and ClassEventListener interfaces to support stub-specific redefinition.
   */
  private void implementEventListeners(CtClass ctClass) throws CannotCompileException {

    // beforeCheck maps a stub name back to its interface and asks the reloader to check every
    // class in that interface's recorded collection. Any change there is then picked up before the
    // stub is used. An unknown name or a cleared reference does nothing.
    ctClass.addMethod(CtNewMethod.make(
        "public void beforeCheck(ClassLoader cl, String className) {"+
        "  Reference ref = (Reference) "+fieldStubNameToInterfaceMap+".get(className);"+
        "  if (ref != null) {"+
        "    Class iface = (Class) ref.get();"+
        "    if (iface != null) {"+
        "      Collection ifaces = (Collection) "+fieldInterfaceToParentInterfacesMap+".get(iface);"+
        "      for (Iterator it = ifaces.iterator(); it.hasNext(); ) {"+
        "        ReloaderFactory.getInstance().checkAndReload((Class) it.next());"+
        "      }"+
        "    }"+
        "  }"+
        "}"
        , ctClass)
        );


    String methodRedefine = "__redefine";

    // __redefine regenerates the stub bytes from the current interface and redefines the existing
    // stub class. The set stops a nested call for the same interface while one is in progress, and
    // the finally block removes it so later reloads can run. A generation failure is logged and
    // leaves bytecode null, which skips redefinition.
    ctClass.addMethod(CtNewMethod.make(
        "public void "+methodRedefine+"(Class iface) {"+
        "  if ("+fieldRedefiningInterfaceSet+".contains(iface)) {"+
        "    return;"+
        "  }"+
        fieldRedefiningInterfaceSet+".add(iface);"+
        "  try {"+
        "    Class stub = (Class) "+fieldInterfaceToStubClassMap+".get(iface);"+
        "    String stubName = stub.getName();"+
        "    __jrLog.echoPrefix(\"Regenerating EJB class '\" + stubName + \"'\");"+
        "    byte[] bytecode = null;"+
        "    try {"+
        "      bytecode = com.ibm.ws.ejbcontainer.jitdeploy.JIT_Stub.generateStubBytes(iface);"+
        "    }"+
        "    catch (Throwable t) {"+
        "      __jrLog.echoPrefix(\"Could not regenerate EJB class '\" + stubName + \"'\");"+
        "      __jrLog.errorEcho(t);"+
        "    }"+
        "    try {"+
        "      if (bytecode != null)"+
        "        IntegrationFactory.getInstance().redefineReloadableClass(stub, bytecode);"+
        "    }"+
        "    catch (Throwable t) {"+
        "      __jrLog.echoPrefix(\"Could not redefine EJB class '\" + stubName + \"'\");"+
        "      __jrLog.errorEcho(t);"+
        "    }"+
        "  }"+
        "  finally {" +
        fieldRedefiningInterfaceSet+".remove(iface);"+
        "  }"+
        "}"
        , ctClass)
        );

    // Priority 0 for this loader's class event listener.
    ctClass.addMethod(CtNewMethod.make("public int priority() { return 0; }", ctClass));
    // The event type is ignored: any event for a class recorded as a parent interface regenerates
    // the stub of every interface listed under it. Errors are caught per interface, so one failure
    // does not stop the others.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {"+
        "  Collection ifaces = (Collection) "+fieldParentInterfaceToInterfacesMap+".get(klass);"+
        "  if (ifaces != null) {"+
        "    for (Iterator it = ifaces.iterator(); it.hasNext(); ) {"+
        "      Class iface = (Class) it.next();"+
        "      try {"+methodRedefine+"(iface);"+
        "      }"+
        "      catch (Throwable t) {"+
        "        __jrLog.errorEcho(t);"+
        "      }"+
        "    }"+
        "  }"+
        "}"
        , ctClass)
        );
  }

}
