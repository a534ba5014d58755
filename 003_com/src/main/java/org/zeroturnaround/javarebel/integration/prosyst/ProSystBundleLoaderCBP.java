/*
 * Patches a bundle loader to act as a ClassResourceSource and to serve resources that
 * IntegrationFactory reports as replaced. The added methods answer through getOwnResource, and
 * getOwnResource and getOwnResourceAsStream are given an early return for replaced names. In
 * Javassist source, the # syntax calls a static method on the named class.
 */
package org.zeroturnaround.javarebel.integration.prosyst;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ProSystBundleLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.net");
    cp.importPackage("java.util");

    // The three methods added next supply the interface bodies for single resources, multiple
    // resources and class files.
    ctClass.addInterface(cp.get(ClassResourceSource.class.getName()));

    // getOwnResource's third argument selects one URL (false) or an Enumeration (true), which is
    // why the two methods cast its result differently.
    ctClass.addMethod(CtNewMethod.make(
        "public Resource getLocalResource(String name) {"
            + "  return ResourceUtil#asResource((URL) getOwnResource(name, true, false));"
            + "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public Resource[] getLocalResources(String name) {"
            + "  return ResourceUtil#asResources((Enumeration) getOwnResource(name, true, true));"
            + "}", ctClass));

    // Maps a class name to a resource path, e.g. "a.b.C" becomes "a/b/C.class", and looks that
    // path up locally.
    ctClass.addMethod(CtNewMethod.make(
        "public Resource getClassResource(String className) {"
            + "  return getLocalResource(className.replace('.', '/') + \".class\");"
            + "}", ctClass));

    // Before the original lookup, a name IntegrationFactory marks as replaced for the provider
    // (cast to ClassLoader) is answered from IntegrationFactory. $3 picks the multi-resource
    // lookup, matching what getLocalResources expects. Other names fall through to the original
    // body.
    ctClass.getDeclaredMethod("getOwnResource",
        cp.get(new String[] { String.class.getName(), boolean.class.getName(), boolean.class.getName() })).insertBefore(
        "{"
            + "  Integration integration = org.zeroturnaround.javarebel.IntegrationFactory#getInstance();"
            + "  if (integration.isResourceReplaced((ClassLoader) provider, $1)) {"
            + "    if ($3)"
            + "      return integration.findResources((ClassLoader) provider, $1);"
            + "    else"
            + "      return integration.findResource((ClassLoader) provider, $1);"
            + "  }"
            + "}");

    // The stream variant only serves single resources, converting the found resource into an
    // InputStream.
    ctClass.getDeclaredMethod("getOwnResourceAsStream",
        cp.get(new String[] { String.class.getName(), boolean.class.getName() })).insertBefore(
        "{"
            + "  Integration integration = org.zeroturnaround.javarebel.IntegrationFactory#getInstance();"
            + "  if (integration.isResourceReplaced((ClassLoader) provider, $1)) {"
            + "    return ResourceUtil#asInputStream(integration.findResource((ClassLoader) provider, $1));"
            + "  }"
            + "}");
  }
}
