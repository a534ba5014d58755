package org.zeroturnaround.javarebel.integration.jboss4;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Prepends a fast path to loadClass(String, boolean). A class this loader has already loaded is
 * returned at once. When the standard field is false and the name contains the checked marker,
 * loading goes straight to the superclass's loadClass. Otherwise the original body runs.
 */
public class DelegatingClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
        // Nothing catches NotFoundException here, so process throws it when the class does not
        // declare loadClass(String, boolean).
        CtMethod loadClass = cc.getDeclaredMethod("loadClass", pool.get(new String[]{"java.lang.String",
                                                                                     "boolean"}));

        loadClass.insertBefore("{"
                               + "  Class result = findLoadedClass($1);"
                               + "  if (result != null)"
                               + "    return result;"
                               + ""
                               + "  if (!standard && $1.indexOf(\"$$\") != -1) {"
                               + "    return super.loadClass($1, $2);"
                               + "  }"
                               + "}");
    }
}
