/*
 * Turns a class-loader class into a ClassResourceSource and ties its lifecycle to the integration:
 * instances are registered from super-calling constructors, unregistered in close(boolean) and
 * reinitialized after adoptCodeSource. Hooks prepended to findLocalClass, findLocalResource and
 * addAllLocalResources let reloadable classes and replaced resources take precedence over the
 * loader's own. Three added lookup methods search the loader's codeSources through the default
 * code-source policy. If a preprocessor field is declared, the loader also becomes a bytecode
 * processor that feeds class bytes through it.
 */
package org.zeroturnaround.javarebel.integration.oc4j;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor;

public class PolicyClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {



  public void process(ClassPool pool, ClassLoader loader, CtClass cc)
      throws Exception {
    if ("com.oracle.classloader.PolicyClassLoader".equals(cc.getClassFile().getSuperclass())) {
      LoggerFactory.getLogger("OC4J").info("skip PolicyClassLoader, this is WebLogic");
      return;
    }
    // A loader that is already its own ClassResourceSource (this patch, or the server installer's)
    // is left as it is: the interface and getClassResource added again would clash.
    if (JavassistUtil.implementsInterface(cc, ClassResourceSource.class.getName())) {
      LoggerFactory.getLogger("SDK-CBP").info("Class: {} already patched, skipping: {}", cc.getName(), getClass().getName());
      return;
    }

    pool.importPackage("java.util");
    pool.importPackage("java.net");

    //add OC4J classes
    pool.importPackage("oracle.classloader");

    //add JRebel classes 
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.support");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");

    //@formatter:off
    CtClass iface = pool.get(ClassResourceSource.class.getName());
    // Everything from here changes the class, so the two early returns above are the only way out
    // untouched; a missing findLocalClass, findLocalResource or addAllLocalResources later throws
    // NotFoundException out of process.
    cc.addInterface(iface);

