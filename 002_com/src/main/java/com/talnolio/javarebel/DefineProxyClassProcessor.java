/*
 * Rewrites the defineProxyClass method of the processed class so that the defineClass calls inside
 * it run between SkipInstrumentationMonitor.enter and exit, both given the slash-form class name.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class DefineProxyClassProcessor extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader origin, CtClass cc) throws Exception {
    // Importing the package lets the inserted source refer to SkipInstrumentationMonitor without
    // qualification.
    pool.importPackage("com.talnolio.reload.util");
    CtMethod method = cc.getDeclaredMethod("defineProxyClass");
    // $1 is the call's first argument, $proceed($$) runs the original call with all its arguments,
    // and $_ receives its result. The finally block runs exit after enter even when defineClass
    // throws. For example, a.b.Proxy becomes a/b/Proxy for both calls.
    method.instrument(new JavassistUtil.MethodCallReplaceEditor("defineClass", "{" +
        "  String slashClassName = $1.replace('.', '/');" +
        "  try {" +
        "    SkipInstrumentationMonitor.enter(slashClassName); " +
        "    $_ = $proceed($$);" +
        "  } finally {" +
        "    SkipInstrumentationMonitor.exit(slashClassName);" +
        "  }" +
        "}"));
  }
}
