/*
 * Edits the addSTSHeader method, if the class declares one, by replacing each getWebApp call
 * inside it with the original call followed by a null check.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Makes addSTSHeader return early when getWebApp returns null.
 */
public class SRTServletResponseCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    CtMethod m = JavassistUtil.getDeclaredMethod(ct, "addSTSHeader");
    // A null m leaves the class unchanged; the injected return leaves addSTSHeader itself and
    // skips the rest of its body.
    if (m != null) m.instrument(new JavassistUtil.MethodCallReplaceEditor("getWebApp", 
        "$_ = $proceed($$);" +
        "if($_ == null) return;"));
  }

}
