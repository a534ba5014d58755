package com.talnolio.javarebel;

import com.talnolio.jrebelbase.jpms.JpmsModuleReloader;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Hands JpmsModuleReloader the lookups its init needs: one in jdk.internal.loader.BuiltinClassLoader
 * (nameToModule, packageToModule) and one in its nested LoadedModule (mref).
 */
public class JpmsLookupRegistrar extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
        // Appended to the class initializer. A lookup moved to a class nested in the same top-level
        // class keeps private access.
        ctClass.makeClassInitializer().insertAfter(JpmsModuleReloader.class.getName() + ".setBuiltinClassLoaderLookup("
                + "java.lang.invoke.MethodHandles.lookup(), java.lang.invoke.MethodHandles.lookup().in("
                + "jdk.internal.loader.BuiltinClassLoader$LoadedModule.class));");
    }

}
