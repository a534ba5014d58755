/*
 * Patches a URL-based class loader so that, once VmBooted.booted is true, its class and resource
 * lookups first consult the integration. findClass, findResource and findResources get prologues
 * that register the loader with ClassLoaderRegistry and may return early with a reloadable result.
 * The defineClass calls inside the loader's defineClass(String, Resource...) and findClass methods
 * are edited so their bytes pass through BootstrapClasses. addURL triggers reinitialization of the
 * loader, and one defineClass(String, Resource...) overload records which resource each class came
 * from. Every injected block tests VmBooted.booted itself, so before boot the loader behaves as
 * unpatched.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;

import java.net.URL;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ClassLoaderProcessor2 extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, final ClassLoader loader, CtClass ctClass) throws Exception {
    // Lets the injected source below name IntegrationFactory and Integration without a package, so
    // these imports must be in place before any insertBefore or insertAfter compiles that source.
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.generic");

    instrumentFindClass(pool, ctClass);
    instrumentFindResource(pool, ctClass);
    instrumentFindResources(pool, ctClass);
    instrumentDefineClassMethods(pool, ctClass);

    // URLClassLoader.addURL(URL url)
    ctClass.getDeclaredMethod("addURL", pool.get(new String[] {URL.class.getName()}))
        .insertAfter("if (" + VmBooted.class.getName() + ".booted) {" +
            " IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
            "}");

    // Record the resource each class is defined from
    CtMethod dcof = JavassistUtil.getDeclaredMethod(ctClass, "defineClass", "java.lang.String", "sun.misc.Resource", "boolean");
    // Tries the three defineClass(String, Resource[, boolean]) shapes in turn, first the two with
    // sun.misc.Resource and then the one with jdk.internal.loader.Resource; the first match is
    // used.
    if (dcof == null) {
      dcof = JavassistUtil.getDeclaredMethod(ctClass, "defineClass", "java.lang.String", "sun.misc.Resource");
    }
    if (dcof == null) {
      dcof = JavassistUtil.getDeclaredMethod(ctClass, "defineClass", "java.lang.String", "jdk.internal.loader.Resource");
    }
    // When no shape matches, resource recording is skipped with no error.
    if (dcof != null) {
      // Here $0 is the loader, $1 the class name and $2 the Resource. The code runs before the
      // body, so the resource is recorded even if defining the class later fails.
      dcof.insertBefore("if (" + VmBooted.class.getName() + ".booted) { " +
                        " IntegrationFactory.getInstance().recordClassResource($0, $1, $2.getURL());" +
                        "}");
    }
  }

  /**
   * Only the sun.misc.Resource descriptors are tried here, with and without the trailing boolean;
   * each one that exists gets its nested defineClass calls edited by DefineClassEditor.
   */
  private void instrumentDefineClassMethods(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    instrumentDefineClassByDescriptor(pool, ctClass, "(Ljava/lang/String;Lsun/misc/Resource;)Ljava/lang/Class;");
    instrumentDefineClassByDescriptor(pool, ctClass, "(Ljava/lang/String;Lsun/misc/Resource;Z)Ljava/lang/Class;");
  }

  private void instrumentDefineClassByDescriptor(ClassPool pool, CtClass ctClass, String descriptor) throws CannotCompileException, NotFoundException {
    // the method may be missing
    try {
      // An absent overload surfaces as NotFoundException and is swallowed, so one processor serves
      // loaders that declare either descriptor, both or neither.
      CtMethod dc = JavassistUtil.getDeclaredMethodByDescriptor(ctClass, "defineClass", descriptor);
      dc.instrument(new DefineClassEditor(this));
    } catch (NotFoundException e) {
      // ignore
    }
  }

  /**
   * Instruments {@link ClassLoader#findClass(String)} that is only called if the class wasn't found before.
   */
  private void instrumentFindClass(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // getDeclaredMethod throws NotFoundException when findClass(String) is not declared in this
    // class, which fails the whole process call.
    CtMethod fc = ctClass.getDeclaredMethod("findClass", pool.get(new String[] {String.class.getName()}));

    // When an acc field exists, its value is passed to ReloadableClassFinder; otherwise the
    // integration's own findReloadableClass is used. In both cases a non-null result returns at
    // once and the loader's normal search never runs.
    if (!JavassistUtil.hasDeclaredField(ctClass, "acc")) {
      // no "acc" field
      fc.insertBefore("if (" + VmBooted.class.getName() + ".booted) { " +
          "  " + ClassLoaderRegistry.class.getName() + ".register($0);" +
          "  Class result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
          "  if (result != null)" +
          "    return result;" +
          "}");
    } else {
      // pass the loader's "acc" field along
      fc.insertBefore("if (" + VmBooted.class.getName() + ".booted) { " +
          "  " + ClassLoaderRegistry.class.getName() + ".register($0);" +
          "  Class result = " + ReloadableClassFinder.class.getName() + ".findReloadableClass($0, $1, acc);" +
          "  if (result != null)" +
          "    return result;" +
          "}");
    }

    // Also edits the findClass body so that defineClass(String, byte[], CodeSource, Manifest)
    // calls get their bytes from BootstrapClasses.
    fc.instrument(new DefineClassManifestEditor(this));
  }

  private void instrumentFindResource(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // When the integration reports the name as replaced, its findResource result is returned and
    // the loader's own lookup is skipped; otherwise the method body runs as before.
    CtMethod cm = ctClass.getDeclaredMethod("findResource", pool.get(new String[] {String.class.getName()}));
    // 0 - "this";
    // 1 - name;
    cm.insertBefore("if (" + VmBooted.class.getName() + ".booted) { " +
        "  " + ClassLoaderRegistry.class.getName() + ".register($0);" +
        "  Integration integration = IntegrationFactory.getInstance();" +
        "  if (integration.isResourceReplaced($0, $1)) {" +
        "    return integration.findResource($0, $1);" +
        "  }" +
        "}");
  }

  private void instrumentFindResources(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Same pattern as findResource, but it returns the integration's findResources result for a
    // replaced name.
    CtMethod cm = ctClass.getDeclaredMethod("findResources", pool.get(new String[] {String.class.getName()}));
    // 0 - "this";
    // 1 - name;
    cm.insertBefore("if (" + VmBooted.class.getName() + ".booted) { " +
        "  " + ClassLoaderRegistry.class.getName() + ".register($0);" +
        "  Integration integration = IntegrationFactory.getInstance();" +
        "  if (integration.isResourceReplaced($0, $1)) {" +
        "    return integration.findResources($0, $1);" +
        "  }" +
        "}");
  }

}
