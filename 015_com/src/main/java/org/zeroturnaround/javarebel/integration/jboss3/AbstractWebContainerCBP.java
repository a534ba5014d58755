/*
 * Rewrites getClassLoaderURLs in the processed class so that the URL array it returns gets the
 * integration's extra URLs for the method's first argument joined to it. If the class does not
 * declare that method, it is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.jboss3;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractWebContainerCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
        // These imports let the inserted source use URL, Integration, IntegrationFactory and
        // ResourceUtil by their short names.
        pool.importPackage("java.net");
        pool.importPackage("org.zeroturnaround.javarebel");
        pool.importPackage("org.zeroturnaround.javarebel.integration.util");

        try {
        CtMethod m = cc.getDeclaredMethod("getClassLoaderURLs");
        // insertAfter runs on normal return, with $_ holding the original result. When
        // getRebelURLs gives null, the original array is returned as it is.
        m.insertAfter("{"
            + "  Integration integration = IntegrationFactory.getInstance();"
            + "  URL[] urls = integration.getRebelURLs($1, false);"
            + "  if (urls != null) {"
            + "    $_ = ResourceUtil.concat(urls, $_);"
            + "  }"
            + "}");

        } catch (NotFoundException ne) {
        }
    }

}
