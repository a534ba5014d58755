/*
 * Rewrites the prepare method so it returns null when its first argument is a class the reloader
 * reports as reloadable, so no accessor is prepared for such a class.
 */
package org.zeroturnaround.jrebel.jaxb.endorsed.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * This guy makes sure {@link AccessorInjector} cannot create accessors
 * on reloadable classes. 
 * 
 */
public class AccessorInjectorCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod prepare = ctClass.getDeclaredMethod("prepare");

    StringBuilder src = new StringBuilder();
    src.append("{");
      // $1 is the first parameter of prepare. The check is inserted before the original body, so a
      // reloadable class returns null before any of that body runs.
      src.append("  if (").append(ReloaderFactory.class.getName()).append(".getInstance().isReloadableClass($1))");
      src.append("    return null;");
    src.append("}");

    prepare.insertBefore(src.toString());
  }
}
