/*
 * Rewrites a plugin jar class loader so that each new instance registers itself with
 * IntegrationFactory together with a resource source wrapping it. Its findClass is also rewritten
 * to first return a class already loaded or one that is reloadable.
 */
package org.zeroturnaround.javarebel.integration.confluence;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JarClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {

    // Register the JarClassLoader for class resource sourcing.
    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // insertAfter puts the call at the end of every constructor, so $0 (the new loader) is
      // registered only once its constructor body has completed.
      constructors[i].insertAfter("org.zeroturnaround.javarebel.IntegrationFactory.getInstance()"
          + "  .registerClassLoader($0, "
          + "    new org.zeroturnaround.javarebel.integration.jira.JiraClassResourceSource($0));");
    }

    // Allow class reload on a findClass call:
    CtMethod findClassMethod = ctClass.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    // Runs at the start of findClass while holding the loader's lock. An already defined class
    // wins, then a reloadable one; if both are null, the original findClass body runs.
    String codeToInsert = "{" +
    "   synchronized ($0) {" +
    "      Class result = " +
    "       findLoadedClass($1);" +
    "      if (result != null)" +
    "        return result;" +
    "      result = " +
    "        org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" +
    "         .findReloadableClass($0, $1);" +
    "      if (result != null)" +
    "        return result;" +
    "    }" +
    "}";
    findClassMethod.insertBefore(codeToInsert);
  }     
}
