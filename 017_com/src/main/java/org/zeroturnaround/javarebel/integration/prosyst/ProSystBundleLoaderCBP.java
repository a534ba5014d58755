/*
 * Makes a bundle loader class act as ClassResourceSource and routes its own resource lookups
 * through the integration. Three added methods expose getOwnResource as single and multiple
 * Resources, turning class names into paths. getOwnResource and getOwnResourceAsStream get a
 * prefix. When the provider field is a ClassLoader and the integration reports the requested name
 * as replaced, the prefix returns the integration's answer and the original body is skipped. The
 * target must declare both methods with these exact signatures and a provider field, or process
 * throws.
 */
package org.zeroturnaround.javarebel.integration.prosyst;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ProSystBundleLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("java.net");
    pool.importPackage("java.util");

    ctClass.addInterface(pool.get((classResourceSourceClass == null ? (classResourceSourceClass = classForName("org.zeroturnaround.javarebel.ClassResourceSource")) : classResourceSourceClass).getName()));
    // The third getOwnResource argument picks the result kind: false for a single URL, true for an
    // Enumeration, matching the cast in each added method. The '#' syntax calls a static method.
    ctClass.addMethod(CtNewMethod.make(
        "public Resource getLocalResource(String name) {" +
            "  return ResourceUtil#asResource((URL) getOwnResource(name, true, false));" +
            "}",
        ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public Resource[] getLocalResources(String name) {" +
            "  return ResourceUtil#asResources((Enumeration) getOwnResource(name, true, true));" +
            "}",
        ctClass));

    // A dotted name becomes a path: "a.b.C" turns into "a/b/C.class", which is then looked up as a
    // local resource.
    ctClass.addMethod(CtNewMethod.make(
        "public Resource getClassResource(String className) {" +
            "  return getLocalResource(className.replace('.', '/') + \".class\");" +
            "}",
        ctClass));

    CtMethod ctMethod = ctClass.getDeclaredMethod("getOwnResource",
        pool.get(new String[] {
            (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName(),
            boolean.class.getName(),
            boolean.class.getName()
        }));
    // $1 is the resource name and $3 the multiple-results flag. If provider is not a ClassLoader
    // or the name is not replaced, the original body runs unchanged.
    ctMethod.insertBefore(
        "{" +
            "  Integration integration = org.zeroturnaround.javarebel.IntegrationFactory#getInstance();" +
            "  if (provider instanceof ClassLoader" +
            " && integration.isResourceReplaced((ClassLoader) provider, $1)) {" +
            "    if ($3)" +
            "      return integration.findResources((ClassLoader) provider, $1);" +
            "    else" +
            "      return integration.findResource((ClassLoader) provider, $1);" +
            "  }" +
            "}");

    ctMethod = ctClass.getDeclaredMethod("getOwnResourceAsStream",
        pool.get(new String[] {
            (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName(),
            boolean.class.getName()
        }));
    // Only a single resource is fetched and wrapped as an InputStream; the boolean $2 is not
    // consulted here.
    ctMethod.insertBefore(
        "{" +
            "  Integration integration = org.zeroturnaround.javarebel.IntegrationFactory#getInstance();" +
            "  if (provider instanceof ClassLoader" +
            " && integration.isResourceReplaced((ClassLoader) provider, $1)) {" +
            "    return ResourceUtil#asInputStream(integration.findResource((ClassLoader) provider, $1));" +
            "  }" +
            "}");
  }

  static Class classResourceSourceClass;
  static Class stringClass;

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
    }
  }

}
