/*
 * Patches an inner class loader class so that each of its constructors registers the new loader
 * with the integration, using the enclosing instance this$0 as its ClassResourceSource. Its
 * findClass is patched to check already-loaded and reloadable classes first, under the loader's
 * monitor.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class FelixModuleClassLoaderCBP extends JavassistClassBytecodeProcessor
{
  public void process(ClassPool cp, ClassLoader loader, CtClass cc)
    throws Exception
  {
    cp.importPackage("org.zeroturnaround.javarebel");

    CtConstructor[] constructors = cc.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // insertAfter runs once the constructor body has completed; the cast requires the outer
      // instance this$0 to implement ClassResourceSource.
      constructor.insertAfter(

          "IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) this$0);" +
          "IntegrationFactory.getInstance().registerModularClassLoader($0);"
      );
    }

    CtMethod findClass = cc.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    // A null from both lookups falls through to the original findClass body.
    findClass.insertBefore("{" +
      "  synchronized($0) {" +
      "    Class result =" + 
      "      findLoadedClass($1);" + 
      "    if (result != null)" + 
      "      return result;" + 
      "    result = " + 
      "      IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
      "    if (result != null)" + 
      "      return result;" +
      "  }" + 
      "}");
  }
}