    // instrument constructors
    CtConstructor[] constructors = cc.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // callsSuper excludes constructors that delegate through this(...), so a chain of
      // constructors registers the loader once, at the end of the super-calling one's body.
      if (constructors[i].callsSuper()) {
        // register loader 
        constructors[i].insertAfter(
            "IntegrationFactory.getInstance().registerClassLoader(this, this);"
        );
      }
    }

    //instrument close loader
    try {
      CtMethod m = cc.getDeclaredMethod("close", 
          pool.get(new String[] {Boolean.TYPE.getName()}));
      
      m.insertBefore("IntegrationFactory.getInstance().unregisterClassLoader(this);");
      
    } catch (NotFoundException ignored) {
      // method absent, just ignore
    }
    
    // instrument re-init
    try {
      CtMethod m = cc.getDeclaredMethod("adoptCodeSource");
      m.insertAfter(
          "{"+
              "  IntegrationFactory.getInstance().reinitializeClassLoader($0);"+
              "}"
      );
    } catch (NotFoundException ignored) {
      // method absent, just ignore
    }              

    // instrument class loader to look up reloadable classes first
    CtMethod m = cc.getDeclaredMethod("findLocalClass");
    // $2 is the class name; a non-null findReloadableClass result returns before the loader's own
    // search, while a ClassNotFoundException is swallowed so the original body still runs, and
    // other exceptions propagate.
    m.insertBefore(
        "{"+
            "      try {"+
            "        Class result = "+
            "          org.zeroturnaround.javarebel.IntegrationFactory.getInstance()"+
            "            .findReloadableClass($0, $2);"+
            "        if (result != null) {"+
            "          return result;"+
            "        }"+
            "      } catch (ClassNotFoundException e) {"+            
            "      }"+
        "}"
    );

    // instrument the findLocalResource of classloader
    m = cc.getDeclaredMethod("findLocalResource");
    // For a replaced resource the integration's findResource result is returned as is, even when
    // null, and the loader's own lookup is skipped.
    m.insertBefore(
        "{"+
            "  Integration integration = IntegrationFactory.getInstance();"+
            "  if (integration.isResourceReplaced($0, $2)) {"+
            "    return integration.findResource($0, $2);"+
            "  }"+
            "}"
    );

    // instrument the addAllLocalResources of classloader
    m = cc.getDeclaredMethod("addAllLocalResources");
    // A replaced name adds only the integration's resources, converted to URLs, to the collection
    // passed as the third argument and returns, so none of the loader's own matches join them.
    m.insertBefore(
          "{"+
            "  Integration integration = IntegrationFactory.getInstance();"+
            "  if (integration.isResourceReplaced($0, $2)) {"+
            "    URL[] result = ResourceUtil.toURLs(integration.findResources($0, $2));"+
            "    for (int i = 0; i < result.length; i++) {"+
            "      $3.add(result[i]);"+
            "    }"+
            "    return;"+
            "  }"+
            "}"
    );

    // implement getClassResource
    String impl = 
      "public org.zeroturnaround.javarebel.Resource getClassResource(String className) {"+    
      "  if (searchPolicy.getClass().getName().endsWith(\"JVMSearchPolicy\"))"+    
      "    return null;"+    
      "  final String resourcePath = className.replace('.', '/') + \".class\";"+    
      "  URL url = CodeSourceSearchPolicy.DEFAULT.findResourceURL(resourcePath, $0.codeSources);"+
      "  if (url == null) return null;"+
      "  return ResourceUtil.asResource(url);"+
      "}";

    // getClassResource maps a class name to a path, e.g. a.b.C to a/b/C.class, then searches
    // codeSources; a search policy whose class name ends with JVMSearchPolicy, or no match, gives
    // null.
    cc.addMethod(CtNewMethod.make(impl, cc));

    // implement getLocalResource
    impl = 
      "public org.zeroturnaround.javarebel.Resource getLocalResource(String resourcePath) {"+    
      "  if (searchPolicy.getClass().getName().endsWith(\"JVMSearchPolicy\"))"+    
      "    return null;"+        
      "  URL url = CodeSourceSearchPolicy.DEFAULT.findResourceURL(resourcePath, $0.codeSources);"+
      "  if (url == null) return null;"+
      "  return ResourceUtil.asResource(url);"+
      "}";
    cc.addMethod(CtNewMethod.make(impl, cc));

    // implement getLocalResources
    impl = 
      "public org.zeroturnaround.javarebel.Resource[] getLocalResources(String resourcePath) {"+    
      "  if (searchPolicy.getClass().getName().endsWith(\"JVMSearchPolicy\"))"+    
      "    return null;"+    
      "  List resources = new ArrayList();"+
      "  CodeSourceSearchPolicy.DEFAULT.findAllResourceURLs(resourcePath, this.codeSources, resources);"+
      "  org.zeroturnaround.javarebel.Resource[] result = new org.zeroturnaround.javarebel.Resource[resources.size()];"+
      "  for (int i = 0; i < result.length; i++) {"+
      "    result[i] = ResourceUtil.asResource((URL) resources.get(i));"+
      "  }"+
      "  return result;"+
      "}";

    // getLocalResources gives an empty array when nothing matches and null under that search
    // policy; found URLs are wrapped in the order the policy collected them.
    cc.addMethod(CtNewMethod.make(impl, cc));

    // insertBefore puts code at the start of the current body, so the __className assignment added
    // there runs ahead of the reloadable-class lookup inserted above.
    processInstrumentation(pool, cc);
  }

  /**
   * Applies only when a field named preprocessor is declared; without one the class gets neither
   * the ClassBytecodeProcessor interface nor any change below.
   */
  private void processInstrumentation(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
    // only loaders with a preprocessor field support instrumentation
    try
    {
      cc.getDeclaredField("preprocessor");
    }
    catch (NotFoundException ignored)
    {
      return;
    }
    // support instrumentation
    // add interface
    CtClass iface = pool.get(ClassBytecodeProcessor.class.getName());
    cc.addInterface(iface);

    // register on constructor
    CtConstructor[] constructors = cc.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      constructors[i].insertAfter(
          "IntegrationFactory.getInstance().addIntegrationProcessor($0, " + WeakUtil.class.getName() + ".weakCBP($0), true);"
      );
    }

    // instrument to see what is being defined
    CtMethod m = cc.getDeclaredMethod("findLocalClass");
    // Inside the defineClass replacement $2 refers to defineClass's own arguments, so the name
    // findLocalClass was asked for is saved in this local first for enter to read.
    m.addLocalVariable("__className", pool.get(String.class.getName()));
    m.insertBefore("{__className = $2;}");
    m.instrument(new ExprEditor()
    {
      public void edit(MethodCall call) throws CannotCompileException
      {
        if ("defineClass".equals(call.getMethodName()))
        {
          call.replace("{" + ClassLoaderBytecodeProcessorMonitor.class.getName() + ".enter(this, __className);" + "  $_ = $proceed($$);}");
        }
      }
    });
    // The true flag inserts exit as a finally block, so it runs on every exit from findLocalClass,
    // thrown exceptions included.
    m.insertAfter(ClassLoaderBytecodeProcessorMonitor.class.getName() + ".exit(this, $2);", true);

    // implement process
    String impl = 
      "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) { " +
      "  if (" + ClassLoaderBytecodeProcessorMonitor.class.getName() + ".isActive(cl, classname)) " +
      "    return bytecode;" +
      "  if (this.preprocessor != null) { " +
      "    byte[] transformedBytes = this.preprocessor.processClass(classname, bytecode, 0, bytecode.length, null, this);" +
      "    if (transformedBytes != null) { " +
      "       bytecode = transformedBytes; " +
      "     } " +
      "  }" +
      "  return bytecode; " +
      "}";
    // While the monitor reports this loader and name as active the bytes pass through unchanged;
    // otherwise processClass gets the whole array, e.g. offset 0 and length 500 for a 500-byte
    // class, and a null result keeps the input bytes.
    cc.addMethod(CtNewMethod.make(impl, cc));
  }
}
