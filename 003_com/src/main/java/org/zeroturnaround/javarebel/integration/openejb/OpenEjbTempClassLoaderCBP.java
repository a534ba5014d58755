/*
 * Patches a temporary class loader so that it registers itself with IntegrationFactory as a loader
 * and resource source. Its loadClass first asks for already loaded or reloadable classes, and its
 * skip check matches a fixed set of package prefixes. The imported packages let the injected
 * source strings use IntegrationFactory, Resource and ResourceUtil unqualified. The interface is
 * added first, and the added methods give that interface its bodies.
 */
package org.zeroturnaround.javarebel.integration.openejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class OpenEjbTempClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The class now claims ClassResourceSource; the methods added below provide the
    // implementations the interface requires.
    ctClass.addInterface(cp.get(ClassResourceSource.class.getName()));

    CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
    for (int j = 0; j < ctConstructors.length; j++) {
      CtConstructor ctConstructor = ctConstructors[j];
      // Only constructors that call super get the hook, so a constructor chaining through
      // this(...) does not register the same instance twice.
      if (ctConstructor.callsSuper()) {
        // The loader is passed both as the class loader and as its own resource source, and
        // plugins are then disabled for it.
        ctConstructor.insertAfter("{"
            + "  IntegrationFactory.getInstance().registerClassLoader(this, this);"
            + "  IntegrationFactory.getInstance().disablePlugins(this);"
            + "}");
      }
    }

    // Runs before the original body. A name of null skips both lookups. Otherwise an already
    // loaded class, then a reloadable class from IntegrationFactory, is returned, and the normal
    // loading logic runs only if both are null.
    ctClass.getDeclaredMethod("loadClass").insertBefore(
        "if (name != null) {"
            + "  Class result = findLoadedClass(name);"
            + "  if (result != null)"
            + "    return result;"
            + "  result = IntegrationFactory.getInstance().findReloadableClass(this, name);"
            + "  if (result != null)"
            + "    return result;"
            + "}");

    // The class may lack a skip(String) method; NotFoundException is swallowed so the rest of the
    // patch still applies.
    try {
      // If the name starts with any of the listed prefixes, skip returns true at once, before its
      // original checks run.
      ctClass.getDeclaredMethod("skip", cp.get(new String[] { String.class.getName() })).insertBefore(
        "if ($1 != null && ("
            + "$1.startsWith(\"com.talnolio.javarebel\")"
            + "    || $1.startsWith(\"com.talnolio.jrebel\")"
            + "    || $1.startsWith(\"com.talnolio.reload\")"
            + "    || $1.startsWith(\"com.talnolio.jrebelbase\")"
            + "    )) {"
            + "  return true;"
            + "}");
    } catch (NotFoundException e) {
    }

    ctClass.addMethod(CtNewMethod.make(
        "public Resource getClassResource(String className) {"
            + "  return ResourceUtil.getClassResource(this, className);"
            + "}", ctClass));

    // The local resource lookups and findResource all return null, so only getClassResource
    // supplies a real resource.
    ctClass.addMethod(CtNewMethod.make(
        "public Resource getLocalResource(String name) {"
            + "  return null;"
            + "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public Resource[] getLocalResources(String name) {"
            + "  return null;"
            + "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public java.net.URL findResource(String name) {"
            + "  return null;"
            + "}", ctClass));
  }
}
