/*
 * Instruments a class loader class so the integration can register it after construction,
 * unregister it on close, reinitialize it after adoptCodeSource, and answer class and resource
 * lookups before the loader's own search does. Three methods are added to implement
 * ClassResourceSource, and they search the loader's codeSources. process makes its required edits
 * first and then calls processInstrumentation. That step applies only when the class declares a
 * preprocessor field. It makes the loader a ClassBytecodeProcessor that runs that preprocessor,
 * and uses MonitorUtil markers around defineClass in findLocalClass so that process returns the
 * bytecode unchanged while that call is active.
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
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class PolicyClassLoaderCBP
  extends JavassistClassBytecodeProcessor
{
  public void process(ClassPool cp, ClassLoader loader, CtClass ct)
    throws Exception
  {
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("oracle.classloader");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ct.addInterface(cp.get(ClassResourceSource.class.getName()));

    CtConstructor[] ctcarr = ct.getDeclaredConstructors();
    for (int i = 0; i < ctcarr.length; i++) {
      // Only constructors that call super, and not this(...), get the call, so an instance is
      // registered once even when constructors chain.
      if (ctcarr[i].callsSuper()) {
        ctcarr[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader(this, this);");
      }
    }

    try {
      // close(boolean) and adoptCodeSource are optional. A NotFoundException is ignored, so
      // classes without them still get the other edits.
      CtMethod closeMethod = ct.getDeclaredMethod("close", new CtClass[] { cp.get(Boolean.TYPE.getName()) });
      closeMethod.insertBefore("IntegrationFactory.getInstance().unregisterClassLoader(this);");
    } catch (NotFoundException e) {
    }
    try {
      CtMethod adoptCodeSourceMethod = ct.getDeclaredMethod("adoptCodeSource");
      adoptCodeSourceMethod.insertAfter(
        "{" +
        "  IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
        "}");
    }
    catch (NotFoundException e)
    {
    }

    // findLocalClass, findLocalResource and addAllLocalResources are required, and a missing one
    // throws NotFoundException out of process. $2 is the class name. A reloadable class is
    // returned at once, while null or ClassNotFoundException falls through to the original lookup.
    CtMethod findLocalClass = ct.getDeclaredMethod("findLocalClass");
    findLocalClass.insertBefore(
      "{" +
      "      try {" +
      "        Class result = " +
      "           org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" +
      "            .findReloadableClass($0, $2);" +
      "        if (result != null)" +
      "          return result;" +
      "      } catch (ClassNotFoundException e) {" +
      "      }" +
      "}");

    CtMethod findLocalResource = ct.getDeclaredMethod("findLocalResource");
    findLocalResource.insertBefore(
      "{" +
      "  Integration integration = IntegrationFactory.getInstance();" +
      "  if (integration.isResourceReplaced($0, $2))" +
      "    return integration.findResource($0, $2);" +
      "}");

    CtMethod addAllLocalResources = ct.getDeclaredMethod("addAllLocalResources");
    // $3 is the collection that receives URLs. Replaced resources are added to it, and the return
    // skips the original search, so the loader's own copies are not mixed in.
    addAllLocalResources.insertBefore(
      "{" +
      "  Integration integration = IntegrationFactory.getInstance();" +
      "  if (integration.isResourceReplaced($0, $2)) {" +
      "    URL[] result = ResourceUtil.toURLs(integration.findResources($0, $2));" +
      "    for (int i = 0; i < result.length; i++) {" +
      "      $3.add(result[i]);" +
      "    }" +
      "    return;" +
      "  }" +
      "}");

    // Returns null when the search policy's class name ends with JVMSearchPolicy. Otherwise, for
    // example, "com.foo.Bar" becomes "com/foo/Bar.class", which is looked up in codeSources.
    ct.addMethod(CtNewMethod.make("public org.zeroturnaround.javarebel.Resource getClassResource(String className) {" +
      "  if (searchPolicy.getClass().getName().endsWith(\"JVMSearchPolicy\"))" +
      "    return null;" +
      "  final String resourcePath = className.replace('.', '/') + \".class\";" +
      "  URL url = CodeSourceSearchPolicy.DEFAULT.findResourceURL(resourcePath, $0.codeSources);" +
      "  if (url == null) return null;" +
      "  return ResourceUtil.asResource(url);" +
      "}", ct));

    ct.addMethod(CtNewMethod.make("public org.zeroturnaround.javarebel.Resource getLocalResource(String resourcePath) {" +
      "  if (searchPolicy.getClass().getName().endsWith(\"JVMSearchPolicy\"))" +
      "    return null;" +
      "  URL url = CodeSourceSearchPolicy.DEFAULT.findResourceURL(resourcePath, $0.codeSources);" +
      "  if (url == null) return null;" +
      "  return ResourceUtil.asResource(url);" +
      "}", ct));

    // Returns an empty array when nothing matches, and null only under a JVMSearchPolicy.
    ct.addMethod(CtNewMethod.make("public org.zeroturnaround.javarebel.Resource[] getLocalResources(String resourcePath) {" +
      "  if (searchPolicy.getClass().getName().endsWith(\"JVMSearchPolicy\"))" +
      "    return null;" +
      "  List resources = new ArrayList();" +
      "  CodeSourceSearchPolicy.DEFAULT.findAllResourceURLs(resourcePath, this.codeSources, resources);" +

      "  org.zeroturnaround.javarebel.Resource[] result = new org.zeroturnaround.javarebel.Resource[resources.size()];" +
      "  for (int i = 0; i < result.length; i++) {" +
      "    result[i] = ResourceUtil.asResource((URL) resources.get(i));" +
      "  }" +
      "  return result;" +
      "}", ct));

    processInstrumentation(cp, ct);
  }

  private void processInstrumentation(ClassPool cp, CtClass ct)
    throws NotFoundException, CannotCompileException
  {
    try
    {
      // Used only as a presence check: without a preprocessor field the rest of the
      // instrumentation is skipped.
      ct.getDeclaredField("preprocessor");
    } catch (NotFoundException e) {
      return;
    }

    ct.addInterface(cp.get(ClassBytecodeProcessor.class.getName()));

    CtConstructor[] ctcarr = ct.getConstructors();
    for (int i = 0; i < ctcarr.length; i++) {
      // Each constructor returned by getConstructors registers the loader, wrapped by
      // WeakUtil.weakCBP, as an integration processor once it has been constructed.
      ctcarr[i].insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor($0, " + WeakUtil.class.getName() + ".weakCBP($0), true);");
    }

    CtMethod ctm = ct.getDeclaredMethod("findLocalClass");

    // Key built from the slash form of the class name plus the loader's identity hash, for example
    // "a.B" on a loader hashing to 42 gives "a/B42".
    ctm.addLocalVariable("__identity", cp.get(String.class.getName()));
    // exit is called on entry and again in the finally block added below. That block recomputes
    // the same key from $2 and $0.
    ctm.insertBefore("{" +
      "__identity = $2.replace('.', '/') + System.identityHashCode($0);" +
      MonitorUtil.class.getName() + ".exit(__identity);" +
      "}");
    ctm.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Only defineClass calls are wrapped, so the marker is entered just before the class is
        // defined.
        if ("defineClass".equals(m.getMethodName())) {
          m.replace(
            "{" + 
            MonitorUtil.class.getName() + ".enter(__identity);" + 
            "  $_ = $proceed($$);" + 
            "}");
        }
      }
    });
    // The true flag makes this code run even when findLocalClass throws.
    ctm.insertAfter(MonitorUtil.class.getName() + ".exit($2.replace('.', '/') + System.identityHashCode($0));", true);

    // If the marker for classname plus this loader's identity hash is active, the bytecode is
    // returned untouched. Otherwise the preprocessor runs over the whole array, and a null result
    // keeps the original bytes, as does a null preprocessor.
    ct.addMethod(CtNewMethod.make("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
      "   if (" + MonitorUtil.class.getName() + ".isActive(classname + System.identityHashCode($0)) ) {" +
      "    return bytecode;" +
      "  }" +
      "  if (this.preprocessor != null) {" +
      "    byte[] transformedBytes = this.preprocessor.processClass(classname, bytecode, 0, bytecode.length, null, this);" +
      "    if (transformedBytes != null) { " +
      "      bytecode = transformedBytes; " +
      "    } " +
      "  }" +
      "  return bytecode; " +
      "}", ct));
  }
}
