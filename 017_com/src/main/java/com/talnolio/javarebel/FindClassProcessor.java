/*
 * After the base processor runs, prepends a lookup to findClass, preferring the (String, boolean)
 * overload over (String): while holding the loader's monitor it returns an already loaded class,
 * else a reloadable class from IntegrationFactory, and only when both are null does the original
 * body run.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

public class FindClassProcessor extends FindClassClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
        super.process(cp, loader, clazz);
        CtMethod method;

        // prefer the two-argument findClass, fall back to the one-argument one
        try {
            method = clazz.getMethod("findClass", "(Ljava/lang/String;Z)Ljava/lang/Class;");
        } catch (NotFoundException e) {
            // If neither overload exists, this second NotFoundException propagates out of process.
            method = clazz.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
        }
        method.insertBefore("{ synchronized ($0) {"
                + "    Class result = "
                + "     findLoadedClass($1);"
                + "    if (result != null)"
                + "      return result;"
                + "    result = "
                + "      IntegrationFactory.getInstance().findReloadableClass($0, $1);"
                + "    if (result != null)"
                + "      return result;"
                + "}}");
    }
}
