/*
 * Hooks a class that has a (ModuleLayer, ClassLoader, ModuleDescriptor, URI) constructor and a
 * static initializer. Objects built with a URI are registered with JpmsModuleReloader, and the
 * class's EVERYONE_MODULE is handed over when its initialization ends.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.jpms.JpmsModuleReloader;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JpmsModuleRegistrar extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
        // insertAfter runs after the constructor body, so registerModule gets a fully built
        // instance; $4 is the URI argument, and a null URI skips registration.
        ctClass.getDeclaredConstructor(pool.get(new String[] {"java.lang.ModuleLayer", "java.lang.ClassLoader", "java.lang.module.ModuleDescriptor", "java.net.URI"}))
                .insertAfter(
                        "{" +
                        "  if ($4 != null) {" +
                        "    " + JpmsModuleReloader.class.getName() + ".registerModule(this, $4);" +
                        "  }" +
                        "}");
        ctClass.getClassInitializer().insertAfter(JpmsModuleReloader.class.getName() + ".setEveryoneModule(EVERYONE_MODULE);");
    }

}
