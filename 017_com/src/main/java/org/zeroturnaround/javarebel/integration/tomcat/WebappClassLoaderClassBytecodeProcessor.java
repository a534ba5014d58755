/*
 * Rewrites a web application class loader with Javassist so it works with the integration. The
 * loader registers itself after start, unregisters before stop, and reinitializes before a
 * repository or jar is added. Class and resource lookups ask the integration first, and HashMap
 * lookups in findResourceInternal are forced to miss. When the loader declares a
 * byteCodePreprocessors field, it also becomes a ClassBytecodeProcessor that runs those
 * preprocessors over the class bytes it defines itself. process applies all steps in a fixed order
 * to one CtClass.
 */
package org.zeroturnaround.javarebel.integration.tomcat;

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
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class WebappClassLoaderClassBytecodeProcessor extends FindClassClassBytecodeProcessor {
  
  /**
   * The imported packages let the inserted source strings use short names such as
   * IntegrationFactory, Integration, ResourceUtil and FileResource. They must be imported before
   * any of the compile steps below.
   */
  public void process(ClassPool pool, ClassLoader cl, CtClass clazz) throws Exception {
    pool.importPackage("java.io");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("org.zeroturnaround.javarebel.support");
    
    processStart(pool, clazz);
    processStop(pool, clazz);
    processReinit(pool, clazz);
    processFinders(pool, clazz);
    disableResourceCache(pool, clazz);
    processBytecodeProcessors(pool, clazz);
  }

  private void processStart(ClassPool pool, CtClass clazz) throws CannotCompileException, NotFoundException {
    pool.importPackage("org.zeroturnaround.javarebel.integration.generic");
    // A missing start method throws NotFoundException out of process. insertAfter runs only on a
    // normal return, so the loader ($0) is registered once start has completed.
    CtMethod method = clazz.getDeclaredMethod("start");
    method.insertAfter("{"
      + "   IntegrationFactory.getInstance().registerClassLoader($0, new FindResourceClassResourceSource($0));"
      + "}");
  }

  private void processStop(ClassPool pool, CtClass clazz) throws CannotCompileException {
    try {
      // The unregister call runs before the loader's own stop logic. A class without stop is
      // accepted.
      clazz.getDeclaredMethod("stop").insertBefore("{"
        + "  IntegrationFactory.getInstance().unregisterClassLoader($0);"
        + "}");
    } catch (NotFoundException e) {
      // no stop method, nothing to unregister
    }
  }

  private void processReinit(ClassPool pool, CtClass clazz) throws CannotCompileException {
    try {
      // Each of the three hooks is optional on its own. Reinitialization runs before the
      // repository or jar is actually added.
      clazz.getDeclaredMethod("addRepository", pool.get(new String[] { "java.net.URL"})).insertBefore(
        "{  IntegrationFactory.getInstance().reinitializeClassLoader($0);}"
      );
    } catch (NotFoundException e) {
      // do nothing
    }
    try {
      clazz.getDeclaredMethod("addRepository", pool.get(new String[] { "java.lang.String", "java.io.File" })).insertBefore(
        "{  IntegrationFactory.getInstance().reinitializeClassLoader($0);}"
      );
    } catch (NotFoundException e) {
      // do nothing
    }
    try {
      clazz.getDeclaredMethod("addJar").insertBefore(
        "{  IntegrationFactory.getInstance().reinitializeClassLoader($0);}"
      );
    } catch (NotFoundException e) {
      // do nothing
    }
  }

  private void processFinders(ClassPool pool, CtClass clazz) throws CannotCompileException, NotFoundException {
    boolean loadClassContainsIntern = loadClassContainsIntern(clazz);
    // If loadClass calls String.intern, the inserted block locks on the interned class name.
    // Otherwise it locks on the loader itself.
    String lockObject = loadClassContainsIntern ? "$1.intern()" : "$0";

    // Inserted at the start of findClass. It returns an already loaded class first, then a
    // reloadable class from the integration. The original body runs only when both are null.
    clazz.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;").insertBefore(""
      + "{"
      + "  synchronized(" + lockObject + ") {"
      + "    Class result ="
      + "      findLoadedClass($1);"
      + "    if (result != null)"
      + "      return result;"
      + "    result = "
      + "      IntegrationFactory.getInstance().findReloadableClass($0, $1);"
      + "    if (result != null)"
      + "      return result;"
      + "  }"
      + "}"
    );
    // Prefers findResource(String, boolean) and falls back to findResource(String). If neither
    // exists, nothing is patched.
    CtMethod method = null;
    try {
      method = clazz.getDeclaredMethod("findResource", pool.get(new String[] {String.class.getName(), Boolean.TYPE.getName()}));
    } catch (NotFoundException e) {
      // fall back to the single-argument variant below
    }
    if (method == null) {
      try {
        method = clazz.getDeclaredMethod("findResource", pool.get(new String[] {String.class.getName()}));
      } catch (NotFoundException e) {
        // no findResource to patch
      }
    }
    if (method != null) {
      // For a name the integration reports as replaced, its URL is returned and the original
      // lookup is skipped.
      method.insertBefore(""
        + "{"
        + "  Integration integration = IntegrationFactory.getInstance();"
        + "  if (integration.isResourceReplaced($0, $1))"
        + "    return integration.findResource($0, $1);"
        + "}");
    }

    try {
      clazz.getDeclaredMethod("findResources", pool.get(new String[] {String.class.getName()})).insertBefore(""
        + "{"
        + "  Integration integration = IntegrationFactory.getInstance();"
        + "  if (integration.isResourceReplaced($0, $1))"
        + "    return integration.findResources($0, $1);"
        + "}");
    } catch (NotFoundException e) {
      // do nothing
    }
    
    // setBody replaces findLoadedResource completely. The name goes through the patched
    // findResource, so replaced resources come first. A missing resource or a directory gives
    // null; otherwise the result is a stream over the resource bytes.
    clazz.getDeclaredMethod("findLoadedResource").setBody(""
      + "{"
      + "   java.net.URL url = findResource($1);"
      + "  if (url == null)"
      + "    return null;"
      + "  Resource r = ResourceUtil.asResource(url);"
      + "  if (r instanceof FileResource && ((FileResource)r).getFile().isDirectory())"
      + "    return null;"
      + "  return new ByteArrayInputStream(r.getBytes());"
      + "}");
    
    CtMethod getResourceMethod = clazz.getDeclaredMethod("getResource");
    // The argument is copied into __name at entry. Inside the call replacement below, $1 would
    // mean the edited call's argument, not getResource's own parameter.
    getResourceMethod.addLocalVariable("__name", pool.get(String.class.getName()));
    getResourceMethod.insertBefore(""
        + "{"
        + "  __name = $1;"
        + "}");
    
    clazz.getDeclaredMethod("getResource").instrument(new ExprEditor() {
      public void edit(MethodCall mCall) throws CannotCompileException {
        // Only calls resolved to java.lang.ClassLoader.getResource are redirected. Other calls
        // inside getResource keep their behavior.
        if( mCall.getClassName().equals("java.lang.ClassLoader") && mCall.getMethodName().equals("getResource") ) {
          mCall.replace("{"
              + "  Integration integration = IntegrationFactory.getInstance();"
              + "  if (integration.isResourceReplaced(this, __name))"
              + "    $_ = integration.findResource(this, __name);"
              + "  else"
              + "    $_ = $proceed($$);"
              + "}");
        }
      }
    });    
  }

  private boolean loadClassContainsIntern(CtClass clazz) throws NotFoundException, CannotCompileException {
    // getMethod throws NotFoundException if loadClass(String, boolean) is absent. The editor never
    // replaces anything, so instrument only scans the calls and sets found on any String.intern
    // call.
    final CtMethod loadClassMethod = clazz.getMethod("loadClass", "(Ljava/lang/String;Z)Ljava/lang/Class;");
    class InternCallFinder extends ExprEditor {
      public boolean found;
      public void edit(MethodCall mc) throws CannotCompileException {
        if (mc.getClassName().equals("java.lang.String") && mc.getMethodName().equals("intern")) {
          this.found = true;
        }
      }
    };
    InternCallFinder internCallFinder = new InternCallFinder();
    loadClassMethod.instrument(internCallFinder);
    return internCallFinder.found;
  }
  
  private void disableResourceCache(ClassPool pool, CtClass clazz) throws CannotCompileException, NotFoundException {
    CtMethod method = null;

    try {
      method = clazz.getDeclaredMethod("findResourceInternal", pool.get(new String[] { String.class.getName(), String.class.getName(), Boolean.TYPE.getName() }));
    } catch (NotFoundException e) {
      // fall back to the two-argument variant below
    }
    if (method == null) {
      // This second lookup is not caught, so a class with neither variant makes process fail with
      // NotFoundException.
      method = clazz.getDeclaredMethod("findResourceInternal", pool.get(new String[] { String.class.getName(), String.class.getName() }));
    }

    // Skip cached resource entries so resources are always looked up anew.
    method.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Every HashMap.get call in the method is replaced with null, not only the cache lookup.
        if (m.getClassName().equals("java.util.HashMap") && m.getMethodName().equals("get")) {
          m.replace("{"
            + "  $_ = null;"
            + "}");
        } 
      }
    });
    
    // Records the source of a found entry when the path ends in .class but the name does not. For
    // example, name "com.a.B" with path "com/a/B.class" is recorded, but name "x.class" is
    // skipped.
    method.insertAfter("{"
    + "  if ($_ != null && $1 != null && $2 != null && $2.endsWith(\".class\") && !$1.endsWith(\".class\")) {"
    + "    IntegrationFactory.getInstance().recordClassResource($0, $1, $_.source);"
    + "  }"
    + "}");
  }
  
  private void processBytecodeProcessors(ClassPool pool, CtClass clazz) throws CannotCompileException, NotFoundException {
    try {
      // The field is only checked for presence. A NotFoundException here or later in this method
      // skips the remaining changes through the catch at the end.
      clazz.getDeclaredField("byteCodePreprocessors");
    
      // add interface
      clazz.addInterface(pool.get(ClassBytecodeProcessor.class.getName()));
    
      // add constructor lines
      CtConstructor[] ctors = clazz.getConstructors();
      for (int i = 0; i < ctors.length; i++) {
        // Each constructor, after it finishes, registers the loader as an integration processor,
        // wrapped by WeakUtil.weakCBP.
        ctors[i].insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor(" + WeakUtil.class.getName() + ".weakCBP($0), true);");
      }
      // __monitor is a per-thread flag. findClass clears it on entry and sets it to "f" when it
      // calls Class.getResource. While the flag is set, process returns bytes unchanged.
      clazz.addField(new CtField(pool.get(ThreadLocal.class.getName()), "__monitor", clazz), "new " + ThreadLocal.class.getName() + "()");
    
      CtMethod method = clazz.getDeclaredMethod("findClass");
      method.insertBefore("{"
        + "  __monitor.set(null);"
        + "}");
      method.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getClassName().equals("java.lang.Class") && m.getMethodName().equals("getResource")) {
            m.replace("{"
              + "  __monitor.set(\"f\");"
              + "  $_ = $proceed($$);"
              + "}");
          } 
        }
      });

      // add preprocess method
      CtClass iface;
      // Creating the interface in the pool lets the process source below compile its cast and its
      // preprocess call.
      iface = pool.makeInterface("com.sun.appserv.BytecodePreprocessor");
      iface.addMethod(CtNewMethod.make("public abstract byte[] preprocess(String className, byte[] classBytes);", iface));

      // add process method
      pool.importPackage("java.util");
      // Bytes pass through unchanged unless cl is this loader and the monitor is unset. Otherwise
      // each preprocessor, in iteration order, gets className + ".class" and the previous output;
      // for example "com.a.B" becomes "com.a.B.class".
      clazz.addMethod(CtNewMethod.make(""
        + "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {"
        + "  if ($0 != cl || __monitor.get() != null) {"
        + "    return bytecode;"
        + "  }"
        + "  if (!this.byteCodePreprocessors.isEmpty()) { " 
        + "    String resourceName = classname + \".class\";"
        + "    for (Iterator i = this.byteCodePreprocessors.iterator(); i.hasNext(); ) { "
        + "      com.sun.appserv.BytecodePreprocessor preprocessor = (com.sun.appserv.BytecodePreprocessor)i.next(); "
        + "      bytecode = preprocessor.preprocess(resourceName, bytecode); "
        + "    } "
        + "  } "
        + "  return bytecode; "
        + "}", clazz));
    } catch (NotFoundException e) {
      // no bytecode preprocessor support in this class loader
    }
  }
}
