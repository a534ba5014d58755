/*
 * Turns the generic class loader into one the integration can drive. It registers each new
 * instance, answers class lookups with reloadable versions first, exposes its finder's sources as
 * resources, runs its bytecode preprocessing as an integration processor, and adds integration
 * URLs to its reported class path. process adds the static fields jrLogger and integration, which
 * the injected code uses, then patches constructors and close before calling processFinding,
 * processInstrumentation and processClasspath. Several steps are skipped silently when a method
 * they patch is absent.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import java.net.URL;
import java.util.jar.Manifest;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor;

public class GenericClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public GenericClassLoaderCBP() {}
  
  /**
   * Read once when this class initializes. When true, isSpecialConstructor answers false for every
   * constructor, so constructors taking a single ClassLoader are patched like the rest.
   */
  private static final boolean INCLUDE_SPECIAL = ConfigurationFactory.getInstance().getBoolean("rebel.weblogic_classloader_special");
  
  /**
   * A special constructor takes exactly one java.lang.ClassLoader parameter, and both constructor
   * loops skip such constructors unless INCLUDE_SPECIAL is set. If the parameter types cannot be
   * resolved, the constructor counts as ordinary.
   */
  private boolean isSpecialConstructor(CtConstructor c) {
    if (INCLUDE_SPECIAL) {
      return false;
    }
    try {
      return (c.getParameterTypes().length == 1) && (c.getParameterTypes()[0].getName().equals("java.lang.ClassLoader"));
    } catch (NotFoundException e) {}
    return false;
  }
  

  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass)
    throws Exception
  {
    // Adding jrLogger twice would fail, so its presence means the class was already patched, and
    // nothing more is done.
    if (JavassistUtil.hasDeclaredField(ctClass, "jrLogger")) {
      LoggerFactory.getLogger("SDK-CBP").info("Class: {} already patched, skipping: {}", new Object[] { ctClass.getName(), getClass().getName() });
      return;
    }
    
    pool.importPackage("java.util");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("org.zeroturnaround.javarebel.integration.weblogic");
    pool.importPackage("weblogic.utils.classloaders");
    
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Weblogic\");", ctClass));
    ctClass.addField(CtField.make("private static final Integration integration = IntegrationFactory.getInstance();", ctClass));
    

    if (INCLUDE_SPECIAL) {
      LoggerFactory.getLogger("WebLogic").debug("Patching special constructors is enabled: rebel.weblogic_classloader_special=true");
    }
    
    ctClass.addInterface(pool.get(ClassResourceSource.class.getName()));
    
    // The constructor code below calls jrSetOwnerClassLoader on this.finder; this adds that method
    // to MultiClassFinder with an empty body.
    CtClass finderCl = pool.get("weblogic.utils.classloaders.MultiClassFinder");
    finderCl.addMethod(CtNewMethod.make("public void jrSetOwnerClassLoader(ClassLoader cl) {}", finderCl));
    
    CtConstructor[] cc = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cc.length; i++) {
      if ((!isSpecialConstructor(cc[i])) && 
        (cc[i].callsSuper())) {
        // Only constructors that call super get this code, so a this(...) chain registers an
        // instance once. Instances whose class name starts with weblogic.servlet.jsp are never
        // registered.
        cc[i].insertAfter("if (!getClass().getName().startsWith(\"weblogic.servlet.jsp\")) {  integration.registerClassLoader(this, this);  this.finder.jrSetOwnerClassLoader(this);}");
      }
    }
    

    // insertAfter without the finally flag runs the unregistration only when close returns
    // normally; it is skipped if close throws.
    ctClass.getDeclaredMethod("close").insertAfter("integration.unregisterClassLoader($0);");
    

    processFinding(pool, ctClass);
    

    processInstrumentation(pool, ctClass);
    
    processClasspath(pool, ctClass);
    

    // makePatterns is optional here; when present, it gets the same filter logging and extra
    // prefixes as in FilteringClassLoaderCBP.
    CtMethod mp = JavassistUtil.getDeclaredMethod(ctClass, "makePatterns");
    if (mp != null) {
      FilteringClassLoaderCBP.patchMakePatterns(mp);
    }
    
    // Applies only under rebel.enable_test_hacks: definePackage(String, Manifest, URL) is copied
    // to __definePackage, and the original is replaced by a wrapper. Without that overload,
    // nothing changes.
    if (ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks")) {
      CtMethod defPack;
      try {
        defPack = ctClass.getDeclaredMethod("definePackage",
          pool.get(new String[] { String.class.getName(), Manifest.class.getName(), URL.class.getName() }));

      }
      catch (NotFoundException e) {
        return;
      }
      ctClass.addMethod(CtNewMethod.copy(defPack, "__definePackage", ctClass, null));
      // An IllegalArgumentException from the copy is swallowed unless the name contains a dot and
      // the package before the last dot is undefined. For "a.b.c" it is rethrown only when
      // getPackage("a.b") is null; for "abc" it is always swallowed.
      defPack.setBody("{  try {    __definePackage($1, $2, $3);  }  catch (IllegalArgumentException e) {    int i = $1.lastIndexOf('.');    if (i >= 0) {      if (getPackage($1.substring(0, i)) == null) {        throw e;      }    }  }}");
    }
  }
  

  private void processFinding(ClassPool pool, CtClass ctClass)
    throws CannotCompileException, NotFoundException
  {
    // Lookup order is the already-loaded class, then the integration's reloadable class, then the
    // original body. A LinkageError from the reloadable lookup is tolerated only if the class has
    // since become loaded; otherwise it is rethrown.
    ctClass.getDeclaredMethod("findLocalClass",
      pool.get(new String[] { String.class.getName() })).insertBefore("Class result = findLoadedClass($1);if (result != null)  return result;try {  result = integration.findReloadableClass($0, $1);  if (result != null)    return result;}catch (LinkageError e) {  result = findLoadedClass($1);  if (result != null)    return result;  throw e;}");
    


    try
    {
      // Both resource methods are optional. When the integration reports a name as replaced, its
      // own lookup answers instead of the original body.
      ctClass.getDeclaredMethod("findResource",
        pool.get(new String[] { String.class.getName() })).insertBefore("{  if (integration.isResourceReplaced($0, $1)) {    return integration.findResource($0, $1);  }}");

    }
    catch (NotFoundException localNotFoundException1) {}
    
    try
    {
      ctClass.getDeclaredMethod("findResources",
        pool.get(new String[] { String.class.getName() })).insertBefore("{  if (integration.isResourceReplaced($0, $1))    return integration.findResources($0, $1);}");

    }
    catch (NotFoundException localNotFoundException2) {}
    
    // getClassResource maps a class name to its finder path, for example "a.b.C" to "a/b/C.class".
    // ByteArraySource results are wrapped as WebLogicBytecodeResource; others are converted from
    // their URL, and a resource whose URL file part is exactly ".class" yields null.
    ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {  Source src = this.finder.getSource(className.replace('.','/') +\".class\");  if (src == null) {    return null;  }  if (src instanceof ByteArraySource) {    return new WebLogicBytecodeResource(src, className);   }  Resource resource = ResourceUtil.asResource(src.getURL());  if (resource != null && \".class\".equals(resource.toURL().getFile())) {    return null;  }  return resource;}", ctClass));
    



    ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {  return ResourceUtil.asResource(findResource(name));}", ctClass));
    
    ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {  return ResourceUtil.asResources(findResources(name));}", ctClass));
  }
  

  /**
   * Applies only when the loader declares doPreProcess; otherwise getDeclaredMethod throws and no
   * processor wiring is added.
   */
  private void processInstrumentation(ClassPool pool, CtClass cc)
    throws CannotCompileException
  {
    try
    {
      cc.getDeclaredMethod("doPreProcess");
      cc.addInterface(pool.get(ClassBytecodeProcessor.class.getName()));
      
      CtConstructor[] cons = cc.getDeclaredConstructors();
      for (int i = 0; i < cons.length; i++) {
        if ((!isSpecialConstructor(cons[i])) && 
          (cons[i].callsSuper())) {
          // Each instance registers itself with the integration as a bytecode processor through
          // WeakUtil.weakCBP, on the same constructors chosen in process.
          cons[i].insertAfter("integration.addIntegrationProcessor($0, " + WeakUtil.class.getName() + ".weakCBP($0), true);");

        }
        
      }
      
      CtMethod defineMethod = cc.getDeclaredMethod("defineClass");
      defineMethod.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("defineClass".equals(m.getMethodName())) {
            // Every defineClass call inside defineClass is bracketed: enter marks this loader and
            // class name $1 as active before the call proceeds.
            m.replace("{" + ClassLoaderBytecodeProcessorMonitor.class.getName() + ".enter(this, $1);  $_ = $proceed($$);}");
          }
          
        }
      });
      // exit is inserted as a finally block, so the active mark is cleared even when defining the
      // class throws.
      defineMethod.insertAfter("" + ClassLoaderBytecodeProcessorMonitor.class.getName() + ".exit(this, $1);", true);
      
      // While the monitor reports this class as being defined by the loader, process returns the
      // bytes unchanged. Otherwise the bytes go through doPreProcess with slashes turned to dots,
      // for example "a/b/C" becomes "a.b.C".
      cc.addMethod(CtNewMethod.make("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {  if (" + ClassLoaderBytecodeProcessorMonitor.class.getName() + ".isActive(cl, classname)) {    return bytecode;  }  return doPreProcess(bytecode, classname.replace('/', '.'));}", cc));
    }
    catch (NotFoundException e) {}
  }
  

  private void processClasspath(ClassPool pool, CtClass cc)
    throws CannotCompileException
  {
    pool.importPackage("java.net");
    try {
      // getFinderClassPath is patched when present. getClassPath is patched only if it does not
      // call getFinderClassPath itself, so integration URLs are not added twice to one result.
      CtMethod m = cc.getDeclaredMethod("getFinderClassPath");
      
      processClasspathMethod(m);
    } catch (NotFoundException localNotFoundException) {}
    
    try {
      CtMethod m = cc.getDeclaredMethod("getClassPath");
      if (!callsMethod(m, "getFinderClassPath")) {
        processClasspathMethod(m);
      }
    } catch (NotFoundException localNotFoundException1) {}
  }
  

  private void processClasspathMethod(CtMethod m)
    throws CannotCompileException
  {
    // $_ is the original return value. When the integration has URLs for this loader, they are
    // turned into a class path string and combined with $_ by concatClassPath. Any Throwable is
    // logged, and the original value is returned.
    m.insertAfter("{   try {    URL[] urls = integration.getRebelURLs($0, false);    if (urls != null) {      $_ = ResourceUtil.concatClassPath(ResourceUtil.toClassPath(urls), $_);    }  } catch (Throwable t) {    jrLogger.error(\"\", t);  }}");
  }
  

  private boolean callsMethod(CtMethod m, final String name)
    throws CannotCompileException
  {
    // The editor records a match and replaces nothing, so instrument only scans the method. The
    // one-element array lets the anonymous class set the result.
    final boolean[] res = { false };
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (name.equals(m.getMethodName())) {
          res[0] = true;
        }
      }
    });
    return res[0];
  }
}
