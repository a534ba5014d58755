/*
 * Rewrites the OSGi default bundle class loader so that it implements ClassResourceSource itself,
 * and so that when constructed it registers itself with IntegrationFactory as both loader and
 * resource source. The added getClassResource maps a class name to a bundle entry through the
 * loader's class path manager. It then wraps the entry's local URL in a resource type chosen by
 * the URL's protocol.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EquinoxDefaultClassLoaderClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  /**
   * Process the class org.eclipse.osgi.internal.baseadaptor.DefaultClassLoader in order
   * to allow class reloading for OSGi bundles. 
   */
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    // Register the classloader instance.
    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // The cast to ClassResourceSource holds at run time because addInterface below makes the
      // rewritten class implement that interface.
      constructors[i].insertAfter("org.zeroturnaround.javarebel.IntegrationFactory.getInstance().registerClassLoader((ClassLoader) $0, (org.zeroturnaround.javarebel.ClassResourceSource) $0);");
    }
    
    //-- Add getClassResource method for ClassResourceSource implementation
    ctClass.addInterface(cp.get(ClassResourceSource.class.getName()));
    // A name such as a.b.C is looked up as the entry a/b/C.class. A missing entry or missing local
    // URL yields null. A file URL gives FileClassResource; a jar, zip or code-source URL gives
    // JarClassResource; any other protocol gives FallbackClassResource.
    ctClass.addMethod(CtNewMethod.make("public org.zeroturnaround.javarebel.ClassResource" +
        " getClassResource(String className) {" +
        "    org.eclipse.osgi.baseadaptor.bundlefile.BundleEntry be = " +
        "      $0.getClasspathManager()" +
        "       .findLocalEntry(className.replace('.', '/') + \".class\");" +
        "    if (be == null)" +
        "      return null;" +
        "    java.net.URL url = be.getLocalURL();" +
        "    if (url == null)" +
        "      return null;" +
        "    org.zeroturnaround.javarebel.LoggerFactory.getInstance()" +
        "       .log(\"Found URL '\" + url + \"' for class '\" + className + \"'.\");" +
        "    if (url.getProtocol().equals(\"file\")) {" +
        "      return new org.zeroturnaround.javarebel.support.FileClassResource(url);" +
        "    }" +
        "    else if (url.getProtocol().equals(\"jar\") || url.getProtocol().equals(\"zip\") || url.getProtocol().equals(\"code-source\")) {" +
        "      return new org.zeroturnaround.javarebel.support.JarClassResource(url);" +
        "    }" +
        "    else {" +
        "      return new org.zeroturnaround.javarebel.support.FallbackClassResource(url);" +
        "    }" +
        "  }" 
        , ctClass
    ));
  }

}
