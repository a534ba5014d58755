/*
 * Rewrites a classworlds realm class at load time with Javassist so that each instance acts as a
 * ClassResourceSource and registers itself with the integration when it is built. process imports
 * the packages that the injected source strings use by short name, then adds the interface. It
 * appends a registration call to every constructor and compiles three resource lookup methods into
 * the class. The two local lookups call super.findResource and super.findResources, so they read
 * the superclass implementation and not an override in the rewritten class.
 */
package org.zeroturnaround.javarebel.integration.classworlds;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassRealmCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    // The injected code is compiled from source strings, so these imports must come before the
    // first insertAfter or CtNewMethod.make that uses names such as URL, Enumeration or
    // IntegrationFactory.
    pool.importPackage("java.util");
    pool.importPackage("java.net");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.support");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");

    // implement ClassResoureSource
    cc.addInterface(pool.get(ClassResourceSource.class.getName()));
    // insertAfter runs the call when a constructor returns normally, with $0 as the new instance,
    // so an object built through any constructor gets registered.
    CtConstructor[] css = cc.getConstructors();
    for (int i = 0; i < css.length; i++) {
      // Instead of overriding one constructor, we override all to make sure that class is registered.
      css[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
    }
    cc.addMethod(CtNewMethod.make("public Resource getClassResource(String className) { return ResourceUtil.getClassResource(this, className);}", cc));
    // A missing URL gives null; a found one is wrapped by ResourceUtil.asResource.
    cc.addMethod(CtNewMethod.make("public Resource getLocalResource(String resourcePath) { URL url = super.findResource(resourcePath); if (url == null) return null;\n return ResourceUtil.asResource(url);}", cc));
    // An absent or empty enumeration gives null rather than an empty array; otherwise each URL
    // becomes one Resource, in the same order.
    cc.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String resourcePath) { Enumeration en = super.findResources(resourcePath); if (en == null || !en.hasMoreElements()) return null; URL[] urls = ResourceUtil.toURLs(en); Resource[] result = new Resource[urls.length]; for (int i = 0; i < urls.length; i++) {     result[i] = ResourceUtil.asResource(urls[i]); } return result;}", cc));
  }
}
