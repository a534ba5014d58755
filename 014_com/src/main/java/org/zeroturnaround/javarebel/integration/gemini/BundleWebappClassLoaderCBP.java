/*
 * Instruments a web application's class loader so that it is registered with IntegrationFactory
 * once start returns and unregistered when stop begins. It also makes loadClass(String, boolean)
 * try to define certain generated classes itself before running its original body. The imported
 * packages let the injected source use short names such as IntegrationFactory and
 * FindResourceClassResourceSource.
 */
package org.zeroturnaround.javarebel.integration.gemini;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Modifies the class loader used to load a web application within a bundle 
 */
public class BundleWebappClassLoaderCBP extends JavassistClassBytecodeProcessor {

  /**
   * Names beginning with this prefix, and any name containing "$$", take the local-loading path
   * added to loadClass.
   */
  private final static String REBEL_LOCATOR_PREFIX = "com.talnolio.javarebel.gen.RebelLocator$$";

  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    
    processStart(cp, ct);
    processStop(cp, ct);

    // For a name such as "a.Foo$$Bar", an already loaded class is returned; otherwise
    // super.findClass is tried, and if it throws ClassNotFoundException the original loadClass
    // body runs as before.
    CtMethod m = ct.getDeclaredMethod("loadClass", new CtClass[]{cp.get("java.lang.String"), cp.get("boolean")});
    // load RebelLocator classes and classes with "$$" in the name locally, without delegating to the parent
    m.insertBefore(
        "{" +
        "  if ($1.startsWith(\"" + REBEL_LOCATOR_PREFIX + "\") || ($1.indexOf(\"$$\") != -1)) {" + 
        "    Class clazz = findLoadedClass($1);" +
        "    if (clazz != null) {" +
        "      return clazz;" +
        "    }" +
        "    try {" +
        "     return super.findClass($1);" +
        "    }" +
        "    catch (ClassNotFoundException e) {}" +
        "  }" +
        "}"
    );
  }

  private void processStop(ClassPool cp, CtClass ct) throws CannotCompileException {
    try {
      // Classes without a declared stop method are still processed; they just skip the unregister
      // step.
      CtMethod m = ct.getDeclaredMethod("stop");
      m.insertBefore("{" +
                "  IntegrationFactory.getInstance().unregisterClassLoader($0);" +
                "}");
    } catch (NotFoundException e) {
      // the stop method is optional
    }
  }

  private void processStart(ClassPool cp, CtClass ct) throws CannotCompileException, NotFoundException {
    // Unlike stop, a missing start method fails processing, since registration depends on it;
    // insertAfter without the finally flag registers only when start returns normally.
    CtMethod m = ct.getDeclaredMethod("start");
    m.insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, new FindResourceClassResourceSource($0));");
  }
  
}
