/*
 * Rewrites a class's bytecode with Javassist so that its constructors report the swagger package
 * implementation version through VersionStats.reportPackageImplVersion, passing the runtime class
 * of the new object. The VersionStats class is looked up once and cached in a static field, and
 * its name is imported into the pool so the inserted source compiles.
 */
package org.zeroturnaround.javarebel.integration.swagger;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SwaggerCBP extends CacheAwareJavassistClassBytecodeProcessor {
    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {

        // Importing the class name lets the snippet below use the bare name VersionStats; the
        // Class.forName lookup runs only while the cached field is still null.
        pool.importPackage((versionStatsClass == null ? (versionStatsClass = classForName("org.zeroturnaround.javarebel.util.VersionStats")) : versionStatsClass).getName());

        CBPs.process(pool, ctClass).insertAfterLeafCtors("VersionStats.reportPackageImplVersion(\"swagger\", getClass());");
    }

    static Class versionStatsClass;

    /**
     * Turns a missing class into NoClassDefFoundError with the ClassNotFoundException kept as its
     * cause, so process needs no checked handling for it.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            NoClassDefFoundError error = new NoClassDefFoundError();
            throw (NoClassDefFoundError)error.initCause(e);
        }
    }
}
