/*
 * Rewrites Ant's class loader bytecode so that it works with the reloading integration. The
 * rewrite adds the ClassResourceSource interface and registers each loader instance after
 * construction. The integration gets first say on class lookups, and on single and multiple
 * resource lookups whenever it reports a name as replaced. The added getLocalResource then backs
 * the rewritten loadResource.
 */
package org.zeroturnaround.javarebel.integration.ant;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * CBP for "org.apache.tools.ant.AntClassLoader" that adds ClassResourceSource support.
 */
public class AntClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader tccl, CtClass clazz) throws Exception {
    // These imports let the source strings below use short names such as IntegrationFactory,
    // Resource, File and Enumeration; without them Javassist could not compile those strings.
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.apache.tools.ant");
    cp.importPackage("org.apache.tools.ant.util");

    // implements ClassResourceSource
    clazz.addInterface(cp.get(ClassResourceSource.class.getName()));

    CtConstructor[] ctrs = clazz.getDeclaredConstructors();
    for (int i = 0; i < ctrs.length; i++) {
      // Only constructors that call super get the registration, so one that delegates through
      // this(...) does not register the same instance twice; insertAfter runs the call once
      // construction has finished.
      if (ctrs[i].callsSuper()) {
        ctrs[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader(this, this);");
      }
    }

    // try findReloadableClass first
    // findClassInComponents(String name)
    clazz.getDeclaredMethod("findClassInComponents",
            new CtClass[] {
              cp.get(String.class.getName())
            }).insertBefore("" +
            "{" +
            "  Class result = findLoadedClass($1);" +
            "  if (result != null)" +
            "    return result;" +
            "  result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
            "  if (result != null)" +
            "    return result;" +
            "}");

    // remember the requested name in getResource for use by the rewritten lookups
    CtMethod method = clazz.getDeclaredMethod("getResource",
            new CtClass[] {
              cp.get(String.class.getName())
            });
    // The requested name is saved in a local at entry because the replaced getResourceURL call
    // receives a path component and a name, while the integration must be asked about the name
    // originally passed to getResource.
    method.addLocalVariable("__name", cp.get(String.class.getName()));
    method.insertBefore("__name = $1;");
    method.instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        // Each getResourceURL call inside getResource is swapped: a replaced name takes its URL
        // from the integration, otherwise the original call runs with its own arguments.
        if ("getResourceURL".equals(m.getMethodName())) {
          m.replace("{" +
                  "  Integration integration = IntegrationFactory.getInstance();" +
                  "  if (integration.isResourceReplaced(this, __name))" +
                  "    $_ = integration.findResource(this, __name);" +
                  "  else" +
                  "    $_ = $proceed($$);" +
                  "}");
        }
      }

    });

    // replace findResources
    clazz.getDeclaredMethod("findResources",
            new CtClass[] {
              cp.get(String.class.getName())
            }).instrument(new ExprEditor() {

      public void edit(NewExpr e) throws CannotCompileException {
        // $2 is the second constructor argument, the resource name, so the integration's
        // enumeration stands in for Ant's only when that name is replaced.
        if ("org.apache.tools.ant.AntClassLoader$ResourceEnumeration".equals(e.getClassName())) {
          e.replace("{" +
                  "  Integration integration = IntegrationFactory.getInstance();" +
                  "  if (integration.isResourceReplaced(this, $2))" +
                  "    $_ = integration.findResources(this, $2);" +
                  "  else" +
                  "    $_ = $proceed($$);" +
                  "}");
        }
      }

    });

    // add ClassResourceSource methods
    clazz.addMethod(CtNewMethod.make(
            "public Resource getClassResource(String className) {" +
            "  return ResourceUtil.getClassResource(this, className);" +
            "}", clazz));

    // Walks pathComponents in order and wraps the first URL found, returning null when no
    // component holds the name, so only this loader's own path is searched.
    clazz.addMethod(CtNewMethod.make(
            "public Resource getLocalResource(String name) {" +
            "  Enumeration e = this.pathComponents.elements();" +
            "  while (e.hasMoreElements()) {" +
            "    File pathComponent = (File)e.nextElement();" +
            "    URL url = getResourceURL(pathComponent, name);" +
            "    if (url != null) {" +
            "      return ResourceUtil.asResource(url);" +
            "    }" +
            "  }" +
            "  return null;" +
            "}", clazz));

    // Builds Ant's own enumeration directly; this construction sits outside findResources, so the
    // rewrite above does not intercept it.
    clazz.addMethod(CtNewMethod.make(
            "public Resource[] getLocalResources(String name) {" +
            "  return ResourceUtil.asResources(new AntClassLoader$ResourceEnumeration(this, name));" +
            "}", clazz));

    // fix loadResource
    clazz.getDeclaredMethod("loadResource").setBody(
            "{" +
            "  Resource r = getLocalResource($1);" +
            "  if (r == null)" +
            "    return null;" +
            "  return ResourceUtil.asRawInputStream(r.toURL());" +
            "}");
  }
}
