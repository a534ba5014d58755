package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Processor for {@link com.caucho.loader.EnvironmentClassLoader}.
 */
public class ResinEnvironmentClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Both bodies are replaced so resource lookups use the superclass implementation instead of this
   * class's own. Either method may be absent, and is then skipped.
   */
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    String methodName = "getResource";
    String s = "{" +
        "  return super.getResource($$);" +
        "}";

    try {
      cc.getDeclaredMethod(methodName).setBody(s);
    } catch (NotFoundException e) {
      // the method is optional, so we just skip it
    }

    methodName = "getResourceAsStream";
    s = "{" +
        "  return super.getResourceAsStream($$);" +
        "}";

    try {
      cc.getDeclaredMethod(methodName).setBody(s);
    } catch (NotFoundException e) {
      // the method is optional, so we just skip it
    }

  }
}
