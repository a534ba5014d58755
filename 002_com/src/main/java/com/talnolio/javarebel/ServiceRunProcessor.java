/*
 * Rewrites the processed class's run method with JavassistUtil's call-replacing editor, targeting
 * its doFilter calls.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Wraps the doFilter call in run() with service request begin and finally notifications.
 */
public class ServiceRunProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The import lets the injected block name ServiceRequestIntegration and its factory
    // unqualified.
    cp.importPackage("org.zeroturnaround.javarebel.service");

    CtMethod doGet = ctClass.getDeclaredMethod("run");

    // fireRequestFinally sits in a finally block, so it runs even when fireBeforeRequest or
    // doFilter throws. $_ = $proceed($$) keeps the original call and its result.
    doGet.instrument(new JavassistUtil.MethodCallReplaceEditor("doFilter",
      "{" +
      "  ServiceRequestIntegration integration = ServiceRequestIntegrationFactory.getInstance();" +
      "   try {" +
      "    integration.fireBeforeRequest();" +
      "    $_ = $proceed($$);" +
      "   } finally {" +
      "    integration.fireRequestFinally();" +
      "  }" +
      "}"));
  }
}
