/*
 * Rewrites a parent-last class loader class with Javassist so the integration can find its
 * instances and serve reloaded classes and replaced resources through them. It adds the
 * ClassResourceSource interface and registers each new instance with IntegrationFactory. It then
 * puts integration checks in front of internalFindClass, internalFindResource and findResources,
 * and the original body runs only when those checks return nothing. It also adds three Resource
 * accessor methods. The package imports come first because the source snippets compiled later use
 * short class names.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class MobilefirstParentLastClassLoader extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    classPool.importPackage("java.util");
    classPool.importPackage("java.net");
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
    classPool.importPackage("org.zeroturnaround.javarebel.support");
    classPool.importPackage("com.worklight.adapters.rest");

    ctClass.addInterface(classPool.get(ClassResourceSource.class.getName()));

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // Only constructors that call super(...) get the code, not ones that delegate with
      // this(...), so each instance is registered once, after it is fully constructed.
      if (constructor.callsSuper()) {
        StringBuilder code = new StringBuilder();
        code.append("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource)$0);");
        constructor.insertAfter(code.toString());
      }
    }

    // Order matters: an already-defined class is returned first, then a reloadable version from
    // the integration; if both are null the original lookup runs.
    ctClass.getDeclaredMethod("internalFindClass", classPool.get(new String[]{String.class.getName()})).insertBefore("{  Class result = findLoadedClass($1);  if (result != null)    return result;  result = IntegrationFactory.getInstance().findReloadableClass($0, $1);  if (result != null)    return result;}");
    // When the integration reports the name as replaced, the original lookup is skipped even if
    // the integration returns no URL, so null is returned.
    ctClass.getDeclaredMethod("internalFindResource", classPool.get(new String[]{String.class.getName()})).insertBefore("{  Integration integration = IntegrationFactory.getInstance();  if (integration.isResourceReplaced($0, $1)) {    URL u = integration.findResource($0, $1);    if (u == null)      return null;    return new ParentLastClassLoader$ResourceDEF(this, u);  }}");
    // Same rule as for a single resource: replaced names never reach the original findResources
    // body.
    ctClass.getDeclaredMethod("findResources", classPool.get(new String[]{String.class.getName()})).insertBefore("{  Integration integration = IntegrationFactory.getInstance();  if (integration.isResourceReplaced($0, $1))    return integration.findResources($0, $1);}");

    // These three methods implement ClassResourceSource; getClassResource maps "a.b.C" to
    // "a/b/C.class" and delegates to getLocalResource.
    ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {  return ResourceUtil.asResource(findResource(name));}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {  return getLocalResource(className.replace('.', '/') + \".class\");}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {  return ResourceUtil.asResources(findResources(name));}", ctClass));
  }
}
