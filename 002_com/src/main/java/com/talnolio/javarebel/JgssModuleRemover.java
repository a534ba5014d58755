/*
 * Moves "java.security.jgss" from the platform set to the boot set of a class that declares
 * bootModules and platformModules. It adds the name to bootModules' return value and removes it
 * from platformModules' return value. A class with a nested
 * jdk.internal.module.ModuleLoaderMap$Modules is left as it is.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JgssModuleRemover extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
        // nothing to patch here when the class has the nested ModuleLoaderMap$Modules class
        CtClass[] inners = ctClass.getNestedClasses();
        for (CtClass inner : inners) {
            if ("jdk.internal.module.ModuleLoaderMap$Modules".equals(inner.getName())) {
                return;
            }
        }

        CtMethod bootModules = ctClass.getDeclaredMethod("bootModules");
        // $_ is the value being returned, so the add runs just before each normal return of
        // bootModules.
        bootModules.insertAfter("$_.add(\"java.security.jgss\");");

        CtMethod platformModules = ctClass.getDeclaredMethod("platformModules");
        platformModules.insertAfter("$_.remove(\"java.security.jgss\");");
    }
}
