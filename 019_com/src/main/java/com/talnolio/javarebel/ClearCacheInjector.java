/*
 * Edits a class with javassist so each new instance registers itself once construction finishes,
 * and adds a public method that passes the instance to ComponentReloader.handle.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ClearCacheInjector extends JavassistClassBytecodeProcessor {
    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass clazz)
            throws Exception {
        for (CtConstructor constructor : clazz.getDeclaredConstructors()) {
            // Constructors that delegate through this(...) are skipped, because the constructor
            // they call already runs the inserted line; this gives one registration per new
            // object.
            if (constructor.callsSuper()) {
                // insertAfter code runs only on normal return; $0 is the instance being built,
                // cast to Reloadable for the call.
                constructor
                        .insertAfter(CacheRegistration.class.getName()
                                + ".registerJaveleonClearCache(("
                                + Reloadable.class.getName()
                                + ")$0);");
            }
        }

        CtMethod method = CtNewMethod.make("public void javeleon$$clearCache() {  "
                + ComponentReloader.class.getName() + ".handle($0);"
                + "}", clazz);

        clazz.addMethod(method);
    }
}
