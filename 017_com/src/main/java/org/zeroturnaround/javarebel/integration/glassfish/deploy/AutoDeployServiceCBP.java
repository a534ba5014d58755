package org.zeroturnaround.javarebel.integration.glassfish.deploy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Counts down the server running latch when the auto deploy service will not do it later.
 */
public class AutoDeployServiceCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");

    // Without an 'env' field the DAS check is left out.
    boolean hasEnvField = true;
    try {
      ctClass.getDeclaredField("env");
    } catch (NotFoundException e) {
      hasEnvField = false;
    }
    CtMethod postConstruct = ctClass.getDeclaredMethod("postConstruct");
    // Inserted before the original body, so the count happens even if postConstruct later fails.
    // With auto deploy enabled on the DAS, the count comes instead from the auto deployer's first
    // run (AutoDeployerV3CBP).
    postConstruct.insertBefore("{  if (!isAutoDeployEnabled() "
        + (hasEnvField ? "|| !this.env.isDas()" : "") + ") {"
        + serverRunningLatchName() + ".count();"
        + "  } "
        + "}");
  }

  private String serverRunningLatchName() {
    return ServerRunningLatch.class.getName();
  }
}
