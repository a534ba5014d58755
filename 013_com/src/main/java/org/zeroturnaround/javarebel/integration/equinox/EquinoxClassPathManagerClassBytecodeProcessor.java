/*
 * Rewrites the OSGi class path manager's local class lookup. Before its normal search, the lookup
 * returns a class its class loader has already loaded, or one that IntegrationFactory can supply
 * as reloadable.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EquinoxClassPathManagerClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  /**
   * Process the class org.eclipse.osgi.baseadaptor.loader.ClasspathManager in order
   * to allow class reloading for OSGi bundles. 
   */
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    CtMethod findLocalMethod = ctClass.getMethod("findLocalClassImpl", "(Ljava/lang/String;[Lorg/eclipse/osgi/baseadaptor/hooks/ClassLoadingStatsHook;)Ljava/lang/Class;");
    // The target here is not itself a class loader. The inserted code locks and queries the
    // manager's classloader field instead of $0, casting it to ClassLoader for
    // findReloadableClass; $1 is the class name.
    String codeToInsert = "{" +
    "   synchronized (classloader) {" +
    "      Class result = " +
    "        classloader.publicFindLoaded($1);" +
    "      if (result != null)" +
    "        return result;" +
    "      result = " +
    "        org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" +
    "         .findReloadableClass((ClassLoader) classloader, $1);" +
    "      if (result != null)" +
    "        return result;" +
    "    }" +
    "}";
    findLocalMethod.insertBefore(codeToInsert);
  }

}
