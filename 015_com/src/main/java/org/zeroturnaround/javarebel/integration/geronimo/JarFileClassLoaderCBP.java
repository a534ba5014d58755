/*
 * Instruments a jar file class loader so that the reload integration can see it. The loader is
 * made a ClassResourceSource and registered after each constructor. It asks the integration for
 * reloadable classes and replaced resources before doing its own lookups, is reinitialized when
 * URLs are added, and is unregistered on destroy. process runs these steps in order, after
 * importing the packages whose types the inserted source names without a package. Classes created
 * inside findClass get a further processor that records where each class resource was found.
 */
package org.zeroturnaround.javarebel.integration.geronimo;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JarFileClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, final ClassLoader cl, final CtClass cc) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    // The methods this interface declares are added later by processFinding.
    cc.addInterface(pool.get(ClassResourceSource.class.getName()));

    CtConstructor[] constructors = cc.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // $0 is the new loader, passed both as the loader and as its own resource source.
      constructor.insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, $0);");
    }

    processFinding(pool, cc);
    processUpdating(cc);
    processDestroy(cc);
  }

  private void processFinding(ClassPool pool, final CtClass cc) throws CannotCompileException,
      NotFoundException
  {
    // Only the overload taking one String is used; if it is missing, NotFoundException leaves
    // process.
    CtMethod findClass = cc.getDeclaredMethod("findClass", pool.get(new String[] {String.class.getName()}));
    // The inserted prologue first returns a class this loader already defined, then a reloadable
    // version from the integration. The original body runs only when both are null.
    findClass
        .insertBefore("{    Class result =      findLoadedClass($1);    if (result != null)      return result;    result =       IntegrationFactory.getInstance().findReloadableClass($0, $1);    if (result != null)      return result;}");

    findClass.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        // Matches new-expressions whose class name starts with this loader's name, such as Name$1,
        // and registers FindClassCBP under that name for when it is loaded.
        if (e.getClassName().startsWith(cc.getName())) {
          IntegrationFactory.getInstance().addIntegrationProcessor(e.getClassName(),
              new FindClassCBP());
        }
      }
    });

    // When the integration reports the name as replaced for this loader, its answer is returned
    // and the original body is skipped. A missing method is tolerated.
    try {
      cc.getDeclaredMethod("findResource", pool.get(new String[] {String.class.getName()}))
          .insertBefore("{"
            + "  Integration integration = IntegrationFactory.getInstance();"
            + "  if (integration.isResourceReplaced($0, $1))"
            + "    return integration.findResource($0, $1);"
            + "}");
    } catch (NotFoundException e) {}
    try {
      cc.getDeclaredMethod("internalfindResources",
          pool.get(new String[] {String.class.getName()})).insertBefore("{"
          + "  Integration integration = IntegrationFactory.getInstance();"
          + "  if (integration.isResourceReplaced($0, $1))"
          + "    return integration.findResources($0, $1);"
          + "}");
    } catch (NotFoundException e) {}

    cc.addMethod(CtNewMethod
        .make("public Resource getClassResource(String className) {  return ResourceUtil.getClassResource(this, className);}",
            cc));

    cc.addMethod(CtNewMethod.make(
        "public Resource getLocalResource(String name) {  return ResourceUtil.asResource(findResource(name));}",
        cc));

    // The generated getLocalResources calls internalfindResources when the class declares it, else
    // findResources. For example, with internalfindResources present the body becomes
    // ResourceUtil.asResources(internalfindResources(name)).
    String findResources = "findResources";
    try {
      cc.getDeclaredMethod("internalfindResources",
          pool.get(new String[] {String.class.getName()}));
      findResources = "internalfindResources";
    } catch (NotFoundException e) {}

    cc.addMethod(CtNewMethod
        .make("public Resource[] getLocalResources(String name) {"
          + "  return ResourceUtil.asResources(" + findResources + "(name));"
          + "}", cc));
  }

  private void processUpdating(CtClass cc) throws CannotCompileException {
    try {
      // Each URL addition first reinitializes this loader in the integration; each method is
      // optional.
      cc.getDeclaredMethod("addURL").insertBefore(
          "{  IntegrationFactory.getInstance().reinitializeClassLoader($0);}");
    } catch (NotFoundException e) {}
    try {
      cc.getDeclaredMethod("addURLs").insertBefore(
          "{  IntegrationFactory.getInstance().reinitializeClassLoader($0);}");
    } catch (NotFoundException e) {}
  }

  private void processDestroy(CtClass cc) throws CannotCompileException {
    try {
      // Unregistration runs before the loader's own teardown, and only if destroy exists.
      cc.getDeclaredMethod("destroy").insertBefore(
          "{  IntegrationFactory.getInstance().unregisterClassLoader($0);}");
    } catch (NotFoundException e) {}
  }

  /**
   * Applied to the classes found in findClass. In their run method each getResource call keeps its
   * result, and a non-null result's URL is recorded under the outer loader (this$0) and the
   * captured class name (val$className).
   */
  static class FindClassCBP extends CacheAwareJavassistClassBytecodeProcessor {
    public void process(ClassPool pool, ClassLoader cl, final CtClass cc) throws Exception {
      pool.importPackage("org.zeroturnaround.javarebel");
      pool.importPackage("org.zeroturnaround.javarebel.integration.util");
      final CtMethod run = cc.getDeclaredMethod("run");
      run.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          String methodName = m.getMethodName();
          if ("getResource".equals(methodName))
            m
                .replace("{  $_ = $proceed($$);"
                  + "  if ($_ != null) {"
                  + "    IntegrationFactory.getInstance().recordClassResource(this.this$0, this.val$className, $_.getUrl());"
                  + "  }"
                  + "}");
        }
      });
    }
  }
}
