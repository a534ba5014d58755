/*
 * Rewrites a Micronaut class so that each of its leaf constructors ends by reporting a "micronaut"
 * version taken from the package implementation version of that same processed class.
 */
package org.zeroturnaround.javarebel.integration.micronaut;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;

public class MicronautVersionMetricsCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
        // Importing the class name lets the injected source refer to VersionStats without its
        // package.
        pool.importPackage(VersionStats.class.getName());

        CBPs.process(pool, ctClass)
                .insertAfterLeafCtors("{VersionStats.reportPackageImplVersion(\"micronaut\", " + ctClass.getName() + ".class);}");
    }
}
