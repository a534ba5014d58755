/*
 * Hooks class loading. For each class the JVM hands over, it returns the bytes untouched when
 * StringUtils.isSkipped accepts the name. Otherwise it records the name if FeatureFlags is enabled
 * and returns the output of a new ClassTransformer built from the loader, name and bytes. Each
 * call is bracketed by a MonitorUtil enter/exit pair and a PerfTimer, and both are closed in the
 * finally block even when transformation throws.
 */
package com.talnolio.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * Transforms class files as they are loaded.
 */
public class AgentClassFileTransformer implements ClassFileTransformer {

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer)
      throws IllegalClassFormatException {
    MonitorUtil.enter("SimpleTransformer");
    PerfTimer p = PerfTimer.start("transform");
    try {
      if (StringUtils.isSkipped(className)) {
        return classfileBuffer;
      }
      if (FeatureFlags.isEnabled()) {
        FeatureFlags.record(className);
      }
      return new ClassTransformer(loader, className, classfileBuffer).transform();
    } catch (Throwable t) {
      // Any Throwable, errors included, is logged with the class name and rethrown wrapped in a
      // RuntimeException instead of handing back the original bytes.
      LoggerFactory.getInstance().errorEcho("Failed to transform class " + className, t);
      throw new RuntimeException(t);
    } finally {
      if (p != null) p.stop();
      MonitorUtil.exit("SimpleTransformer");
    }
  }
}
