/*
 * Wraps each setAttribute call inside contextInitialized and computeVersion so that, after the
 * original call, a value stored under "version" is reported through JenkinsVersionDetector. One
 * editor instance serves both methods, and each method gets its own chain, so a missing one
 * doesn't stop the other from being patched. In test mode, a third pass replaces
 * bestReflectionProvider calls in contextInitialized with a plain Object.
 */
package org.zeroturnaround.javarebel.integration.jenkins;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil.MethodCallReplaceEditor;
import org.zeroturnaround.javarebel.util.VersionStats;

/**
 * Detects Jenkins version from the "version" attribute set in
 * contextInitialized and computeVersion.
 */
public class WebAppMainCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * When true, process also stubs bestReflectionProvider calls; it is fixed at construction.
   */
  private final boolean testMode;

  public WebAppMainCBP(boolean testMode) {
    this.testMode = testMode;
  }

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    pool.importPackage(VersionStats.class.getName());
    pool.importPackage("org.zeroturnaround.javarebel");
    // $proceed runs the original setAttribute first and its return value is kept in $_, so the
    // report follows the completed call; $2, the attribute value, is turned into a string with
    // toString().
    final MethodCallReplaceEditor editor = new MethodCallReplaceEditor("setAttribute", "{ " +
      " $_ = $proceed($$); " +
      "  if (\"version\".equals($1)) {" +
      JenkinsVersionDetector.class.getName() + ".detectVersion($2.toString()); " +
      " }" +
      "}");

    CBPs.process(pool, ctClass)
      .skipIfNoMethod("contextInitialized")
      .instrument("contextInitialized", editor);
    CBPs.process(pool, ctClass)
      .skipIfNoMethod("computeVersion")
      .instrument("computeVersion", editor);

    if (testMode) {
      // Stub bestReflectionProvider calls in test mode
      CBPs.process(pool, ctClass)
        .skipIfNoMethod("contextInitialized")
        .instrument("contextInitialized", new MethodCallReplaceEditor("bestReflectionProvider", "{ $_ = new Object(); }"));
    }
  }

}
