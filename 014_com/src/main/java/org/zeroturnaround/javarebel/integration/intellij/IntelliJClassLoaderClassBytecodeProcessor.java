/*
 * Rewrites a class loader class so each new instance registers itself with the integration
 * factory. findClass and _findClass first return a class this loader already loaded, or a
 * reloadable one from the factory, before running their own lookup.
 */
package org.zeroturnaround.javarebel.integration.intellij;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class IntelliJClassLoaderClassBytecodeProcessor
  extends JavassistClassBytecodeProcessor
{
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass)
    throws Exception
  {
    // Allows changing a class that Javassist may already have frozen.
    ctClass.defrost();

    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++)
    {
      constructors[i].insertAfter("org.zeroturnaround.javarebel.IntegrationFactory.getInstance()  .registerClassLoader($0,     new org.zeroturnaround.javarebel.integration.generic.FindResourceClassResourceSource($0));");
    }

    // Locking on the loader and checking findLoadedClass first keeps one name from being defined
    // twice. When both lookups give null, the original method body runs.
    String code = "{   synchronized ($0) {      Class result = findLoadedClass($1);      if (result != null)        return result;      result = org.zeroturnaround.javarebel.IntegrationFactory.getInstance().findReloadableClass($0, $1);      if (result != null)        return result;    }}";

    // Both methods must exist with these exact descriptors, or getMethod throws NotFoundException
    // out of process.
    ctClass.getMethod("_findClass", "(Ljava/lang/String;)Ljava/lang/Class;").insertBefore(code);

    ctClass.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;").insertBefore(code);
  }
}
