package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * <p>
 *  Modification in ClassLoader to work with JavaRebel: its own packages are
 *  delegated to the parent implementation of loadClass.
 * </p>
 *
 *
 */
public class ReloadClassLoaderProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass cc) throws Exception {
    CtMethod loadClass = cc.getDeclaredMethod("loadClass");
    // Runs before the original body, so names under these three prefixes never reach the loader's
    // own lookup. Every other name falls through to the unchanged loadClass code.
    loadClass.insertBefore(
        "if ($1.startsWith(\"com.talnolio.reload\") " +
        "    || $1.startsWith(\"com.talnolio.javarebel\") " +
        "    || $1.startsWith(\"com.talnolio.jrebelbase\") ) " +
        " return super.loadClass($1);"
    );
  }
}
