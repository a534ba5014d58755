/*
 * Instruments a profile class so that, after create runs, the URI of its artifact repository is
 * registered with DeployDirUtil. If the class declares create, the registration code is appended
 * to it. Otherwise a public create is added that calls super.create() first and then runs the same
 * code. When the configuration flag rebel.enable_test_hacks is true, isModified is also made to
 * return false immediately.
 */
package org.zeroturnaround.javarebel.integration.jbossdeploy.scan;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class HDScanningProfileCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // This body is shared by both branches below. Errors, including any thrown by
    // getArtifactRepository(), are logged rather than thrown. DeployDirUtil is resolved once
    // through loadClass and cached.
    final String body = "  Logger log = LoggerFactory.getInstance();"
                      + "  try {"
                      + "    if (log.isTraceEnabled())"
                      + "      log.trace(\"" + cc.getName() + " create() \" + getArtifactRepository() + \" \" + getArtifactRepository().getRepositoryURI());"
                      + "    " + (deployDirUtilClass != null ? deployDirUtilClass : (deployDirUtilClass = loadClass("org.zeroturnaround.javarebel.integration.util.DeployDirUtil"))).getName() + ".register(getArtifactRepository().getRepositoryURI());"
                      + "  }"
                      + "  catch (Throwable t) {"
                      + "    log.error(t);"
                      + "  }";

    // getDeclaredMethod sees only methods declared in this class itself, so an inherited create
    // leads to the override added below.
    CtMethod create = null;
    try {
      create = cc.getDeclaredMethod("create");
    } catch (NotFoundException ignore) {
    }
    if (create == null) {
      // The added method calls super.create() first, keeping the inherited behaviour, and only
      // then registers the repository URI.
      cc.addMethod(CtNewMethod.make("public void create() {"
                                  + "  super.create();"
                                  + body
                                  +"}"
      , cc));
    } else {
      create.insertAfter(body);
    }

    if(ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks")) {
      CtMethod isModified = cc.getDeclaredMethod("isModified");
      // A leading "return false;" leaves the rest of the body unreachable, so the profile always
      // reports itself as unmodified.
      isModified.insertBefore("return false;");
    }
  }

  /**
   * Filled lazily on first use and reused by later process calls.
   */
  static Class deployDirUtilClass;

  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      NoClassDefFoundError error = new NoClassDefFoundError();
      error.initCause(e);
      throw error;
    }
  }
}
