/*
 * Patches a class loader so that it registers with the integration when constructed, unregisters
 * in destroy, and consults the integration before its own class and resource lookups. It first
 * checks whether the class declares findResources(String). That flag decides whether the loader is
 * registered through a FindResourceClassResourceSource wrapper or cast to ClassResourceSource
 * itself, and which enumeration method gets the hook. In the second case the ClassResourceSource
 * methods are compiled into the class, so that the cast works at runtime.
 */
package org.zeroturnaround.javarebel.integration.netbeans;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class NetbeansJarClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {

    // These imports let the source strings below use short names such as IntegrationFactory, URL,
    // Enumeration, Arrays and ResourceUtil.
    cp.importPackage("java.util");
    cp.importPackage("java.net");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Both interfaces are added in either case; only the non-direct branch adds their method
    // bodies.
    cc.addInterface(cp.get(ClassResourceSource.class.getName()));
    cc.addInterface(cp.get(ClassBytecodeProcessor.class.getName()));

    boolean direct = false;
    try {
      // Succeeds only when the method is declared in this class itself; an inherited one leaves
      // direct false.
      cc.getDeclaredMethod("findResources", cp.get(new String[] { String.class.getName() }));
      direct = true;
    } catch (NotFoundException e) {
      // method is not there
    }

    // Make default CCL reloadable + notify integration
    CtConstructor[] constructors = cc.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor ctConstructor = constructors[i];
      if (direct) {
        // insertAfter runs the registration after each constructor body finishes normally.
        ctConstructor.insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, new FindResourceClassResourceSource($0));");
      } else {
        ctConstructor.insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
      }
      // Inserted after the registration call, so it runs after it in every constructor.
      ctConstructor.insertAfter("addCoveredPackages(Arrays.asList(new String[]{\"com.talnolio.javarebel\"}));");
    }

    // Unlike the findResources probe, a missing destroy, doLoadClass, findResource or enumeration
    // method throws NotFoundException out of process.
    CtMethod destroy = cc.getDeclaredMethod("destroy");
    destroy.insertBefore("{  IntegrationFactory.getInstance().unregisterClassLoader($0);}");

    // $0 is the loader and $2 the second String argument, used as the class name. A reloadable
    // class found by the integration is returned; otherwise, or on ClassNotFoundException, the
    // original body runs.
    CtMethod loadClass = cc.getDeclaredMethod("doLoadClass", cp.get(new String[] { String.class.getName(), String.class.getName() }));
    loadClass
        .insertBefore("{" +
                      "try {" +
                      "\tClass c = IntegrationFactory.getInstance().findReloadableClass($0, $2);" +
                      "\tif (c != null) return c;" +
                      "} catch (ClassNotFoundException e) {}" + "}");

    CtMethod findResource = cc.getDeclaredMethod("findResource", cp.get(new String[] { String.class.getName() }));
    // When the integration reports the name as replaced, its URL is returned, and the loader's own
    // lookup is skipped.
    findResource
        .insertBefore("{" +
                      "  Integration integration = IntegrationFactory.getInstance();" +
                      "  if (integration.isResourceReplaced($0, $1))" +
                      "    return integration.findResource($0, $1);" +
                      "}");

    // The same guard goes on findResources when it is declared, and on simpleFindResources
    // otherwise.
    CtMethod findResources = cc.getDeclaredMethod(direct ? "findResources" : "simpleFindResources", 
        cp.get(new String[] { String.class.getName() }));
    findResources
        .insertBefore("{" +
                      "  Integration integration = IntegrationFactory.getInstance();" +
                      "  if (integration.isResourceReplaced($0, $1))" +
                      "    return integration.findResources($0, $1);" +
                      "}");

    if (!direct) {// add the ClassResourceSource methods
      // Returns null when findResource finds nothing; otherwise the URL is wrapped as a Resource.
      CtMethod getLocalResource = CtNewMethod.make("public Resource getLocalResource(String resourcePath) {" +
                                                   "URL url = findResource(resourcePath);" +
                                                   "if (url == null) return null;" +
                                                   "return ResourceUtil.asResource(url);" +
                                                   "}", cc); //$NON-NLS-1$
      cc.addMethod(getLocalResource);      
      // Returns null rather than an empty array when the enumeration is null or has no elements.
      CtMethod getLocalResources = CtNewMethod.make("public Resource[] getLocalResources(String resourcePath) {" +
                                                    "Enumeration en = simpleFindResources(resourcePath);" +
                                                    "if (en == null || !en.hasMoreElements()) return null;" +
                                                    "URL[] urls = ResourceUtil.toURLs(en);" +
                                                    "Resource[] result = new Resource[urls.length];" +
                                                    "for (int i = 0; i < urls.length; i++) {" +
                                                    "  result[i] = ResourceUtil.asResource(urls[i]);" +
                                                    "}"+
                                                    "return result;"+
                                                    "}", cc); //$NON-NLS-1$
      cc.addMethod(getLocalResources);
      /** Get class resource */
      CtMethod getClassResource = CtNewMethod.make("public Resource getClassResource(String className) {" +
                                                   "return getLocalResource(className.replace('.', '/') + \".class\");" +
                                                   "}", cc); //$NON-NLS-1$
      // Example: "a.b.C" is looked up as "a/b/C.class" through getLocalResource.
      cc.addMethod(getClassResource);
    }

  }

}
