/*
 * Patches skip(String) so that names under two fixed package prefixes return true before the
 * original body runs, while other names fall through to that body unchanged.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ReloadSkipProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    try {
      // cp.get turns the class-name array into parameter types, so only the overload taking one
      // String is looked up.
      CtMethod m = clazz.getDeclaredMethod("skip", cp.get(new String[]{String.class.getName()}));
      // The prefixes have no trailing dot, so com.talnolio.reloadable.X also returns true; a class
      // without skip(String) is left as it was.
      m.insertBefore("if ($1.startsWith(\"com.talnolio.reload\")"
          + " || $1.startsWith(\"com.talnolio.javarebel\"))"
          + "  return true;");
    } catch (NotFoundException e) {
      // ignore: no skip(String) method to patch
    }

  }
}
