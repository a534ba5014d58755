/*
 * Gives the class path type a jrGetClassResourceURL method through the JrClassPath interface. The
 * method is built on a private jrGetResource adapter whose body depends on which lookup method the
 * class declares. The URL class loader patch casts getClassPath() to JrClassPath and calls this
 * method to locate class files.
 */
package org.zeroturnaround.javarebel.integration.intellij;

import java.net.URL;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ClassPathCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(final ClassPool cp, ClassLoader original, final CtClass ct) throws Exception {
        cp.importPackage(URL.class.getName());
        cp.importPackage("com.intellij.util.lang.Resource");
        cp.importPackage("org.zeroturnaround.javarebel");

        ct.addInterface(cp.get(JrClassPath.class.getName()));

        // Overloads are tried in order: getResource(String, boolean) called with false, then
        // getResource(String), then findResource(String) as the fallback. The fallback must exist
        // for the generated body to compile.
        if (JavassistUtil.hasDeclaredMethod(cp, ct, "getResource", String.class.getName(), boolean.class.getName())) {
            ct.addMethod(CtNewMethod.make(
                    "private Resource jrGetResource(String name) {" +
                        "    return getResource(name, false);" +
                    "}",
            ct));
        } else if (JavassistUtil.hasDeclaredMethod(cp, ct, "getResource", String.class.getName())) {
            ct.addMethod(CtNewMethod.make(
                    "private Resource jrGetResource(String name) {" +
                            "    return getResource(name);" +
                            "}",
                    ct));
        } else {
            ct.addMethod(CtNewMethod.make(
                    "private Resource jrGetResource(String name) {" +
                            "    return findResource(name);" +
                            "}",
                    ct));
        }

        // Returns null when no resource is found, otherwise the resource's own URL.
        ct.addMethod(CtNewMethod.make(
                "public URL jrGetClassResourceURL(String name) {" +
                "    Resource resource = jrGetResource(name);" +
                "    if (resource == null) {" +
                        "return null;" +
                    "}" +
                "    return resource.getURL();" +
                "}",
                ct));
    }
}
