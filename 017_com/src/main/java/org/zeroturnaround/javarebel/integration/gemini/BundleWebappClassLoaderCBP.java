/*
 * Instruments a web application class loader so that start registers it with the integration
 * factory, stop unregisters it, and loadClass(String, boolean) resolves certain generated names
 * itself. The start method must exist, or process fails. A missing stop method is tolerated. The
 * imported packages let the inserted snippets use short names such as IntegrationFactory and
 * FindResourceClassResourceSource.
 */
package org.zeroturnaround.javarebel.integration.gemini;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BundleWebappClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.support");

    processStart(cp, ctClass);
    processStop(cp, ctClass);

    // RebelLocator and other generated ($$) classes are resolved by this loader itself
    CtMethod loadClassMethod = ctClass.getDeclaredMethod("loadClass", cp.get(new String[] {"java.lang.String", "boolean"}));
    StringBuffer sb = new StringBuffer();
    sb.append("{");
    // Matches names that begin with the locator prefix or contain "$$" anywhere, e.g.
    // "a.Bean$$Proxy". All other names fall through to the original loadClass body.
    sb.append("  if ($1.startsWith(\"" + REBEL_LOCATOR_PREFIX + "\") || ($1.indexOf(\"$$\") != -1)) {");
    // An already defined class is returned as is. Otherwise super.findClass defines the class from
    // this loader, bypassing parent delegation.
    sb.append("    Class clazz = findLoadedClass($1);");
    sb.append("    if (clazz != null) {");
    sb.append("      return clazz;");
    sb.append("    }");
    sb.append("    return super.findClass($1);");
    sb.append("  }");
    sb.append("}");
    loadClassMethod.insertBefore(sb.toString());
  }

  private static final String REBEL_LOCATOR_PREFIX = "com.talnolio.javarebel.gen.RebelLocator$$";

  private void processStop(ClassPool cp, CtClass cc) throws CannotCompileException {
    try {
      // When the class declares no stop method, the NotFoundException below is swallowed and the
      // loader is never unregistered.
      CtMethod m = cc.getDeclaredMethod("stop");

      StringBuffer sb = new StringBuffer();
      sb.append("{");
      sb.append("  IntegrationFactory.getInstance().unregisterClassLoader($0);");
      sb.append("}");

      // Inserted before the original body, so the loader is unregistered before its own stop logic
      // runs.
      m.insertBefore(sb.toString());
    }
    catch (NotFoundException e) {
      // ignore
    }
  }

  private void processStart(ClassPool cp, CtClass cc) throws CannotCompileException, NotFoundException {
    // Unlike stop, a missing start method propagates NotFoundException and aborts the whole
    // process call.
    CtMethod m = cc.getDeclaredMethod("start");

    StringBuffer sb = new StringBuffer();
    sb.append("IntegrationFactory.getInstance().registerClassLoader($0, new FindResourceClassResourceSource($0));");

    // Without the finally flag, the loader is registered only when start returns normally.
    m.insertAfter(sb.toString());
  }

}
