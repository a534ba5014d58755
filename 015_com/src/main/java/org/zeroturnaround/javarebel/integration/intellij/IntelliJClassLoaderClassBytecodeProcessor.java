/*
 * Instruments a class loader so reloadable classes are found before its own lookup, and so it
 * exposes class and resource files through ClassResourceSource. One Javassist chain adds the
 * interface, registers each new loader with the integration factory at the end of every leaf
 * constructor, prefixes both class-finding methods with the same lookup block, and adds three
 * resource methods that delegate to the loader's own class path and resource lookups.
 */
package org.zeroturnaround.javarebel.integration.intellij;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class IntelliJClassLoaderClassBytecodeProcessor extends CacheAwareJavassistClassBytecodeProcessor {
    @Override
    public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
        // Runs while holding the loader's monitor; a reloadable class found for the requested name
        // is returned at once, otherwise control falls through to the method's original body.
        String findClassBody = "{" +
                "  synchronized ($0) {" +
                "    Class result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
                "    if (result != null) {" +
                "      return result;" +
                "    }" +
                "  }" +
                "}";

        // getClassResource turns a dotted name into a path, so "a.b.C" is looked up as
        // "a/b/C.class", and returns null when the class path has no such entry.
        CBPs.process(pool, ctClass).importPackage("org.zeroturnaround.javarebel")
            .importPackage("org.zeroturnaround.javarebel.integration.util")
            .addInterface(ClassResourceSource.class)
            .insertAfterLeafCtors("IntegrationFactory.getInstance().registerClassLoader($0, $0);")
            .insertBefore("findClass", findClassBody)
            .insertBefore("_findClass", findClassBody)
            .addMethod("public Resource getClassResource(String className) {" +
                    "  com.intellij.util.lang.Resource src = getClassPath().getResource(className.replace('.', '/') + \".class\", false);" +
                    "  if (src == null) {" +
                    "    return null;" +
                    "  }" +
                    "  return ResourceUtil.asResource(src.getURL());" +
                    "}")
            .addMethod("public Resource getLocalResource(String name) {" +
                    "  return ResourceUtil.asResource(findResource(name));" +
                    "}")
            .addMethod("public Resource[] getLocalResources(String name) {" +
                    "  return ResourceUtil.asResources(findResources(name));" +
                    "}");
    }
}
