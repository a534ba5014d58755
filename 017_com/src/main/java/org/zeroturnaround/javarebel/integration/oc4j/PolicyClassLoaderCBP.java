/*
 * Rewrites a class-loader class with Javassist so an integration layer can register it, serve
 * reloadable classes and replaced resources ahead of its own lookup, and answer class and resource
 * queries from its code sources. process first imports packages for the injected snippets. It then
 * adds ClassResourceSource and the three methods that interface takes, and hooks the constructors,
 * close(boolean) and adoptCodeSource. It also puts lookups at the start of findLocalClass,
 * findLocalResource and addAllLocalResources. Last, processInstrumentation acts only when the
 * class has a preprocessor field: it makes the loader a ClassBytecodeProcessor and brackets
 * findLocalClass with monitor enter/exit calls, and the added process method consults that
 * monitor.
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
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor;

public class PolicyClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass)
      throws Exception {
    // These imports let the source strings below use short names such as IntegrationFactory, URL,
    // List, CodeSourceSearchPolicy and ResourceUtil. They must be in place before any
    // insertBefore, insertAfter or make call compiles those strings.
    pool.importPackage("java.util");
    pool.importPackage("java.net");
    pool.importPackage("oracle.classloader");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.support");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    ctClass.addInterface(pool.get(ClassResourceSource.class.getName()));
    
    CtConstructor[] ctors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctors.length; i++) {
      // Only constructors that call super get the hook, not those that delegate to this(...), so
      // registration runs once per instance even when constructors chain.
      if (ctors[i].callsSuper()) {
        ctors[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader(this, this);");
      }
    }
    // close(boolean) and adoptCodeSource are optional. When either is absent, the
    // NotFoundException is swallowed and the rewrite goes on.
    try {
      ctClass.getDeclaredMethod("close", pool.get(new String[] {
          boolean.class.getName()
      })).insertBefore("IntegrationFactory.getInstance().unregisterClassLoader(this);");
    } catch (NotFoundException e) {
      // no close(boolean) to instrument
    }
    try {
      // $0 is the loader itself. Because insertAfter is used without the finally flag,
      // reinitialization runs only when the original body returns normally.
      ctClass.getDeclaredMethod("adoptCodeSource").insertAfter("{  IntegrationFactory.getInstance().reinitializeClassLoader($0);}");
    } catch (NotFoundException e) {
      // no adoptCodeSource() to instrument
    }
    // This lookup has no catch, so a class without findLocalClass fails the whole process call. $2
    // is the requested class name. A reloadable class is returned before the loader's own search,
    // while a null result or ClassNotFoundException falls through to the original body.
    ctClass.getDeclaredMethod("findLocalClass").insertBefore("{"
            + "      try {"
            + "        Class result = "
            + "          org.zeroturnaround.javarebel.IntegrationFactory.getInstance()"
            + "           .findReloadableClass($0, $2);"
            + "        if (result != null)" + "          return result;"
            + "      } catch (ClassNotFoundException e) {" + "      }" + "}");
    // Once the integration says the resource is replaced, its answer is returned even if it is
    // null, and the original lookup is skipped.
    ctClass.getDeclaredMethod("findLocalResource").insertBefore(
            "{"
                    + "  Integration integration = IntegrationFactory.getInstance();"
                    + "  if (integration.isResourceReplaced($0, $2))"
                    + "    return integration.findResource($0, $2);" + "}");
    // $3 is the collection the original method fills. Replaced resources are added to it as URLs,
    // and the method returns before its own search runs.
    ctClass.getDeclaredMethod("addAllLocalResources").insertBefore(
        "{" + "  Integration integration = IntegrationFactory.getInstance();"
            + "  if (integration.isResourceReplaced($0, $2)) {"
            + "    URL[] result = ResourceUtil.toURLs(integration.findResources($0, $2));"
            + "    for (int i = 0; i < result.length; i++) {"
            + "      $3.add(result[i]);" + "    }" + "    return;" + "  }"
            + "}");

    // All three added methods return null for a loader whose search policy class name ends in
    // JVMSearchPolicy. Example: className a.b.C becomes the path a/b/C.class, which is looked up
    // in this loader's codeSources. No URL found gives null.
    ctClass.addMethod(CtNewMethod
        .make("public org.zeroturnaround.javarebel.Resource getClassResource(String className) {"
                + "  if (searchPolicy.getClass().getName()"
                + ".endsWith(\"JVMSearchPolicy\"))"
                + "    return null;"
                + "  final String resourcePath = className.replace('.', '/') + \".class\";"
                + "  URL url = CodeSourceSearchPolicy.DEFAULT"
                + ".findResourceURL(resourcePath, $0.codeSources);"
                + "  if (url == null) return null;"
                + "  return ResourceUtil.asResource(url);" + "}", ctClass));

    ctClass.addMethod(CtNewMethod
        .make("public org.zeroturnaround.javarebel.Resource getLocalResource(String resourcePath) {"
                + "  if (searchPolicy.getClass().getName()"
                + ".endsWith(\"JVMSearchPolicy\"))"
                + "    return null;"
                + "  URL url = CodeSourceSearchPolicy.DEFAULT"
                + ".findResourceURL(resourcePath, $0.codeSources);"
                + "  if (url == null) return null;"
                + "  return ResourceUtil.asResource(url);" + "}", ctClass));

    // Unlike the single-resource methods, this one gathers every matching URL into a list and
    // converts each of them. No match gives an empty array, while the JVMSearchPolicy case gives
    // null.
    ctClass
        .addMethod(CtNewMethod
            .make("public org.zeroturnaround.javarebel.Resource[] getLocalResources(String resourcePath) {"
                    + "  if (searchPolicy.getClass().getName()"
                    + ".endsWith(\"JVMSearchPolicy\"))"
                    + "    return null;"
                    + "  List resources = new ArrayList();"
                    + "  CodeSourceSearchPolicy.DEFAULT.findAllResourceURLs("
                    + "    resourcePath, this.codeSources, resources);"
                    + "  org.zeroturnaround.javarebel.Resource[] result ="
                    + " new org.zeroturnaround.javarebel.Resource[resources.size()];"
                    + "  for (int i = 0; i < result.length; i++) {"
                    + "    result[i] = ResourceUtil"
                    + ".asResource((URL) resources.get(i));" + "  }"
                    + "  return result;" + "}", ctClass));
    
    processInstrumentation(pool, ctClass);
  }
  
  private void processInstrumentation(ClassPool pool, CtClass ctClass)
      throws NotFoundException, CannotCompileException {
    // A loader without a preprocessor field gets no processor support, and the method stops here
    // with only the changes above applied.
    try {
      ctClass.getDeclaredField("preprocessor");
    } catch (NotFoundException e) {
      return;
    }
    ctClass.addInterface(pool.get(ClassBytecodeProcessor.class.getName()));
    // Each constructor returned by getConstructors registers the loader as a bytecode processor
    // for itself, wrapped by WeakUtil.weakCBP, with the last argument passed as true.
    CtConstructor[] ctors = ctClass.getConstructors();
    for (int i = 0; i < ctors.length; i++) {
      ctors[i].insertAfter("IntegrationFactory.getInstance()"
          + ".addIntegrationProcessor($0, "
          + WeakUtil.class.getName()
          + ".weakCBP($0), true);");
    }
    CtMethod findClassMethod = ctClass.getDeclaredMethod("findLocalClass");
    // __className keeps the requested name ($2) so that the defineClass replacement, which only
    // sees its own arguments, can pass it to the monitor.
    findClassMethod.addLocalVariable("__className",
        pool.get(String.class.getName()));
    findClassMethod.insertBefore("{__className = $2;}");
    // Every defineClass call inside findLocalClass is preceded by enter for this loader and name,
    // and the call itself proceeds with its original arguments.
    findClassMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m)
            throws CannotCompileException {
        if ("defineClass".equals(m.getMethodName())) {
          m.replace("{"
              + ClassLoaderBytecodeProcessorMonitor.class.getName()
              + ".enter(this, __className);"
              + "  $_ = $proceed($$);"
              + "}");
        }
      }
    });
    // The true flag makes exit run as a finally block, so it also runs when findLocalClass throws,
    // and it uses $2, the same name given to enter.
    findClassMethod.insertAfter(ClassLoaderBytecodeProcessorMonitor.class.getName()
        + ".exit(this, $2);", true);
    // While the monitor reports this loader and class as active, the bytes are returned untouched.
    // Otherwise they pass through preprocessor.processClass over the whole array, offset 0 to its
    // length, and a null result keeps the original bytes.
    ctClass.addMethod(CtNewMethod
        .make("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {"
            + "   if (" + ClassLoaderBytecodeProcessorMonitor.class.getName()
                + ".isActive(cl, classname)) {"
            + "    return bytecode;"
            + "  }"
            + "  if (this.preprocessor != null) {"
            + "    byte[] transformedBytes = this.preprocessor."
            + "processClass(classname, bytecode, 0, bytecode.length, null, this);"
            + "    if (transformedBytes != null) { "
            + "      bytecode = transformedBytes; "
            + "    } " + "  }" + "  return bytecode; " + "}", ctClass));
  }
}
