/*
 * Reports the version a web app's startup code stores as an attribute to JenkinsVersionDetector.
 * Every setAttribute call inside contextInitialized and computeVersion is rewritten to run as
 * before, then pass the value's string form on when the attribute name is "version". In test mode,
 * contextInitialized is further changed so that its bestReflectionProvider calls yield a plain
 * Object.
 */
package org.zeroturnaround.javarebel.integration.jenkins;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil.MethodCallReplaceEditor;
import org.zeroturnaround.javarebel.util.VersionStats;

public class WebAppMainCBP extends JavassistClassBytecodeProcessor {

  /**
   * Fixed at construction; when true, process also replaces the bestReflectionProvider calls.
   */
  private final boolean testMode;

  public WebAppMainCBP(boolean testMode) {
    this.testMode = testMode;
  }

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    pool.importPackage(VersionStats.class.getName());
    pool.importPackage("org.zeroturnaround.javarebel");

    // $proceed($$) performs the original setAttribute with the same arguments and keeps its result
    // in $_, so the call behaves as before. Putting the literal first in "version".equals($1)
    // makes a null name simply fail the check.
    MethodCallReplaceEditor editor = new MethodCallReplaceEditor("setAttribute",
                                                                 "{ $_ = $proceed($$);" +
                                                                 "   if (\"version\".equals($1)) {" + JenkinsVersionDetector.class.getName() + ".detectVersion($2.toString());" +
                                                                 "  }" +
                                                                 "}"
    );

    CBPs.process(pool, ctClass)
      .skipIfNoMethod("contextInitialized")
      .instrument("contextInitialized", editor);

    // The same editor is reused for computeVersion. Each method is guarded separately, so a class
    // with only one of them is still patched.
    CBPs.process(pool, ctClass)
      .skipIfNoMethod("computeVersion")
      .instrument("computeVersion", editor);

    if (testMode) {
      // Each bestReflectionProvider call in contextInitialized is replaced so that it returns a
      // new Object instead of running.
      CBPs.process(pool, ctClass)
        .skipIfNoMethod("contextInitialized")
        .instrument("contextInitialized", new MethodCallReplaceEditor("bestReflectionProvider", "{ $_ = new Object(); }"));
    }
  }
}
