package org.zeroturnaround.javarebel.integration.modelmapper;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Prevent ModelMapper from trying to load runtime constants of JRebel classes.
 */
public class TypeResolverCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    CtMethod getConstantPoolMethodAt = ctClass.getDeclaredMethod("getConstantPoolMethodAt");

    // Runs after the original method; a result declared by a class whose name starts with
    // com.talnolio.jrebel becomes null, while a null result passes through.
    getConstantPoolMethodAt.insertAfter(
      "if ($_ != null && $_.getDeclaringClass().getName().startsWith(\"com.talnolio.jrebel\")) {"
    + "  $_ = null;"
    + "}");
  }
}
