/*
 * Makes the instrumented class loader implement ClassResourceSource and routes its own resource
 * lookups through the integration. getLocalResource and getLocalResources wrap results of the
 * class's getOwnResource, and getClassResource maps a class name to its .class path and calls
 * getLocalResource. getOwnResource and getOwnResourceAsStream are prefixed with a check that
 * returns the integration's copy of a resource when isResourceReplaced reports it replaced for the
 * provider; otherwise they fall through to their own logic.
 */
package org.zeroturnaround.javarebel.integration.prosyst;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Supports replacing resources in ProSyst class paths.
 */
public class ProSystBundleLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(final ClassPool cp, final ClassLoader loader, final CtClass ctClass) throws Exception {
    
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    
    // Adding the interface lets instances be cast to ClassResourceSource; the methods added below
    // are compiled against the class after this change.
    ctClass.addInterface(cp.get(ClassResourceSource.class.getName()));
    
    // getOwnResource returns Object; with false as the third argument it yields a single match,
    // hence the cast to URL.
    ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {" +
                                        "  return ResourceUtil#asResource((URL) getOwnResource(name, true, false));" +
                                        "}", ctClass));

    // With true as the third argument getOwnResource yields all matches as an Enumeration.
    ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {" +
                                        "  return ResourceUtil#asResources((Enumeration) getOwnResource(name, true, true));" +
                                        "}", ctClass));

    // For example, the class name a.b.C becomes the resource name a/b/C.class.
    ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {" +
                                        "  return getLocalResource(className.replace('.', '/') + \".class\");" +
                                        "}", ctClass));

    // The parameter types select the (String, boolean, boolean) overload; $1 is the resource name
    // and $3 chooses between all matches and a single one. The check runs before the original
    // body, so a replaced resource short-circuits it; when provider is not a ClassLoader, the
    // original lookup runs.
    ctClass.getDeclaredMethod("getOwnResource", cp.get(new String[]{String.class.getName(), boolean.class.getName(), boolean.class.getName()}))
        .insertBefore("{" +
                      "  Integration integration = org.zeroturnaround.javarebel.IntegrationFactory#getInstance();" +
                      "  if (provider instanceof ClassLoader && integration.isResourceReplaced((ClassLoader) provider, $1)) {" +
                      "    if ($3)" +
                      // All matching resources were requested
                      "      return integration.findResources((ClassLoader) provider, $1);" +
                      "    else" +
                      "      return integration.findResource((ClassLoader) provider, $1);" +
                      "  }" +
                      "}");
    // The stream variant asks only for a single resource, which ResourceUtil turns into an
    // InputStream.
    ctClass.getDeclaredMethod("getOwnResourceAsStream", cp.get(new String[]{String.class.getName(), boolean.class.getName()}))
        .insertBefore("{" +
                      "  Integration integration = org.zeroturnaround.javarebel.IntegrationFactory#getInstance();" +
                      "  if (provider instanceof ClassLoader && integration.isResourceReplaced((ClassLoader) provider, $1)) {" +
                      "    return ResourceUtil#asInputStream(integration.findResource((ClassLoader) provider, $1));" +
                      "  }" +
                      "}");
  }
}
