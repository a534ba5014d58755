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
public class LoadClassTwoArgProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass cc) throws Exception {
    CtMethod loadClass = cc.getDeclaredMethod("loadClass");
    // Same delegation as ReloadClassLoaderProcessor, plus the org.zeroturnaround.javarebel prefix.
    // The resolve flag $2 is passed through unchanged.
    loadClass.insertBefore(
        "if ($1.startsWith(\"com.talnolio.reload\") " +
        "    || $1.startsWith(\"com.talnolio.javarebel\") " +
        "    || $1.startsWith(\"com.talnolio.jrebelbase\") " +
        "    || $1.startsWith(\"org.zeroturnaround.javarebel\") ) " +
        " return super.loadClass($1, $2);"
    );
  }
}
