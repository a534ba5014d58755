/*
 * Stubs out getGetMethod and getSizeMethod in the patched class so that both simply return null.
 */
package org.zeroturnaround.javarebel.integration.guava;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ThrowablesCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // If getGetMethod is missing, nothing is changed; if only getSizeMethod is missing,
    // getGetMethod stays patched, since that lookup happens after its body was replaced.
    try {
      CtMethod getGetMethod = ctClass.getDeclaredMethod("getGetMethod");
      getGetMethod.setBody(
          "    {\n" +
          "        return null;\n" +
          "    }\n");

      CtMethod getSizeMethod = ctClass.getDeclaredMethod("getSizeMethod");
      getSizeMethod.setBody(
          "    {\n" +
          "        return null;\n" +
          "    }\n");

    } catch (NotFoundException ignore) {
      // methods not present in this version, nothing to patch
    }
  }
}
