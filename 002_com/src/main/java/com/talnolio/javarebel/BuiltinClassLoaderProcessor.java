package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * The JDK's application class loader finds class-path classes in findClassOnClassPathOrNull, not in
 * findClass: that step asks the integration first, as ClassLoaderProcessor2 does in a
 * URLClassLoader's findClass, and findResource and findResources get the same resource hook.
 */
public class BuiltinClassLoaderProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    String[] name = new String[] {String.class.getName()};

    // A ClassNotFoundException means not found, which this method answers with null.
    ctClass.getDeclaredMethod("findClassOnClassPathOrNull", pool.get(name)).insertBefore(
        "if (" + VmBooted.class.getName() + ".booted) { " +
        "  try {" +
        "    Class result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
        "    if (result != null)" +
        "      return result;" +
        "  } catch (ClassNotFoundException e) {" +
        "    return null;" +
        "  }" +
        "}");

    for (String method : new String[] {"findResource", "findResources"}) {
      ctClass.getDeclaredMethod(method, pool.get(name)).insertBefore(
          "if (" + VmBooted.class.getName() + ".booted) { " +
          "  Integration integration = IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, $1)) {" +
          "    return integration." + method + "($0, $1);" +
          "  }" +
          "}");
    }
  }

}
