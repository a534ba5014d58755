/*
 * Rewrites the isRunningInJar method so that each getResource call inside it is answered by the
 * integration's getTransparentResource. The call keeps the same receiver and first argument, so
 * the check sees resources as the integration exposes them.
 */
package org.zeroturnaround.javarebel.integration.kumuluz;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class KumuluzResourceUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {
    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
        // Needed so the injected source can name IntegrationFactory without its package.
        pool.importPackage("org.zeroturnaround.javarebel");
        CtMethod getResource = cc.getDeclaredMethod("isRunningInJar");
        getResource.instrument(
                JavassistUtil.strictMethodCallReplacer(
                        "getResource",
                        "$_ = IntegrationFactory.getInstance().getTransparentResource($0, $1);"));
    }
}
